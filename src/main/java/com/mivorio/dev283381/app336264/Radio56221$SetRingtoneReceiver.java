/*
 * Receives the ringtone service's outcome for the radio screen. onStart registers it for the
 * RINGTONE_SET and ERROR actions and onStop unregisters it; onReceive tells the two apart by
 * action and changes nothing on the screen.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56221$SetRingtoneReceiver extends BroadcastReceiver {

	public Radio56221$SetRingtoneReceiver(Radio56221 activity) {
		super();
		this.activity = activity;
	}

	final Radio56221 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
