/*
 * Binds the activity to the audio cache service. On connect it stores the service, marks the cache
 * ready, queues the cache file and rereads the playlist mode. On disconnect it clears the flag,
 * resets cache state and rereads the mode.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection56213 implements ServiceConnection
{
	CacheServiceConnection56213(Radio56213 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		radio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		radio.cacheReady = true;
		radio.cacheService.queueCache("Radio56213_cache.dat");
		radio.getPlaylistMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		radio.cacheReady = false;
		radio.resetCacheState();
		radio.getPlaylistMode();
	}

	final Radio56213 radio;
}
