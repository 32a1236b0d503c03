/*
 * Receives the ringtone service's success and error broadcasts for the radio screen and ignores
 * both, so the outcome of setting a sound is never shown.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56217$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio56217 activity;

	/**
	 * Holds the screen that registers this receiver in onStart and removes it in onStop.
	 */
	public Radio56217$SetRingtoneReceiver(Radio56217 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// No confirmation is shown
		} else if ("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported
		}
	}
}
