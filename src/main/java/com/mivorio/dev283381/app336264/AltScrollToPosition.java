package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

/**
 * Runnable that sets the track information dialog's Y
 * scroll position on the body's ScrollView.
 *  
 */
final class AltScrollToPosition implements Runnable 
{
	/**
	 * The stored y position is read when the Runnable runs, not when it is built.
	 */
	final Radio56206 activity;
	final ScrollView view;
	
	/**
	 * Constructor
	 * @param activity Reference to the radio activity
	 * @param view Reference to the ScrollView control
	 */
	AltScrollToPosition(Radio56206 activity, ScrollView view) 
	{
		this.activity = activity;
		this.view = view;
	}
	
	/**
	 * Executes the Runnable
	 */
	@Override
	public final void run()
	{
		// The x position is always 0; only vertical scroll is restored.
		this.view.scrollTo(0, activity.trackInfoScrollY);
	}
}
