/*
 * Listens for the ringtone service's two result broadcasts, RINGTONE_SET and ERROR, which the
 * activity registers it for in onStart and unregisters in onStop. Neither action changes anything
 * on screen, and the stored activity reference is not read.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56197$SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio56197 activity;

    public Radio56197$SetRingtoneReceiver(Radio56197 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Ringtone was set; nothing to show
        } else if ("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action)) {
            // Setting the ringtone failed; nothing to show
        }
    }
}
