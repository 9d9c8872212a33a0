/*
 * Splits milliseconds into hours, minutes and seconds by integer division, and formats them with a
 * fixed locale so the digits are always ASCII.
 */
package daldetra.chariya.offline;

import java.util.Locale;

/** Formats playback times for the seek-bar labels. */
public final class TimeFormat {

    /** ms as "m:ss" under an hour and "h:mm:ss" from an hour on; negative values give "0:00". */
    public static String format(int ms) {
        // Truncates, so 59999 ms gives '0:59' and 3723000 ms gives '1:02:03'.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
