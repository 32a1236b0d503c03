/*
 * Listens for the ringtone service's set and error broadcasts on behalf of the activity; onReceive
 * reads the action but changes no state.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56198$SetRingtoneReceiver extends BroadcastReceiver {
   /**
    * Owning activity, set once in the constructor; onReceive does not read it.
    */
   final Radio56198 activity;

   public Radio56198$SetRingtoneReceiver(Radio56198 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action)) {
         "com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action);
      }

   }
}
