/*
 * Repeats a task every half second on the main looper: the Runnable built in the constructor runs
 * the task and then posts itself again, so start() and stop() only add or remove that one
 * Runnable.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second, from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    void start() {
        // Removing a pending tick first keeps repeated start() calls from doubling the rate; the
        // first run comes after one interval, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
