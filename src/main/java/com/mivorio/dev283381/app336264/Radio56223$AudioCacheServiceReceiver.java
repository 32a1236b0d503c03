/*
 * Broadcast receiver holding a package-visible reference to the Radio56223 screen, which no
 * constructor sets.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56223$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio56223 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Radio56223 radio = this.activity;
	}

}
