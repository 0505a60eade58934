/*
 * Formats playback positions for display.
 */
package com.mivorio.dev661033.app724090;

import java.util.Locale;

/** Shows a time in ms as minutes and seconds. */
public class TimeFormatter {

    /** For example 65000 gives "1:05". */
    public static String format(int ms) {
        // Negative times show as 0:00, partial seconds are dropped, and minutes never wrap into
        // hours, so 3600000 gives "60:00".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
