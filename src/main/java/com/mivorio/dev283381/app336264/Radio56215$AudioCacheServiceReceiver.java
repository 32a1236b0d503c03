/*
 * Receives audio cache service broadcasts for the list screen. Its activity field points back to
 * the owning Radio56215, and onReceive reads that reference without changing any state.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for the audio cache service
 */
public class Radio56215$AudioCacheServiceReceiver extends BroadcastReceiver {
	// The owning activity
	Radio56215 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	@SuppressWarnings("unused")
		Radio56215 activity = this.activity;
	}
}
