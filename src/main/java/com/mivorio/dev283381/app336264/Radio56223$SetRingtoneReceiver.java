/*
 * Receiver for the ringtone service's set and error broadcasts, registered by Radio56223 in
 * onStart and unregistered in onStop; it matches both actions but changes no state for either.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56223$SetRingtoneReceiver extends BroadcastReceiver {

	/**
	 * Set once by the constructor to the screen that registers this receiver.
	 */
	final Radio56223 activity;

	public Radio56223$SetRingtoneReceiver(Radio56223 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
