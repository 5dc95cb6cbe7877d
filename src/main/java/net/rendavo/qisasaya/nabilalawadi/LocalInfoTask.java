package net.rendavo.qisasaya.nabilalawadi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of a track bundled in the app's assets.
 */
public class LocalInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    LocalInfoTask(TrackInfoCallback callback, Runnable onFailure) {
        super(onFailure);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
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
