/*
 * Ties Radio56197's cache fields to the service's lifetime. Connecting fills audioCacheService and
 * cacheServiceBound before queuing the file. Disconnecting clears the flag and resets the screen's
 * cache state.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection for Radio56197's cache service: holds the service and its bound flag, and points the
 * service at the screen's own cache file.
 */
final class CacheConnection implements ServiceConnection {
    final Radio56197 radio;

    CacheConnection(Radio56197 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast requires a ServiceBinder holding an AudioCacheService; anything else throws
        // ClassCastException.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        radio.cacheServiceBound = true;
        radio.audioCacheService.queueCache("Radio56197_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheServiceBound = false;
        radio.resetCacheState();
    }
}
