/*
 * Turns a date string into a Date by trying each pattern in order and taking the first one that
 * consumes the whole text.
 */
package net.rendavo.qisasaya.nabilalawadi;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds and track metadata: RFC 822 (RSS), ISO 8601, or a bare year.
 */
public class DateParser {
    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
            "yyyy",
    };

    /**
     * @return the date, or null when the text is none of the known forms
     */
    static Date parse(String text) {
        // Drops the colon from a trailing offset so the Z patterns can read it, e.g. "+01:00" at
        // the end becomes "+0100".
        String s = text.trim().replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(format, Locale.US).parse(s, position);
            // Requiring the parse to reach the end rejects a pattern that matched only a prefix,
            // so "yyyy" alone cannot take the first four characters of a longer text.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
