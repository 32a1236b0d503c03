package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Proxy to tie the activity to the audio cache service.
 *  
 */
final class CacheServiceConnection2 implements ServiceConnection 
{
	/**
	 * audioReady stays false until the cache service binds and turns false again on disconnect.
	 */
	final Radio56206 activity;
	
	/**
	 * Constructor
	 * @param activity Reference to the radio activity
	 */
	CacheServiceConnection2(Radio56206 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Called when the audio cache service is bound to the activity
	 * @param name Service name
	 * @param binder Binder instance for connecting to service
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) 
	{
		// Set a reference to the cache service from the binder
		ServiceBinder sb = (ServiceBinder) binder;
		// The service reference is stored before audioReady is set, so a reader that checks the
		// flag finds a service.
		activity.audioCacheService = (AudioCacheService) sb.getService();
		
		// Set the cache ready flag
		activity.cacheEnabled = true;

		// Hand the cache file name to the service
		activity.audioCacheService.queueCache("Radio56206_cache.dat");

		activity.getPlaylistMode();
	}
	
	/**
	 * Called when the audio cache service is unbound to the activity
	 * @param name Service name
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) 
	{
		// Clear the cache ready flag
		activity.cacheEnabled = false;

		// Release any cache related resources
		activity.resetCacheState();
		
		activity.getPlaylistMode();
	}
}
