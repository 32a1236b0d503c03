/*
 * Tracks the binding to the audio cache service. On connect it stores the service, sets
 * cacheEnabled and queues the cache file named below; on disconnect it clears cacheEnabled and
 * resets cache state. Both paths end by calling getPlaylistMode.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio56200CacheServiceConnection implements ServiceConnection {
	final Radio56200 radio;
	Radio56200CacheServiceConnection(Radio56200 r) {
		radio = r;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheEnabled = true;
        radio.audioCacheService.queueCache("Radio56200_cache.dat");
        radio.getPlaylistMode();
    }
    
	@Override
	public void onServiceDisconnected(ComponentName className) {
    	radio.cacheEnabled = false;
    	radio.resetCacheState();
    	radio.getPlaylistMode();
    }
}
