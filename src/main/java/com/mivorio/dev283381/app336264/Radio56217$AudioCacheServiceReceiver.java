/*
 * Receives a broadcast and reads the screen reference it holds, then returns without changing
 * anything.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56217$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio56217 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio56217 activity = this.activity;
	}
}
