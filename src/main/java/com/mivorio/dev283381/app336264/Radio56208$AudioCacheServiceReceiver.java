/*
 * A broadcast receiver whose onReceive only copies its activity field into a local, so incoming
 * intents change nothing.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56208$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio56208 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Radio56208 activity = this.activity;
    }
}
