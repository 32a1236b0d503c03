/*
 * Receives ringtone outcome broadcasts for a Radio56199 screen. The RINGTONE_SET and ERROR actions
 * are matched but both branches are empty, so no broadcast changes the screen.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56199$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio56199 radio;
    
    public Radio56199$SetRingtoneReceiver(Radio56199 radio) {
        super();
        this.radio = radio;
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
