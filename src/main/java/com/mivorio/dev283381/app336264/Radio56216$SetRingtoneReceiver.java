/*
 * Listens for the ringtone service's success and error broadcasts for the radio screen and shows
 * no feedback for either. The activity registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56216$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio56216 activity;

	public Radio56216$SetRingtoneReceiver(Radio56216 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Neither result shows any feedback.
		if ("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
