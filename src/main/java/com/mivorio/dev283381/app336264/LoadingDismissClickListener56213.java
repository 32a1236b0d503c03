/*
 * A press on any dialog button only clears the activity's showingTrackInfo flag and does nothing
 * else.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class LoadingDismissClickListener56213 implements DialogInterface.OnClickListener
{
	LoadingDismissClickListener56213(Radio56213 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
		radio.showingTrackInfo = false;
	}

	final Radio56213 radio;
}
