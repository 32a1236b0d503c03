/*
 * Receives the ringtone service's success and error broadcasts and keeps the activity it was built
 * with. It tells the two apart by action and takes no further step in either case.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56225$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio56225 activity;

	public Radio56225$SetRingtoneReceiver(Radio56225 activity) {
		super();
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
