/*
 * Receives audio cache broadcasts for the radio screen and changes nothing on it. Its activity
 * field is never assigned in this class.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56216$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio56216 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts cause no change on this screen.
	}
}
