/*
 * Repeats a caller's Runnable every 500 ms on the main thread. start() schedules the first run one
 * interval later, and each run reschedules itself until stop() removes it.
 */
package com.mivorio.dev335074.app408184;

import android.os.Handler;
import android.os.Looper;

/** Runs its Runnable every half second on the main thread, from start() until stop(). */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Removing first keeps a single chain when start() is called twice.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
