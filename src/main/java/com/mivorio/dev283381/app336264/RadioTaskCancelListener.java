package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Handles cancellation of the async task that
 * retrieves track info.
 *  
 */
final class RadioTaskCancelListener implements DialogInterface.OnCancelListener
{
	/**
	 * Tied to the loading dialog, not to the form dialog.
	 */
	final Radio56204 radio;
	
	RadioTaskCancelListener(Radio56204 radio) 
	{
		this.radio = radio;
	}
	
	/**
	 * Event handler for the cancel button shown in the 
	 * Track Info loading dialog. Cancels the async task 
	 * that loads the data being shown in the dialog.
	 * @param dialog Reference to the dialog instance
	 */
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// If an async task is actively pulling track info
		if (radio.trackInfoLoader != null)
		{
			// Cancel the task
			radio.trackInfoLoader.cancel(true);
			
			// Reset any existing track info scroll view so it scrolls back to top
			radio.resetTrackInfoScroll();
			
			// Flag that we're no longer in the track info loading state
			radio.clearTrackInfoLoading();			

			// Remove the track info loading dialog
			radio.removeDialog(3);
		}
	}
}
