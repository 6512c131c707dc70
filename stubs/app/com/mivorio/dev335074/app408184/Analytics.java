package com.mivorio.dev335074.app408184;

import android.util.Log;

/**
 * Stand-in for the analytics service the app reports its events to, which is not rebuilt here:
 * each event is written to the log and goes no further.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
