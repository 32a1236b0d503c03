/*
 * Tracks the binding to the audio cache service. On connect it stores the service, sets
 * audioCacheBound and queues this activity's cache file. On disconnect it clears the flag and
 * resets the cache state. Both paths then call getPlaybackMode.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio56216CacheConnection implements ServiceConnection {
	final Radio56216 radio;

	Radio56216CacheConnection(Radio56216 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder binder) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		radio.audioCacheBound = true;
		radio.audioCacheService.queueCache("Radio56216_cache.dat");
		radio.getPlaybackMode();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		radio.audioCacheBound = false;
		radio.resetCacheState();
		radio.getPlaybackMode();
	}
}
