package xyz.fenbetra;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that podcast feeds carry: RFC 822 dates as in RSS ("Tue, 10 Jun 2003 04:00:00
 * GMT", also with a numeric zone such as "+0000", without the day name or without seconds) and
 * ISO 8601 dates ("2003-06-10T04:00:00Z", with or without fractions of a second or a zone, or
 * the date alone "2003-06-10"). A time without a zone, and a date alone, are taken in the
 * device's time zone.
 */
public final class DateParser {

    /**
     * Tried in order. "z" takes zone names such as GMT or EST, "Z" numeric zones such as -0800,
     * "XXX" the ISO forms Z, +01, +0100 and +01:00.
     */
    private static final String[] PATTERNS = {
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Parses a podcast date. Surrounding white space and a leading day name ("Tue, ") are
     * ignored, the day name because feeds often get it wrong; the rest of the text must match a
     * whole pattern.
     *
     * @param text The date as the feed gives it
     * @return The date, or null when the text is null or in none of the known forms
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String pattern : PATTERNS) {
            // A new format each time, since SimpleDateFormat is not safe across threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if ((date != null) && (position.getIndex() == trimmed.length())) {
                return date;
            }
        }
        return null;
    }
}
