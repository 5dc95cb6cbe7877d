/*
 * Task that points a metadata retriever at a stream URL with empty request headers and reads
 * artist, album and year through the shared reader in TrackInfoLoader.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track on the web.
 */
public class StreamInfoTask extends TrackInfoLoader<String, TrackInfo> {

    StreamInfoTask(TrackInfoCallback callback, Runnable onFailure) {
        super(callback, onFailure);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // Setting the flag makes onPostExecute run the failure runnable instead of passing
            // null to the callback, where null would mean a reachable track with no metadata.
            failed = true;
            return null;
        }
        return readInfo(retriever);
    }
}
