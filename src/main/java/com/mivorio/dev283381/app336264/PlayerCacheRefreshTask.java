/*
 * Runs off the UI thread to bring the cache service's record for each Radio56219 playlist track in
 * line with the network and the audio service. Cached tracks lose their downloaded flag when
 * isOnWifi is false or isTrackInUse is false. Queued, cacheable, non-local tracks start
 * downloading when isOnline is true. The service's current item takes its status from playback. If
 * any record changed, the list adapter is refreshed on the UI thread. The activity field must be
 * set before execute, because doInBackground reads it at once.
 */
package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlayerCacheRefreshTask extends AsyncTask {
   Radio56219 activity;

   @Override
   protected final void onCancelled() {

   }

   @Override
   protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
         boolean cachingAllowed = NetworkUtils.isOnWifi();
         boolean downloadingAllowed = NetworkUtils.isOnline();
         if (activity.audioService != null) {
            // The current item is compared only when the service plays this same playlist;
            // otherwise AudioItem.empty() is used, so no track counts as playing.
            boolean audioAttached = activity.playlist.matches(activity.audioService.getPlaylist());
            AudioItem playing = audioAttached ? activity.audioService.getCurrentItem() : AudioItem.empty();
            for (int i = 0, s = activity.playlist.size(); i < s; i++) {
               // Cancellation is checked once per track, so a cancelled pass stops early and keeps
               // the changes it has already made.
               if (isCancelled()) {
                  break;
               }
               AudioItem item = activity.playlist.getItem(i);
               if (item != null) {
                  String name = item.getUri();
                  boolean isPlaying = item.isSameItem(playing);
                  if (activity.audioCacheService.contains(name)) {
                     CacheItem state1 = activity.audioCacheService.getItem(name);
                     if (state1.isCached() && (!cachingAllowed || !activity.isTrackInUse(name))) {
                        activity.audioCacheService.setDownloaded(name, false);
                        changed = true;
                     }
                     CacheState state = state1.getState();
                     if (downloadingAllowed && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getSource().isLocal()) {
                           activity.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!audioAttached || !isPlaying)) {
                        // A track still marked PLAYING or STREAMING that is no longer the
                        // service's current item is set to STOPPED.
                        activity.audioCacheService.setStatus(name, CacheState.STOPPED);
                        changed = true;
                     }
                  }
                  // For the current item, status follows the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused, and unchanged otherwise.
                  if (audioAttached && isPlaying) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService.setStatus(name, CacheState.STREAMING);
                           changed = true;
                        } else {
                           activity.audioCacheService.setStatus(name, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(name, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // With no audio service, only the downloaded-flag rule runs, and statuses stay as they
            // are.
            for (int i = 0, s = activity.playlist.size(); i < s; i++) {
               if (isCancelled()) {
                  break;
               }
               AudioItem item = activity.playlist.getItem(i);
               if (item != null) {
                  String name = item.getUri();
                  if (activity.audioCacheService.contains(name) && activity.audioCacheService.getItem(name).isCached() && (!cachingAllowed || !activity.isTrackInUse(name))) {
                     activity.audioCacheService.setDownloaded(name, false);
                     changed = true;
                  }
               }
            }
         }
      }
      return new Boolean(changed);
   }

   @Override
   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task skips the refresh even if records changed.
      if (!isCancelled() && changed) {
         BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

}
