/*
 * Each run toggles the current-time view between visible and invisible and flips unusedFlag, so
 * repeated runs make it blink. A null view leaves the flag as it is.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

final class Radio56217BlinkRunnable implements Runnable {
	final Radio56217 radio;

	Radio56217BlinkRunnable(Radio56217 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.currentTimeView != null) {
			if (radio.unusedFlag) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			radio.unusedFlag = !radio.unusedFlag;
		}
	}
}
