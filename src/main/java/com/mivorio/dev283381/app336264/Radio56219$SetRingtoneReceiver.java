/*
 * Receives the ringtone service's result and error broadcasts for the radio screen; both branches
 * are empty, so neither broadcast changes anything on screen.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56219$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio56219 activity;
	
	public Radio56219$SetRingtoneReceiver(Radio56219 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
