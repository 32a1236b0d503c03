package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Handles cancelling the track info dialog.
 *  
 */
final class RadioCancelListener implements DialogInterface.OnCancelListener
{
	/**
	 * Shares the showingTrackInfo flag with RadioClickListener, so every way of leaving the form
	 * clears the same flag.
	 */
	final Radio56204 radio;
	
	RadioCancelListener(Radio56204 radio) 
	{
		this.radio = radio;
	}
	
	/**
	 * Event handler for the cancel button of the Track Info dialog.
	 * Sets the corresponding boolean value.
	 */
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// Clear the flag indicating we're showing the form
		radio.showingTrackInfo = false;
	}
}
