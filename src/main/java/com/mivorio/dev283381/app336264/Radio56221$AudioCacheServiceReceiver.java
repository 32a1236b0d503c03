/*
 * Broadcast receiver holding the radio screen in its activity field; onReceive reads that field
 * and changes nothing.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56221$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio56221 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio56221 activity2 = this.activity;
	}
	
}
