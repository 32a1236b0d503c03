package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Handles the click of the track info dialog Close button.
 *  
 */
final class RadioClickListener implements DialogInterface.OnClickListener
{
	/**
	 * Close goes through this listener and Back goes through RadioCancelListener; both must clear
	 * showingTrackInfo.
	 */
	final Radio56204 radio;
	RadioClickListener(Radio56204 radio) 
	{
		this.radio = radio;
	}
	
	/**
	 * Event handler for the Close button of the Track Info dialog.
	 * Sets the corresponding boolean value.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Clear the flag indicating we're showing the form
		radio.showingTrackInfo = false;
	}
}
