/*
 * Posts the tick to the main looper, so the task runs once at once on start and then again every
 * INTERVAL_MILLIS until stop.
 */
package com.ixsanor.tahaajmal;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop; the activities use it
 * to flash the current time while playback is paused.
 */
final class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting itself keeps the loop going, and stop removes that pending post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable task) {
        this.task = task;
    }

    void start() {
        // A second start while running keeps one loop.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        // Clearing the flag lets a later start post the tick again.
        running = false;
        handler.removeCallbacks(tick);
    }
}
