/*
 * Listens for the set-ringtone service's success and error broadcasts for the activity that
 * constructs it, which registers it in onStart and unregisters it in onStop; both actions are
 * matched but lead to no work.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast receiver for messages from the set ringtone service
public class Radio56213$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio56213 activity;

    public Radio56213$SetRingtoneReceiver(Radio56213 parent) {
        activity = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
