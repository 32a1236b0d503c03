package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection for the cache service of Radio56197 or Radio56215: holds the service and its bound
 * flag, and points the service at the screen's own cache file.
 */
final class CacheConnection implements ServiceConnection {
    final Radio56197 radio56197;
    final Radio56215 radio56215;

    CacheConnection(Radio56197 radio) {
        radio56197 = radio;
        radio56215 = null;
    }

    CacheConnection(Radio56215 radio) {
        radio56197 = null;
        radio56215 = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).getService();
        if (radio56197 != null) {
            radio56197.audioCacheService = service;
            radio56197.cacheServiceBound = true;
            service.queueCache("Radio56197_cache.dat");
        } else {
            radio56215.audioCacheService = service;
            radio56215.cacheBound = true;
            service.queueCache("Radio56215_cache.dat");
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (radio56197 != null) {
            radio56197.cacheServiceBound = false;
            radio56197.resetCacheState();
        } else {
            radio56215.cacheBound = false;
            radio56215.resetCacheState();
        }
    }
}
