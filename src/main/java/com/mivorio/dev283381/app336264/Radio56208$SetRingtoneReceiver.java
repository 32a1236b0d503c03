/*
 * Receives the ringtone service's result broadcasts; the ringtone-set and error actions are both
 * matched, but neither branch does anything and the stored activity is not read.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56208$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio56208 activity;

    public Radio56208$SetRingtoneReceiver(Radio56208 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action)) {

        }
    }
}
