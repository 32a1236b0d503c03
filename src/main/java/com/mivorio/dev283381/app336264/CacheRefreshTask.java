/*
 * Walks every item of a Radio56221 playlist on a background thread. It brings each entry in the
 * audio cache service in line with the network and the audio service, then asks the list adapter
 * to redraw if anything changed. With an audio service it also marks the current track as playing,
 * streaming or paused and stops playing or streaming markers left on other tracks. Without one it
 * only clears downloaded flags.
 */
package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    /**
     * No constructor here sets this; it is null until assigned, and doInBackground reads it
     * without a null check.
     */
    Radio56221 radio;

    // Brings the cache states of the playlist's items in line with the current playback
    @Override
    protected final Object doInBackground(Object as[]) {
        // Set to true by any status or downloaded-flag change; onPostExecute redraws the list only
        // when it is true.
        boolean updateList = false;
        // Without a playlist or a cache service nothing is checked and false is returned.
        if (radio.playlist != null && radio.audioCacheService != null) {
            boolean isOnWifi = NetworkUtils.isOnWifi();
            boolean hasMobileConnection = ConnectivityState.hasMobileConnection();
            if (radio.audioService != null) {
                boolean isPlaylistPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
                // When the service plays another playlist the empty item is used, so isSameItem
                // matches no track in this list.
                AudioItem currentTrack = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                // isCancelled is checked on each item, so a cancelled task stops part way through
                // the list.
                for (int i = 0, n = radio.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem track = radio.playlist.getItem(i);
                    if (track != null) {
                        String trackId = track.getUri();
                        boolean isCurrentTrack = track.isSameItem(currentTrack);
                        if (radio.audioCacheService.contains(trackId)) {
                            CacheItem item = radio.audioCacheService.getItem(trackId);
                            if (item.isCached()) {
                                // A cached item keeps its downloaded flag only when on Wi-Fi and
                                // the track is in use. For example, off Wi-Fi every cached item in
                                // the list is cleared.
                                if (!isOnWifi || !radio.isTrackInUse(trackId)) {
                                    radio.audioCacheService.setDownloaded(trackId, false);
                                    updateList = true;
                                }
                            }
                            CacheState status = item.getState();
                            // A queued item starts downloading only with a mobile connection, and
                            // only if it is cacheable and its source is not local.
                            if (hasMobileConnection && status == CacheState.QUEUED) {
                                if (track.isCacheable() && !track.getSource().isLocal()) {
                                    radio.audioCacheService.startDownload(track.getUri(), false, false);
                                }
                            } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                // A PLAYING or STREAMING marker is reset to STOPPED on every item
                                // except the current track of a playing playlist.
                                if (!isPlaylistPlaying || !isCurrentTrack) {
                                    radio.audioCacheService.setStatus(trackId, CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                        }
                        // This runs after the reset above, so the current track ends as STREAMING,
                        // PLAYING or PAUSED. If the service is neither playing nor paused, the
                        // track keeps its state.
                        if (isPlaylistPlaying && isCurrentTrack) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(trackId, CacheState.STREAMING);
                                    updateList = true;
                                } else {
                                    radio.audioCacheService.setStatus(trackId, CacheState.PLAYING);
                                    updateList = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(trackId, CacheState.PAUSED);
                                updateList = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service only downloaded flags are reviewed, and play states stay
                // untouched.
                for (int i = 0, n = radio.playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem track = radio.playlist.getItem(i);
                    if (track != null) {
                        String trackId = track.getUri();
                        if (radio.audioCacheService.contains(trackId)) {
                            CacheItem item = radio.audioCacheService.getItem(trackId);
                            if (item.isCached()) {
                                if (!isOnWifi || !radio.isTrackInUse(trackId)) {
                                    radio.audioCacheService.setDownloaded(trackId, false);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(updateList);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean updateList = (Boolean)result;
        // A cancelled task never redraws, and nothing is redrawn when no item changed.
        if (!isCancelled() && updateList) {
            BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
            // getListAdapter can return null before an adapter is set.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
