/*
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

final class TrackInfoErrorRunnable56213 implements Runnable
{
	TrackInfoErrorRunnable56213(Radio56213 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio56213 radio;
}
