/*
 * Receives the ringtone service's success and error broadcasts for the Radio56206 screen, which
 * registers it in onStart. Neither action changes anything.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56206$SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Screen reference set once at construction.
     */
    final Radio56206 activity;

    public Radio56206$SetRingtoneReceiver(Radio56206 a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Which action was broadcast?
        String action = intent.getAction();
        
    	if ("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {
    	} else if ("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action)) {
    	}
        
    }
}
