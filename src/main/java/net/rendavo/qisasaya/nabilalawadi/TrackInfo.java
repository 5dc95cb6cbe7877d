/*
 * Plain holder whose fields start empty rather than null.
 */
package net.rendavo.qisasaya.nabilalawadi;

/**
 * A track's metadata, read from its file or stream.
 */
public class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
