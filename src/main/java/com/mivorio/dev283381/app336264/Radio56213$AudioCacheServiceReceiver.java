package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast receiver for messages from the audio cache service
public class Radio56213$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio56213 activity;

    /**
     * Broadcasts are received but ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
