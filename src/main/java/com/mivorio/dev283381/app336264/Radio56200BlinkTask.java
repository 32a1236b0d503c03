/*
 * Toggles the current-time view between visible and invisible on each run, using radio.autoPlay as
 * the phase flag; nothing happens while the view is null.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

final class Radio56200BlinkTask implements Runnable {
	final Radio56200 radio;
	Radio56200BlinkTask(Radio56200 r) {
		radio = r;
	}

    @Override
    public void run() {
		if (radio.currentTimeView != null) {
			if (radio.autoPlay == true) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
				radio.autoPlay = false;
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
				radio.autoPlay = true;
			}
		}
	}
}
