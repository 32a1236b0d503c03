/*
 * Each run flips the current-time view between visible and invisible and toggles pendingCheck, so
 * repeated runs make it blink. A null view leaves the flag unchanged.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

final class Radio56216BlinkRunnable implements Runnable {
	final Radio56216 radio;

	Radio56216BlinkRunnable(Radio56216 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.currentTimeView != null) {
			if (radio.pendingCheck) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			radio.pendingCheck = !radio.pendingCheck;
		}
	}
}
