/*
 * Blinks Radio56204's current-time view. Each run shows the view when flagPending is true and
 * hides it otherwise, then inverts the flag so that successive runs alternate.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

final class AltIconBlinkTask implements Runnable {
	final Radio56204 radio;

	AltIconBlinkTask(Radio56204 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		if (radio.currentTimeView != null) {
			if (radio.flagPending) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			// The flag is flipped only while the view exists, so a null view leaves the blink
			// phase unchanged.
			radio.flagPending = !radio.flagPending;
		}
	}
}
