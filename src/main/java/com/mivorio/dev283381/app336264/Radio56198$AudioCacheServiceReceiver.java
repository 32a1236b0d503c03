package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference that is never set.
 */
public class Radio56198$AudioCacheServiceReceiver extends BroadcastReceiver {
   Radio56198 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
      // Cache broadcasts need no handling in this activity.
   }
}
