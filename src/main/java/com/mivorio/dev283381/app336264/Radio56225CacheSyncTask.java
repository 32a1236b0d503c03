package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Runs the pass off the UI thread and returns whether any cache entry changed, so the list is
 * refreshed only when needed.
 */
final class Radio56225CacheSyncTask extends AsyncTask
{
	// Brings the cache entries of the playlist in line with the player's state.
	@Override
	protected final Object doInBackground(Object params[])
	{
		boolean changed;
		// With no playlist or no cache service, the result is false.
		if(radio.playlist != null && radio.cacheService != null)
		{
			boolean storageReady = DownloadConditions.isStorageReady();
			boolean downloadAllowed = DownloadConditions.canDownload();
			if(radio.audioService != null)
			{
				// When the service plays another playlist, no entry here counts as current, so
				// stale PLAYING or STREAMING marks become STOPPED.
				boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
				AudioItem currentItem;
				if(samePlaylist)
					currentItem = radio.audioService.getCurrentItem();
				else
					currentItem = AudioItem.empty();
				int count = radio.playlist.size();
				changed = false;
				int index = 0;
				// Checks for cancellation on each entry; null entries are skipped.
				while(index < count && !isCancelled())
				{
					AudioItem entry = radio.playlist.getItem(index);
					if(entry != null)
					{
						String key = entry.getUri();
						boolean isCurrent = entry.isSameItem(currentItem);
						if(radio.cacheService.contains(key))
						{
							CacheItem cacheItem = radio.cacheService.getItem(key);
							// The downloaded flag is cleared when storage is not ready or the key
							// is not the track in use.
							if(cacheItem.isCached() && (!storageReady || !radio.isTrackInUse(key)))
							{
								radio.cacheService.setDownloaded(key, false);
								changed = true;
							}
							CacheState state = cacheItem.getState();
							// Queued, cacheable, incomplete entries start downloading only while
							// downloads are allowed.
							if(downloadAllowed && state == CacheState.QUEUED)
							{
								if(entry.isCacheable() && !entry.getSource().isLocal())
									radio.cacheService.startDownload(entry.getUri(), false, false);
							} else
							if(state == CacheState.PLAYING || state == CacheState.STREAMING)
							{
								if(!samePlaylist || !isCurrent)
								{
									radio.cacheService.setStatus(key, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current entry mirrors the service: streaming, playing or paused.
						// When stopped, the status is unchanged.
						if(samePlaylist && isCurrent)
						{
							if(radio.audioService.isPlaying())
							{
								if(radio.audioService.isStreaming())
								{
									radio.cacheService.setStatus(key, CacheState.STREAMING);
									changed = true;
								} else
								{
									radio.cacheService.setStatus(key, CacheState.PLAYING);
									changed = true;
								}
							} else
							if(radio.audioService.isPaused())
							{
								radio.cacheService.setStatus(key, CacheState.PAUSED);
								changed = true;
							}
						}
					}
					index++;
				}
			} else
			{
				// With no audio service bound, only the downloaded flags are checked.
				int count = radio.playlist.size();
				changed = false;
				int index = 0;
				while(index < count && !isCancelled())
				{
					AudioItem entry = radio.playlist.getItem(index);
					if(entry != null)
					{
						String key = entry.getUri();
						if(radio.cacheService.contains(key) && radio.cacheService.getItem(key).isCached() && (!storageReady || !radio.isTrackInUse(key)))
						{
							radio.cacheService.setDownloaded(key, false);
							changed = true;
						}
					}
					index++;
				}
			}
		} else
		{
			if(radio.playlist != null)
			{
				AudioCacheService service = radio.cacheService;
			}
			changed = false;
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		Boolean changed = (Boolean)obj;
		// A cancelled task or an unchanged result leaves the list alone.
		if(!isCancelled() && changed.booleanValue())
		{
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	Radio56225 radio;
}
