/*
 * Binds Radio56198 to the audio cache service. On connect it stores the service, sets ready and
 * queues this activity's cache file. On disconnect it clears ready and resets the cache state.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionTwo
        implements ServiceConnection {

    CacheServiceConnectionTwo(Radio56198 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        ServiceBinder serviceBinder = (ServiceBinder) ibinder;
        radio.audioCacheService = (AudioCacheService) serviceBinder.getService();
        // ready is set only after audioCacheService is assigned, so code that checks the flag
        // finds a usable service.
        radio.ready = true;
        radio.audioCacheService.queueCache("Radio56198_cache.dat");
        radio.getPlaylistMode();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        radio.ready = false;
        radio.resetCacheState();
        radio.getPlaylistMode();
    }

    final Radio56198 radio;
}
