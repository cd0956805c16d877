package xyz.fenbetra;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval milliseconds on the main thread, to blink a view. The owner
 * starts it by posting runnable on handler after interval and setting running; it stops it by
 * removing runnable from handler and clearing running. While running, runnable runs the action
 * and posts itself again.
 */
public class BlinkScheduler {
    public final Handler handler;
    public final Runnable runnable;
    /** Time between two runs, in milliseconds. */
    public final int interval;
    public boolean running;

    public BlinkScheduler(final Runnable action) {
        handler = new Handler(Looper.getMainLooper());
        interval = 500;
        runnable = new Runnable() {
            @Override
            public void run() {
                // A run that was already posted when the blink stopped does nothing.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
