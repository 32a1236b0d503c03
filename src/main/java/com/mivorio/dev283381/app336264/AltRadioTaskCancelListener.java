package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Handles cancellation of the async task that
 * retrieves track info.
 *  
 */
final class AltRadioTaskCancelListener implements DialogInterface.OnCancelListener
{
	/**
	 * Stops the loader when its loading dialog is cancelled; without a task set, this does
	 * nothing.
	 */
	final Radio56206 activity;
	
	AltRadioTaskCancelListener(Radio56206 activity) 
	{
		this.activity = activity;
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
		if (activity.trackInfoTask != null)
		{
			// Cancel the task
			activity.trackInfoTask.cancel(true);
			
			// Reset any existing track info scroll view so it scrolls back to top
			activity.resetTrackInfoScroll();
			
			// Flag that we're no longer in the track info loading state
			activity.clearTrackInfoLoading();			

			// Remove the track info loading dialog
			activity.removeDialog(3);
		}
	}
}
