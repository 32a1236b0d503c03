/*
 * Each run swaps the Radio56221 time view between visible and invisible, using the repeatEnabled
 * field as the blink phase, so repeated runs alternate the view.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

final class BlinkTask implements Runnable {
    final Radio56221 radio;

    BlinkTask(Radio56221 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no time view the phase is not flipped.
        if (radio.timeView != null) {
            if (radio.repeatEnabled) {
                radio.timeView.setVisibility(View.VISIBLE);
            } else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }
            
            radio.repeatEnabled = !radio.repeatEnabled;
        }
    }
}
