/*
 * Broadcast receiver that holds a reference to the Radio56206 screen and takes no action on any
 * broadcast it receives.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver class for audio cache service events
 */
public class Radio56206$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio56206 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
