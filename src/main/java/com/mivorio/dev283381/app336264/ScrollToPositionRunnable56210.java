/*
 * Scrolls the given ScrollView vertically to the radio's stored trackInfoScrollY, with the
 * horizontal offset fixed at 0.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

final class ScrollToPositionRunnable56210 implements Runnable
{
	ScrollToPositionRunnable56210(Radio56210 radio, ScrollView view)
	{
		this.radio = radio;
		this.view = view;
	}

	@Override
	public final void run()
	{
		view.scrollTo(0, radio.trackInfoScrollY);
	}

	final Radio56210 radio;
	final ScrollView view;
}
