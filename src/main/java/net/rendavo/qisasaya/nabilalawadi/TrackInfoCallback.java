/*
 * Single-method interface that TrackInfoLoader calls on the main thread after a successful load.
 */
package net.rendavo.qisasaya.nabilalawadi;

/**
 * Receives a track's metadata, or null when the track has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
