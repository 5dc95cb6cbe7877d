/*
 * Runs MediaMetadataRetriever on a bundled asset in the background and hands the retriever to the
 * inherited readInfo.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of a track bundled in the app's assets.
 */
public class LocalInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    LocalInfoTask(TrackInfoCallback callback, Runnable onFailure) {
        super(callback, onFailure);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor points into a larger file, so the offset and length are needed
            // to select its bytes. An unreadable source sets the inherited failed flag and returns
            // no info.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            failed = true;
            return null;
        }
        return readInfo(retriever);
    }
}
