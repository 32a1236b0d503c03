/*
 * Each run swaps the current-time view between visible and invisible, using the activity's dirty
 * field as the blink phase.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

final class AltBlinkTask implements Runnable {
    final Radio56223 radio;

    AltBlinkTask(Radio56223 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // With no time view the phase is left as it is.
        if (radio.currentTimeView != null) {
            if (radio.dirty) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            
            radio.dirty = !radio.dirty;
        }
    }
}
