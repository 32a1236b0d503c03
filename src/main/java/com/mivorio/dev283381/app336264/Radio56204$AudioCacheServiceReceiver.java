package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache broadcasts that takes no action.
 */
public class Radio56204$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio56204 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling in this activity.
	}
}
