package net.rendavo.qisasaya.nabilalawadi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track on the web.
 */
public class StreamInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback, Runnable onFailure) {
        super(onFailure);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (failed) {
            fail();
        } else {
            callback.onTrackInfo(info);
        }
    }
}
