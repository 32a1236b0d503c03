package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

/**
 * Task to scroll the track info form's scroll view to the
 * stored position.
 */
final class ScrollToPosition implements Runnable 
{
	/**
	 * Runs later, so the position applied is whatever trackInfoScrollY holds at that time rather
	 * than when the task was made.
	 */
	final Radio56204 radio;
	final ScrollView view; 
	ScrollToPosition(Radio56204 radio, ScrollView view) 
	{
		this.radio = radio;
		this.view = view;
	}
	
	@Override
	public final void run()
	{
		// Only the vertical position is restored; x is always 0.
		this.view.scrollTo(0, radio.trackInfoScrollY);
	}
}
