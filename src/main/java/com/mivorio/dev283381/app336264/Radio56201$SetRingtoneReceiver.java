/*
 * Listens for the set-ringtone service's two broadcasts, success and error, on behalf of the
 * Radio56201 screen. onReceive tells them apart by action but takes no step for either.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

    /**
     * Broadcast receiver to listen for SetRingtoneService broadcasts.
     */
    public class Radio56201$SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Screen reference supplied by Radio56201.onStart, which also registers this receiver.
         */
        final Radio56201 activity;
        
        public Radio56201$SetRingtoneReceiver(Radio56201 activity) {
            super();
            this.activity = activity;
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
