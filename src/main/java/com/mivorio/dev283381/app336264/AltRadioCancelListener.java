package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Handles cancel of the track info dialog.
 */
final class AltRadioCancelListener implements DialogInterface.OnCancelListener
{
	/**
	 * Clears the same flag as AltRadioClickListener, so Back and Close leave the form in one
	 * state.
	 */
	final Radio56206 activity;
	
	AltRadioCancelListener(Radio56206 activity) 
	{
		this.activity = activity;
	}
	
	/**
	 * Event handler for the Cancel / Back button of the Track Info dialog.
	 * @param dialog Reference to the dialog instance
	 */
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// Clear the flag indicating we're showing the form
		activity.showingTrackInfo = false;
	}
}
