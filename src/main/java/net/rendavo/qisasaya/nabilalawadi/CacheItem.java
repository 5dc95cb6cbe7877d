/*
 * Holds the per-URL record of the audio cache: a status whose display text comes from a string
 * resource, a saved position, a keep flag, and the final and temporary file names.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.content.Context;

/**
 * One entry of the audio cache map: the state of an audio URL and of its downloaded file.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        ERROR(R.string.status_error),
        CANCELLED(R.string.status_cancelled),
        READY(R.string.status_ready);

        private final int labelRes;

        CacheStatus(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * The resource is resolved on each call with the given Context, so the label follows that
         * Context's current language.
         */
        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    CacheStatus status = CacheStatus.NONE;
    int seekPosition = -1;      // saved playback position in milliseconds, -1 when none
    boolean keep;               // the file is downloaded and must not be evicted
    String alias = "";          // name of the downloaded file in the cache directory
    String tempPath = "";       // where the file is written while it downloads

    /**
     * Returns a new instance on every call, with NONE status, no saved position, not kept, and
     * empty names.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
