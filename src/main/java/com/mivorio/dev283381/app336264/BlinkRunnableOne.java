/*
 * Flips the current-time view between visible (0) and invisible (4) on each run to make it blink.
 * It never reposts itself, so whoever posts it sets the pace.
 */
package com.mivorio.dev283381.app336264;

final class BlinkRunnableOne
        implements Runnable {

    BlinkRunnableOne(Radio56199 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.blinkVisible)
                radio.currentTimeView.setVisibility(0);
            else
                radio.currentTimeView.setVisibility(4);
            radio.blinkVisible = !radio.blinkVisible;
        }
    }

    final Radio56199 radio;
}
