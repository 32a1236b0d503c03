/*
 * When the dialog is cancelled while a track info task exists, cancels it with interruption, stops
 * the time toggler, clears the task reference and removes dialog 3.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener56210 implements DialogInterface.OnCancelListener
{
	CancelTaskOnCancelListener56210(Radio56210 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (radio.trackInfoTask != null)
		{
			radio.trackInfoTask.cancel(true);
			radio.stopTimeToggler();
			radio.clearTrackInfoTask();
			radio.removeDialog(3);
		}
	}

	final Radio56210 radio;
}
