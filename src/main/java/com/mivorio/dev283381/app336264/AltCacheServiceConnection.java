/*
 * Tracks the binding to the audio cache service for Radio56204. On connect it stores the service,
 * sets cacheReady and queues the activity's cache file. On disconnect it clears cacheReady and
 * resets the activity's cache state.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
	final Radio56204 radio;

	AltCacheServiceConnection(Radio56204 radio) {
		this.radio = radio;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder must be a ServiceBinder; any other binder type makes this cast throw
		// ClassCastException.
		radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		radio.cacheReady = true;

		// Point the cache service at this activity's cache file
		radio.cacheService.queueCache("Radio56204_cache.dat");

		Radio56204.currentRepeatMode();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		radio.cacheReady = false;

		radio.resetCacheState();

		Radio56204.currentRepeatMode();
	}
};
