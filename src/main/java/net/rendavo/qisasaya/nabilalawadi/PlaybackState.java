/*
 * EpisodeAdapter reads it to label each episode row with its cache status and saved playback
 * position.
 */
package net.rendavo.qisasaya.nabilalawadi;

/**
 * Cache and playback state of audio items, keyed by their URL.
 */
public interface PlaybackState {

    interface StatusListener {
        void onStatusChanged(String fromUrl, CacheItem.CacheStatus status);
    }

    CacheItem.CacheStatus getStatus(String key);

    int getSeekPosition(String fromUrl);
}
