/*
 * Base AsyncTask for track lookups: a subclass's doInBackground either sets failed or returns
 * metadata, and onPostExecute on the main thread routes the outcome. failed is volatile because
 * the worker thread writes it and the main thread reads it. readInfo is the shared step that turns
 * a retriever into a TrackInfo, and subclasses with other results override onPostExecute and call
 * fail themselves.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background load of a track's information. A metadata load reports to its callback; when a load
 * fails, the failure task runs on the main thread instead.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * May be null, as StatsDownloader passes it, when a subclass overrides onPostExecute.
     */
    private final TrackInfoCallback callback;
    private final Runnable onFailure;
    protected volatile boolean failed;

    protected TrackInfoLoader(TrackInfoCallback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    protected void fail() {
        // Runs on whichever thread calls it; both callers in this code call it from onPostExecute.
        onFailure.run();
    }

    @Override
    protected void onPostExecute(Result info) {
        if (failed) {
            fail();
        } else {
            // The result is cast to TrackInfo, so a subclass relying on this method must return
            // TrackInfo; a null result reaches the callback as no metadata.
            callback.onTrackInfo((TrackInfo) info);
        }
    }

    /**
     * Metadata of the source the retriever was given, or null when it has none.
     */
    static TrackInfo readInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        try {
            // Released before the null check, so the retriever is freed whether or not metadata
            // was found.
            retriever.release();
        } catch (IOException e) {
            // nothing is left to release
        }
        // The track counts as having no metadata only when all three keys are missing; one present
        // key is enough to return an object with the others blank.
        if (artist == null && album == null && year == null) {
            return null;
        }
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }
}
