/*
 * Static helpers that turn milliseconds or seconds into clock-style text and byte counts into
 * localized short sizes placed inside templates that callers supply.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats playback times and download sizes.
 */
public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    static String formatTime(int millis) {
        // Negative times show as 0:00, and 3725000 ms becomes 3725 s, shown as 1:02:05.
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    static String formatDuration(int seconds) {
        int h = seconds / 3600;
        // Minutes wrap at 60 only because hours are shown separately, so 3725 s gives 2 minutes,
        // not 62.
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        // Below an hour the minutes are not padded, so 65 s gives 1:05.
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    /**
     * Fills a template with two sizes, e.g. "Downloading %1$s of %2$s".
     */
    static String formatProgress(Context context, long progress, long total, String format) {
        // Each size is localized for the context, and the template must take two string arguments
        // in this order.
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Bytes in kilobytes, small enough for a ProgressBar's int range.
     */
    static int toProgressUnits(long bytes) {
        // Truncates toward zero, so 2047 bytes give 1.
        return (int) (bytes / 1024);
    }
}
