/*
 * Switches Radio56215's current time view between visible and invisible on each run, using
 * autoStartPending as the phase flag; nothing changes while the view is null.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

final class TickerCallback implements Runnable {
	final Radio56215 radio;

	TickerCallback(Radio56215 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Each run shows or hides the time once, so repeated runs make it blink.
		if (radio.timeCurrentView != null) {
			if (radio.autoStartPending) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			radio.autoStartPending = !radio.autoStartPending;
		}
	}
}
