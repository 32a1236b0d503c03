/*
 * Repeats a blink task on a main-looper Handler every 500 ms. The running flag makes a second
 * startBlinking call add nothing, so only one chain runs at a time. stopBlinking clears the flag
 * and removes the queued post.
 */
package com.mivorio.dev283381.app336264;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the screen's blink task again and again while blinking is on; each run changes the time view
 * once, so repeated runs make it blink.
 */
public final class ProgressTicker implements Runnable {
    static final long INTERVAL_MILLIS = 500;

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public ProgressTicker(Runnable task) {
        this.task = task;
    }

    /** Blinking on (the screens call this when playback is paused). */
    public void startBlinking() {
        if (!running) {
            running = true;
            // The first toggle comes INTERVAL_MILLIS after the start, not at once.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    /** Blinking off; the screen makes its time view visible again. */
    public void stopBlinking() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // A run already queued when blinking stops sees running false and does not post again.
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
