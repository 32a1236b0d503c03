package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Handles the close of the track info dialog by the close button.
 *  
 */
final class AltRadioClickListener implements DialogInterface.OnClickListener
{
	/**
	 * Only the Close button goes through here; Back is handled by AltRadioCancelListener.
	 */
	final Radio56206 activity;
	
	AltRadioClickListener(Radio56206 activity) 
	{
		this.activity = activity;
	}
	
	/**
	 * Event handler for the Close button of the Track Info dialog.
	 * @param dialog Reference to the dialog instance
	 * @param which Index of the clicked control
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Clear the flag indicating we're showing the form
		activity.showingTrackInfo = false;
	}
}
