/*
 * Broadcast receiver holding a Radio56199 field; its onReceive has an empty body, so it changes
 * nothing for any intent.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56199$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio56199 radio;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
