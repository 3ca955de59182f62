/*
 * Calls a given runnable over and over on the main thread, once per interval, from start() until
 * stop(). The inner tick runs the runnable and then posts itself again, so the chain lasts until
 * removeCallbacks drops the pending post.
 */
package com.Evnotro.Dj2020;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every 500 ms on the main thread from start() until stop(), e.g. to blink a view. */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(final Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starts blinking; a second start() while blinking does not double the rate. */
    public void start() {
        // Removing any pending tick first leaves only one chain alive, and the first run comes a
        // full interval after start().
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
