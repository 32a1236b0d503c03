/*
 * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
 * started; onReceive compares the action but changes nothing on the screen.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56204$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio56204 radio;
	
	public Radio56204$SetRingtoneReceiver(Radio56204 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action);
		}
	}
}
