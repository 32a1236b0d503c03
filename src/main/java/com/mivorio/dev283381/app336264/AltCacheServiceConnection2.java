/*
 * Connects a Radio56223 activity to the audio cache service. On connect it stores the service,
 * sets cacheServiceBound and queues the activity's cache file. On disconnect it clears the flag
 * and resets the activity's cache state.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection2 implements ServiceConnection {
    final Radio56223 radio;

    AltCacheServiceConnection2(Radio56223 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        radio.cacheServiceBound = true;
        // The file name is fixed for this activity and differs from the one Radio56221 queues, so
        // each activity has its own cache file.
        radio.cacheService.queueCache("Radio56223_cache.dat");
        radio.getPlaylistMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceBound = false;
        radio.resetCacheState();
        radio.getPlaylistMode();
    }
}
