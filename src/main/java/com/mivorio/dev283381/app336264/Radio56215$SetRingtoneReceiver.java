/*
 * Matches the RINGTONE_SET and ERROR broadcasts that SetRingtoneService sends after a
 * set-as-ringtone request. The owning screen registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for SetRingtoneService
 */
public class Radio56215$SetRingtoneReceiver extends BroadcastReceiver {
    // The owning activity
	final Radio56215 activity;
	
	public Radio56215$SetRingtoneReceiver(Radio56215 activity) {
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
