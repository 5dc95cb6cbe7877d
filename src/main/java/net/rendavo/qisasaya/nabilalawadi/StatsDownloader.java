/*
 * Background task that fetches the stats page beside a stream URL, parses it into listener
 * statistics and reports a result code and the statistics to its listener. doInBackground stores
 * the stream URL and the code in fields that onPostExecute later reads on the main thread, so each
 * instance serves one run. The code is the HTTP status on success or one of the negative constants
 * below. Only an unreachable server runs the failure runnable; every other outcome still delivers
 * statistics, empty ones when none were parsed.
 */
package net.rendavo.qisasaya.nabilalawadi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Loads a live stream's listener statistics from the stats page (7.html) beside the stream.
 */
public class StatsDownloader extends TrackInfoLoader<String, ListenerStats> {
    static final int BAD_PAGE = -1;         // the page is not a stats page
    static final int NO_CONNECTION = -2;    // the server could not be reached
    static final int HTTP_ERROR = -3;       // the server answered with an error

    interface DownloadListener {
        /** Hands the stream URI that was asked for, with the response code. */
        void onDownloadResult(String streamUri, int downloadResponseCode);

        void onListenerStats(ListenerStats stats);
    }

    private final DownloadListener listener;
    private String streamUrl;
    private int responseCode;

    StatsDownloader(DownloadListener listener, Runnable onFailure) {
        // No metadata callback is needed: onPostExecute is overridden here, so the base class's
        // call to it never runs.
        super(null, onFailure);
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        streamUrl = streamUrls[0];
        try {
            // The page name is resolved against the stream URL, so a stream at path /live/stream
            // yields /live/7.html on the same host and port.
            connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Codes of 400 and above deliver their body through the error stream, which can be
            // null, hence the empty-string fallback.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String html = in != null ? read(in) : "";
            // Any status other than 200, such as 204 or 404, counts as HTTP_ERROR and skips
            // parsing.
            if (code != HttpURLConnection.HTTP_OK) {
                responseCode = HTTP_ERROR;
                return null;
            }
            ListenerStats stats = ListenerStats.parse(html);
            // A page that parses keeps its HTTP code, always 200 at this point; one that does not
            // becomes BAD_PAGE.
            responseCode = stats != null ? code : BAD_PAGE;
            return stats;
        } catch (IOException e) {
            responseCode = NO_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, the early HTTP_ERROR return included.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream into memory, decodes it as UTF-8 and closes it.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A page that is no stats page still shows the track, without statistics; an unreachable
     * server is a failure.
     */
    @Override
    protected void onPostExecute(ListenerStats stats) {
        // The listener hears the code before the statistics or the failure, so it can record a bad
        // URI first.
        listener.onDownloadResult(streamUrl, responseCode);
        if (responseCode == NO_CONNECTION) {
            fail();
        } else {
            // A null result here means HTTP_ERROR or BAD_PAGE; the listener still receives an
            // empty stats object, never null.
            listener.onListenerStats(stats != null ? stats : ListenerStats.empty());
        }
    }
}
