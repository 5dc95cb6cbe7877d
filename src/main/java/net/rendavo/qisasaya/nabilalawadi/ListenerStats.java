/*
 * Turns a stream server's comma-separated stats page into counts and the current song title, with
 * one shared instance for when there are none.
 */
package net.rendavo.qisasaya.nabilalawadi;

/**
 * A live stream's statistics, as its server's stats page (7.html) gives them.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    int currentListeners;
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The shared instance that stands for "no statistics".
     */
    static ListenerStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song title" from the page's body.
     * @return the statistics, or null when the page is not of that form
     */
    static ListenerStats parse(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the song title: "<body>5,1,12,100,9,128,A, B</body>"
        // gives the title "A, B". Exactly six fields give an empty title, and fewer give null.
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.serverStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return stats;
    }
}
