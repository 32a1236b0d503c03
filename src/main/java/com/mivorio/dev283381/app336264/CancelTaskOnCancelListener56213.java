/*
 * When the dialog is cancelled while infoTask exists, cancels it with interruption, stops the time
 * toggler, clears the task reference and removes dialog 3.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener56213 implements DialogInterface.OnCancelListener
{
	CancelTaskOnCancelListener56213(Radio56213 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (radio.infoTask != null)
		{
			radio.infoTask.cancel(true);
			radio.stopTimeToggler();
			radio.clearTrackInfoTask();
			radio.removeDialog(3);
		}
	}

	final Radio56213 radio;
}
