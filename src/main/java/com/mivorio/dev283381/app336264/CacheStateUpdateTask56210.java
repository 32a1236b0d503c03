/*
 * Runs on an AsyncTask worker thread and brings the playlist's cache entries in line with what the
 * audio service is doing. The radio field has no constructor, so it must be assigned before
 * execute. doInBackground walks the playlist, clears downloaded flags, rewrites states and may
 * start queued downloads. It returns a Boolean saying whether any entry changed. onPostExecute
 * then refreshes the list adapter on the UI thread, but only when that Boolean is true and the
 * task was not cancelled.
 */
package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateUpdateTask56210 extends AsyncTask
{
	// Brings the cache entries of the playlist in line with the player's state.
	@Override
	protected final Object doInBackground(Object params[])
	{
		boolean changed;
		// With no playlist or no cache service there is nothing to reconcile, and the result is
		// false.
		if(radio.playlist != null && radio.audioCacheService != null)
		{
			boolean storageReady = DownloadConditions.isStorageReady();
			boolean downloadAllowed = DownloadConditions.canDownload();
			if(radio.audioService != null)
			{
				// An entry can be the current one only when the service plays this same playlist;
				// otherwise the empty item is compared, so no entry matches.
				boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
				AudioItem currentItem;
				if(samePlaylist)
					currentItem = radio.audioService.getCurrentItem();
				else
					currentItem = AudioItem.empty();
				int count = radio.playlist.size();
				changed = false;
				int index = 0;
				while(index < count && !isCancelled())
				{
					AudioItem entry = radio.playlist.getItem(index);
					if(entry != null)
					{
						String key = entry.getUri();
						boolean isCurrent = entry.isSameItem(currentItem);
						if(radio.audioCacheService.contains(key))
						{
							CacheItem cacheItem = radio.audioCacheService.getItem(key);
							// The downloaded flag is cleared when storage is not ready or when the
							// key is not the track in use.
							if(cacheItem.isCached() && (!storageReady || !radio.isTrackInUse(key)))
							{
								radio.audioCacheService.setDownloaded(key, false);
								changed = true;
							}
							CacheState state = cacheItem.getState();
							// Starting a queued download does not set changed, because the entry's
							// state is not rewritten here.
							if(downloadAllowed && state == CacheState.QUEUED)
							{
								if(entry.isCacheable() && !entry.getSource().isLocal())
									radio.audioCacheService.startDownload(entry.getUri(), false, false);
							} else
							if(state == CacheState.PLAYING || state == CacheState.STREAMING)
							{
								// A playing or streaming mark stays only on the current item of
								// the service's playlist. For example, an entry still marked
								// PLAYING after playback moved to another track becomes STOPPED.
								if(!samePlaylist || !isCurrent)
								{
									radio.audioCacheService.setStatus(key, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// This runs after the stop check, so the live state of the current item is
						// written last. If the service is neither playing nor paused, the entry
						// keeps whatever state it had.
						if(samePlaylist && isCurrent)
						{
							if(radio.audioService.isPlaying())
							{
								if(radio.audioService.isStreaming())
								{
									radio.audioCacheService.setStatus(key, CacheState.STREAMING);
									changed = true;
								} else
								{
									radio.audioCacheService.setStatus(key, CacheState.PLAYING);
									changed = true;
								}
							} else
							if(radio.audioService.isPaused())
							{
								radio.audioCacheService.setStatus(key, CacheState.PAUSED);
								changed = true;
							}
						}
					}
					index++;
				}
			} else
			{
				// Without a bound audio service, only downloaded flags are cleared; no states
				// change and no downloads start.
				int count = radio.playlist.size();
				changed = false;
				int index = 0;
				while(index < count && !isCancelled())
				{
					AudioItem entry = radio.playlist.getItem(index);
					if(entry != null)
					{
						String key = entry.getUri();
						if(radio.audioCacheService.contains(key) && radio.audioCacheService.getItem(key).isCached() && (!storageReady || !radio.isTrackInUse(key)))
						{
							radio.audioCacheService.setDownloaded(key, false);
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
				AudioCacheService service = radio.audioCacheService;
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
		if(!isCancelled() && changed.booleanValue())
		{
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	Radio56210 radio;
}
