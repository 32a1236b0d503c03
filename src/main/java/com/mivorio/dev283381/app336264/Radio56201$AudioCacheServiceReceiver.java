/*
 * Broadcast receiver that holds a package-visible reference to the Radio56201 screen; its
 * onReceive body is empty.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56201$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio56201 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
