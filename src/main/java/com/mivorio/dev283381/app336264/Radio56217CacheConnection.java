/*
 * Tracks the cache service binding. On connect it stores the service, sets cacheAvailable and
 * queues this activity's cache file. On disconnect it clears the flag and resets the cache state.
 * Both paths finish by calling getPlaybackMode.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio56217CacheConnection implements ServiceConnection {
	final Radio56217 radio;

	Radio56217CacheConnection(Radio56217 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder binder) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		radio.cacheAvailable = true;
		radio.audioCacheService.queueCache("Radio56217_cache.dat");
		radio.getPlaybackMode();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		radio.cacheAvailable = false;
		radio.resetCacheState();
		radio.getPlaybackMode();
	}
}
