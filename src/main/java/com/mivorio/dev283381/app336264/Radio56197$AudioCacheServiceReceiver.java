/*
 * Broadcast receiver for audio-cache events whose onReceive does nothing, so any intent delivered
 * to it leaves the screen unchanged.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56197$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio56197 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache broadcasts need no handling here
    }

}
