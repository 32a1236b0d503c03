package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task that is executed during the update loop that synchronizes
 * the visual indicators for audio in the playlist with the state
 * of the audio items in the cache. Handles downloading queued 
 * tracks, deleting unused tracks.
 *  
 *
 */
final class CacheSyncTask2 extends AsyncTask
{
	/**
	 * Must be set before the task runs, since doInBackground reads it with no null check.
	 */
	Radio56204 activity;
	@Override
	@SuppressWarnings("unchecked")
	protected final Object doInBackground(Object[] params) 
	{
		// Becomes true whenever any cache entry is changed, and onPostExecute then refreshes the
		// list.
		boolean needsRefresh = false;
		
		// If there's a playlist & cache service available
		if (activity.playlist != null && activity.cacheService != null) 
		{
			// Get the wifi and background status
			boolean wifi = NetworkUtils.isOnWifi();
			// Both values are read once per pass, so a network change during the loop only takes
			// effect on the next pass.
			boolean background = NetworkUtils.isOnline();
			
			// If we have an audio service
			if (activity.audioService != null) 
			{
				boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
				// When another playlist is playing, an empty item stands in, so isSameItem matches
				// no entry and each playing or streaming entry is set to stopped.
				AudioItem currentItem = (isPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
				int count = activity.playlist.size();
				// The loop also stops on cancel, so a cancelled pass may update only part of the
				// playlist.
				for (int i = 0; i < count && !isCancelled(); i++) 
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) 
					{
						continue;
					}
					
					String key = item.getUri();
					boolean isCurrentItem = item.isSameItem(currentItem);
					// Only entries the cache knows get the download and stop rules; the current
					// item's status below is written even when contains is false.
					if (activity.cacheService.contains(key)) {
						CacheItem cacheItem = activity.cacheService.getItem(key);
						
						// Clear downloaded items, except on wifi when the item is in use
						if (cacheItem.isCached() && (!wifi || !activity.isTrackInUse(key))) 
						{
							activity.cacheService.setDownloaded(key, false);
							needsRefresh = true;
						}
						
						CacheState state = cacheItem.getState();
						// If the item is queued for download
						if ((state == CacheState.QUEUED) && background)
						{
							// If the item is cacheable
							if (item.isCacheable() && !item.getSource().isLocal())
							{
								// Start the download
								activity.cacheService.startDownload(item.getUri(), false, false);
							}
						}
						// If the item is playing or streaming
						else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
						{
							// If we're not playing a playlist or this isn't the current item
							if (!isPlaylistPlaying || !isCurrentItem) 
							{
								// Set the item to stopped
								activity.cacheService.setStatus(key, CacheState.STOPPED);
								// Only the current item of a playing playlist may keep a playing
								// or streaming status.
								needsRefresh = true;
							}
						}
					}
					
					// If we're playing a playlist and the item is the current item
					if (isPlaylistPlaying && isCurrentItem)
					{
						// If we're playing
						if (activity.audioService.isPlaying()) 
						{
							// If we're playing a remote item
							if (activity.audioService.isStreaming())
							{
								// Set the item as streaming
								activity.cacheService.setStatus(key, CacheState.STREAMING);
								// A streaming source gets STREAMING and a local one gets PLAYING,
								// so the list can show them differently.
								needsRefresh = true;
							}
							// we're playing a local item
							else
							{
								// Set the item as playing
								activity.cacheService.setStatus(key, CacheState.PLAYING);
								needsRefresh = true;
							}
						}
						// else if we're paused
						else if (activity.audioService.isPaused()) 
						{
							// Set the item as paused
							activity.cacheService.setStatus(key, CacheState.PAUSED);
							// When the service neither plays nor pauses, the status is left
							// untouched.
							needsRefresh = true;
						}
					}
				}
			}
			else
			{
				// Delete all cached items except the one in use
				int count = activity.playlist.size();
				// Without an audio service there is no current item, so only the download clearing
				// rule is applied here.
				for (int i = 0; i < count && !isCancelled(); i++) 
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) 
					{
						continue;
					}
					
					String key = item.getUri();
					if (activity.cacheService.contains(key) && activity.cacheService.getItem(key).isCached()) 
					{
						// Clear downloaded items, except on wifi when the item is in use
						if (!wifi || !activity.isTrackInUse(key)) 
						{
							activity.cacheService.setDownloaded(key, false);
							needsRefresh = true;
						}
					}
				}
			}
		}
		else
		{
			if (activity.playlist != null && activity.cacheService != null)
			{
			}
		}

		// The Boolean is boxed for the raw AsyncTask; onPostExecute casts it back.
		return new Boolean(needsRefresh);
	}
	
	@Override
	protected final void onPostExecute(Object result) 
	{
		// A cancelled task never notifies the adapter, even after it changed cache entries.
		Boolean needsRefresh = (Boolean) result;
		
		
		// If the task wasn't cancelled and the result is true
		if (!isCancelled() && needsRefresh) 
		{
			// Get a reference to the list adapter
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			
			// If an adapter was found
			if (adapter != null)
			{
				// Notify that the data changes
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected final void onCancelled() 
	{
	}
	
}
