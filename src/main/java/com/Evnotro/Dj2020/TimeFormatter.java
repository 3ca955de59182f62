/*
 * Turns a millisecond position into a minutes-and-seconds label.
 */
package com.Evnotro.Dj2020;

import java.util.Locale;

/** Formats a playback position for the time labels. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 83000 gives "1:23". */
    public static String format(final int millis) {
        // Negative input counts as 0. Minutes are not wrapped into hours, so 3723000 gives
        // "62:03".
        final int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
