package xyz.fenbetra;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Turns play times and download sizes into the texts and values the player screens show.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example, 65000 gives
     * "1:05" and 3725000 gives "1:02:05". Negative times give "0:00".
     */
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /**
     * A time in seconds, formatted like formatMillis.
     */
    public static String formatSeconds(int seconds) {
        if (seconds < 0)
            seconds = 0;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * A byte count as a ProgressBar value. The bar counts KiB, so files beyond 2 GB still fit in
     * an int; the downloaded and total counts must both go through here.
     */
    public static int toProgressValue(long bytes) {
        long kib = Math.max(bytes, 0L) / 1024L;
        return (int) Math.min(kib, Integer.MAX_VALUE);
    }

    /**
     * The downloaded and total sizes put into format, whose two arguments are the short sizes,
     * e.g. "Downloading %1$s of %2$s" gives "Downloading 1.2 MB of 10 MB".
     */
    public static String formatByteProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format,
                Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * The downloaded size put into format, whose one argument is the short size, e.g.
     * "Downloading %1$s".
     */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }
}
