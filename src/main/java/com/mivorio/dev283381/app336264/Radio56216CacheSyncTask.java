/*
 * Runs in the background to bring the cache service's per-track marks in line with the playlist
 * and the playback service, then refreshes the list if anything changed. doInBackground may clear
 * downloaded marks, start queued downloads or set live statuses, and it returns whether any mark
 * was written. onPostExecute then notifies the adapter on the UI thread.
 */
package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio56216CacheSyncTask extends AsyncTask {
	/**
	 * Must be set before execution, because doInBackground dereferences it without a check.
	 */
	Radio56216 radio;

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		boolean changed = false;
		// With no playlist or no cache service, the task writes nothing and returns false.
		if (radio.playlist != null && radio.audioCacheService != null) {
			final boolean onWifi = NetworkUtils.isOnWifi();
			final boolean isOnline = NetworkUtils.isOnline();

			if (radio.audioService != null) {
				final boolean isSamePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
				final AudioItem current = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
				final int count = radio.playlist.size();
				for (int i = 0; i < count; ++i) {
					// Polled per item so that cancel ends the loop early.
					if (isCancelled()) {
						break;
					}
					final AudioItem audioItem = radio.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					final String url = audioItem.getUri();
					final boolean isCurrent = audioItem.isSameItem(current);

					if (radio.audioCacheService.contains(url)) {
						CacheItem cacheItem = radio.audioCacheService.getItem(url);
						if (cacheItem.isCached()) {
							// A cached entry's downloaded mark survives only on Wi-Fi and only
							// while the track is in use.
							if (!onWifi || !radio.isTrackInUse(url)) {
								radio.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						}
						final CacheState state = cacheItem.getState();
						// A queued item starts downloading only when online, cacheable and not
						// local. This does not set changed.
						if (isOnline && state == CacheState.QUEUED) {
							if (audioItem.isCacheable() && !audioItem.getSource().isLocal()) {
								radio.audioCacheService.startDownload(audioItem.getUri(), false, false);
							}
						} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
							// A PLAYING or STREAMING mark is reset to STOPPED unless it is on the
							// current item of the same playlist while the service is playing.
							if (!isSamePlaylist || !isCurrent || !radio.audioService.isPlaying()) {
								radio.audioCacheService.setStatus(url, CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// For the current item this runs after the reset above. A paused current item
					// is first set to STOPPED and then to PAUSED. If the service is neither
					// playing nor paused, STOPPED stays.
					if (isSamePlaylist && isCurrent) {
						if (radio.audioService.isPlaying()) {
							if (radio.audioService.isStreaming()) {
								radio.audioCacheService.setStatus(url, CacheState.STREAMING);
								changed = true;
							} else {
								radio.audioCacheService.setStatus(url, CacheState.PLAYING);
								changed = true;
							}
						} else if (radio.audioService.isPaused()) {
							radio.audioCacheService.setStatus(url, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// With no playback service, only the downloaded-mark rule is applied to each item.
				final int count = radio.playlist.size();
				for (int j = 0; j < count; ++j) {
					if (isCancelled()) {
						break;
					}
					final AudioItem audioItem2 = radio.playlist.getItem(j);
					if (audioItem2 == null) {
						continue;
					}
					final String url2 = audioItem2.getUri();
					if (radio.audioCacheService.contains(url2)) {
						final CacheItem cacheItem2 = radio.audioCacheService.getItem(url2);
						if (cacheItem2.isCached()) {
							if (!onWifi || !radio.isTrackInUse(url2)) {
								radio.audioCacheService.setDownloaded(url2, false);
								changed = true;
							}
						}
					}
				}
			}
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onPostExecute(final Object result) {
		final Boolean changed = (Boolean) result;
		// The result is ignored after cancellation, and a missing adapter is skipped.
		if (!isCancelled() && changed) {
			final BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
