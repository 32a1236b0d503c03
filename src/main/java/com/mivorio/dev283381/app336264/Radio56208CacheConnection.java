/*
 * Binds Radio56208 to the audio cache service. On connect it takes the service from the
 * ServiceBinder, sets playerBound and queues this screen's cache file. On disconnect it clears the
 * flag and resets cache state. A binder of any other type fails the cast.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio56208CacheConnection implements ServiceConnection {
    final Radio56208 radio;

    Radio56208CacheConnection(Radio56208 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The service is stored before the flag is set, so code that sees playerBound finds a
        // service.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        radio.playerBound = true;
        // The cache file name is specific to this screen, so each screen keeps its own cache data.
        radio.audioCacheService.queueCache("Radio56208_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.playerBound = false;
        // Cache state is reset on an unexpected disconnect so the screen stops relying on the lost
        // service.
        radio.resetCacheState();
    }
}
