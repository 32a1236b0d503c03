package com.mivorio.dev283381.app336264;

import android.widget.Toast;

/**
 * Removes the track info loading dialog and displays an
 * error toast instead of the track info form.
 */
final class TrackInfoErrorToast implements Runnable 
{
	/**
	 * Used when track info could not be loaded; it closes the loading dialog and shows a toast in
	 * place of the form.
	 */
	final Radio56204 radio;
	TrackInfoErrorToast(Radio56204 radio) 
	{
		this.radio = radio;
	}
	
	/**
	 * The loading dialog is removed before the toast so the two never show together.
	 */
	@Override
	public final void run()
	{
		// Remove the track info loading dialog that is currently shown
		radio.removeDialog(3);
		
		// Display the error toast instead of the track info form
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
