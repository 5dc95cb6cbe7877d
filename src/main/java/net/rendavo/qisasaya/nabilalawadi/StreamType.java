/*
 * Two play modes; because their names are stored, renaming a constant breaks saved settings.
 */
package net.rendavo.qisasaya.nabilalawadi;

/**
 * How an episode is played: streamed from its URL, or downloaded into the audio cache first and
 * played from there. The names are the values stored under DEFAULT_PLAY_MODE.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD
}
