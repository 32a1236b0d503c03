/*
 * Receiver for cache broadcasts whose onReceive does nothing, so any broadcast it gets leaves the
 * screen unchanged.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56219$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio56219 activity;
	
	// Cache broadcasts need no handling here.
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
