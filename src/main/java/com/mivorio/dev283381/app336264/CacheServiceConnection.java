/*
 * Tracks the binding to the audio cache service for Radio56201. On connect it stores the service,
 * sets cacheBound and queues the activity's cache file. On disconnect it clears cacheBound and
 * resets the activity's cache state.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
   final Radio56201 radio;
   
   CacheServiceConnection(Radio56201 radio) {
      this.radio = radio;
   }
   
   @Override
   public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder must be a ServiceBinder; any other binder type makes this cast throw
      // ClassCastException.
      radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
      radio.cacheBound = true;
      
      // Point the cache service at this activity's cache file
      radio.audioCacheService.queueCache("Radio56201_cache.dat");
      
      Radio56201.currentRepeatMode();
   }

   @Override
   public void onServiceDisconnected(ComponentName className) {
      // The flag is cleared before resetCacheState runs, so the reset happens with the service
      // already marked unbound.
      radio.cacheBound = false;
      
      radio.resetCacheState();
      
      Radio56201.currentRepeatMode();
   }
};
