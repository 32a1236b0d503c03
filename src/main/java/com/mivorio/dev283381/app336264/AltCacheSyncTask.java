package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task that is executed during the update loop that synchronizes
 * the visual indicators for audio in the playlist with the state
 * of the audio items in the cache. Handles downloading queued 
 * tracks, deleting unused tracks.
 *  
 */
final class AltCacheSyncTask extends AsyncTask
{
	/**
	 * Must be set before execution; doInBackground uses it with no null check.
	 */
	Radio56206 activity;
	@Override
	@SuppressWarnings("unchecked")
	protected final Object doInBackground(Object[] params) 
	{
		boolean needsRefresh = false;
		
		// If there's a playlist & cache service available
		if (activity.playlist != null && activity.audioCacheService != null) 
		{
			// Get the wifi and background status
			boolean wifi = NetworkUtils.isOnWifi();
			boolean background = NetworkUtils.isOnline();
			
			// If we have an audio service
			if (activity.audioService != null) 
			{
				boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
				// When another playlist is playing, an empty item stands in, so isSameItem fails
				// and each playing or streaming entry is stopped.
				AudioItem currentItem = (isPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				
				int count = activity.playlist.size();
				// The loop stops early on cancel, and onPostExecute then skips the refresh even if
				// entries changed.
				for (int i = 0; i < count && !isCancelled(); i++) 
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) 
					{
						continue;
					}
					
					String key = item.getUri();
					boolean isCurrentItem = item.isSameItem(currentItem);
					// The current item's status below is written even when the cache has no entry
					// for its key.
					if (activity.audioCacheService.contains(key)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(key);
						
						// Clear downloaded items, except on wifi when the item is in use
						if (cacheItem.isCached() && (!wifi || !activity.isTrackInUse(key))) 
						{
							activity.audioCacheService.setDownloaded(key, false);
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
								activity.audioCacheService.startDownload(item.getUri(), false, false);
							}
						}
						// If the item is playing or streaming
						else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
						{
							// If we're not playing a playlist or this isn't the current item
							if (!isPlaylistPlaying || !isCurrentItem) 
							{
								// Set the item to stopped
								activity.audioCacheService.setStatus(key, CacheState.STOPPED);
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
								activity.audioCacheService.setStatus(key, CacheState.STREAMING);
								needsRefresh = true;
							}
							// we're playing a local item
							else
							{
								// Set the item as playing
								activity.audioCacheService.setStatus(key, CacheState.PLAYING);
								needsRefresh = true;
							}
						}
						// else if we're paused
						else if (activity.audioService.isPaused()) 
						{
							// Set the item as paused
							activity.audioCacheService.setStatus(key, CacheState.PAUSED);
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
				// rule applies.
				for (int i = 0; i < count && !isCancelled(); i++) 
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) 
					{
						continue;
					}
					
					String key = item.getUri();
					if (activity.audioCacheService.contains(key) && activity.audioCacheService.getItem(key).isCached()) 
					{
						// Clear downloaded items, except on wifi when the item is in use
						if (!wifi || !activity.isTrackInUse(key)) 
						{
							activity.audioCacheService.setDownloaded(key, false);
							needsRefresh = true;
						}
					}
				}
			}
		}
		else
		{
			if (activity.playlist != null && activity.audioCacheService != null)
			{
			}
		}

		// Boxed for the raw AsyncTask result type and cast back in onPostExecute.
		return new Boolean(needsRefresh);
	}
	
	@Override
	protected final void onPostExecute(Object result) 
	{
		// A cancelled task never refreshes the list, even when it changed cache entries.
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
