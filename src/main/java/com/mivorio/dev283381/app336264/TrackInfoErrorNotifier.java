package com.mivorio.dev283381.app336264;

import android.widget.Toast;

/**
 * Removes the track info loading dialog and displays an
 * error toast instead of the track info form.
 * 
 */
final class TrackInfoErrorNotifier implements Runnable 
{
	/**
	 * Runs when loading fails; the loading dialog is closed and a long toast is shown in place of
	 * the form.
	 */
	final Radio56206 activity;
	
	TrackInfoErrorNotifier(Radio56206 activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Remove the track info loading dialog that is currently shown
		activity.removeDialog(3);
		
		// Display the error toast instead of the track info form
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
