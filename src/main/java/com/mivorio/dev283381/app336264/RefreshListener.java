/*
 * Toggles Radio56197's current-time view once per run.
 */
package com.mivorio.dev283381.app336264;

/**
 * Each run flips the current-time view between visible and invisible.
 */
final class RefreshListener
        implements Runnable {

    RefreshListener(Radio56197 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (radio.timeCurrentView != null) {
            // 0 is VISIBLE and 4 is INVISIBLE, so the layout keeps its place while hidden.
            if (radio.blinkVisible)
                radio.timeCurrentView.setVisibility(0);
            else
                radio.timeCurrentView.setVisibility(4);
            // The flag is flipped only when the view exists, so with no view it stays unchanged
            // between runs.
            radio.blinkVisible = !radio.blinkVisible;
        }
    }

    final Radio56197 radio;
}
