/*
 * Tracks the binding to the audio cache service. On connect it stores the service, sets cacheBound
 * and queues the cache file Radio56219_cache.dat. On disconnect it clears cacheBound and resets
 * the activity's cache state.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
   final Radio56219 radio;

   CacheServiceConnection3(Radio56219 radio) {
      this.radio = radio;
   }

   @Override
   public final void onServiceConnected(ComponentName componentName, IBinder service) {
      radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
      radio.cacheBound = true;
      radio.audioCacheService.queueCache("Radio56219_cache.dat");
      radio.getPlaylistMode();
   }

   @Override
   public final void onServiceDisconnected(ComponentName componentName) {
      radio.cacheBound = false;
      radio.resetCacheState();
      radio.getPlaylistMode();
   }

}
