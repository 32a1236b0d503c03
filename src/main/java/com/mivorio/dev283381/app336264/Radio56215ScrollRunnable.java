/*
 * Scrolls the given view to the activity's stored trackInfoScrollY offset, with the horizontal
 * position fixed at 0.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

final class Radio56215ScrollRunnable implements Runnable {
	final Radio56215 radio;
	final ScrollView scrollView;

	Radio56215ScrollRunnable(Radio56215 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
