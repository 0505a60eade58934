/*
 * Repeats a runnable on the main looper: each tick runs it and then posts itself again 500 ms
 * later, so the gap between runs is the interval plus the runnable's own time. start first removes
 * any pending tick, so repeated starts never run two chains at once. stop removes the pending
 * tick.
 */
package com.mivorio.dev661033.app724090;

import android.os.Handler;
import android.os.Looper;

/** Runs its runnable every half second, on the main thread, from start until stop. */
public class Blinker {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        stop();
        // The first run comes on the next pass of the main loop, not after a delay.
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
