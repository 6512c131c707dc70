package com.mivorio.dev335074.app408184;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** A time in ms as m:ss, for example 83000 as "1:23"; a negative time reads "0:00". */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
