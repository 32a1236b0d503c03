/*
 * Cancelling the dialog only clears the activity's showingTrackInfo flag; no task is cancelled
 * here.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class StopLoadingOnCancel56213 implements DialogInterface.OnCancelListener
{
	StopLoadingOnCancel56213(Radio56213 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}

	final Radio56213 radio;
}
