/*
 * Restores the scroll offset saved in trackInfoScrollY on the given view, with the horizontal
 * position kept at 0.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

final class Radio56216ScrollRunnable implements Runnable {
	final Radio56216 radio;
	final ScrollView scrollView;

	Radio56216ScrollRunnable(Radio56216 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
