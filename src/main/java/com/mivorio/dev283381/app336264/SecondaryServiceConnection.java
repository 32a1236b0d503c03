/*
 * Binds Radio56225 to the cache service. On connect it stores the service taken from the
 * ServiceBinder, marks the binding live and queues the screen's cache file. On disconnect it
 * clears the flag and the cache state.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Radio56225's connection for the cache service.
 */
final class SecondaryServiceConnection implements ServiceConnection {
	final Radio56225 activity;

	SecondaryServiceConnection(Radio56225 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast works only if the service returns a ServiceBinder wrapping an
		// AudioCacheService; anything else throws ClassCastException here.
		activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		activity.cacheServiceBound = true;
		// The cache file name is specific to this screen, so each screen keeps its own cache data.
		activity.cacheService.queueCache("Radio56225_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceBound = false;
		// Cache state is reset on an unexpected disconnect so the screen stops relying on the lost
		// service.
		activity.resetCacheState();
	}
}
