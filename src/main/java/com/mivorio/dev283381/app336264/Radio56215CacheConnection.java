/*
 * Connects Radio56215 to the audio cache service, keeping cacheBound, the service reference and
 * cache state in step with the binding.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio56215CacheConnection implements ServiceConnection {
	final Radio56215 radio;

	Radio56215CacheConnection(Radio56215 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder binder) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		radio.cacheBound = true;
		// The cache file is named after this screen, so it does not share data with Radio56208.
		radio.audioCacheService.queueCache("Radio56215_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		radio.cacheBound = false;
		// Cache state is reset on an unexpected disconnect so the screen stops relying on the lost
		// service.
		radio.resetCacheState();
	}
}
