/*
 * Binds Radio56199 to the audio cache service. On connect it stores the service, sets audioReady
 * and queues this activity's cache file. On disconnect it clears audioReady and resets the cache
 * state.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionOne
        implements ServiceConnection {

    CacheServiceConnectionOne(Radio56199 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        ServiceBinder serviceBinder = (ServiceBinder) ibinder;
        radio.audioCacheService = (AudioCacheService) serviceBinder.getService();
        // audioReady is set only after audioCacheService is assigned, so code that checks the flag
        // finds a usable service.
        radio.audioReady = true;
        radio.audioCacheService.queueCache("Radio56199_cache.dat");
        radio.getPlaylistMode();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        radio.audioReady = false;
        radio.resetCacheState();
        radio.getPlaylistMode();
    }

    final Radio56199 radio;
}
