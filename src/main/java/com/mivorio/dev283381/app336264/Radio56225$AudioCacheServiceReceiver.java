/*
 * A broadcast receiver that, for any broadcast it gets, calls the activity's static audio-cache
 * query and ignores the result.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56225$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio56225 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio56225.usesAudioCache();
	}
}
