/*
 * Connects the Radio56219 activity to the audio service. On connect it stores the service,
 * refreshes the playback UI, starts the time blink when an active playlist is paused, and
 * reconciles the activity's playlist with the service's. On disconnect it only clears
 * serviceConnected.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {
   final Radio56219 radio;

   AudioServiceConnection2(Radio56219 radio) {
      this.radio = radio;
   }

   @Override
   public final void onServiceConnected(ComponentName componentName, IBinder service) {

      // Retrieve service object
      radio.audioService = (AudioService) ((ServiceBinder) service).getService();
      radio.serviceConnected = true;

      // Update playback UI
      radio.updatePlaybackUi();

      // Attach to paused service
      if (radio.audioService != null && radio.isPlaylistActive() && radio.audioService.getState() == PlaybackState.Paused) {
         radio.startTimeBlink();
      }

      // Take active playlist from service
      if (radio.playlist != null && radio.audioService != null) {
         Playlist ap = radio.audioService.getPlaylist();
         if (ap != null && ap.size() != 0) {
            // A non-empty service playlist that matches the activity's replaces it, so both hold
            // the same object and the list adapter is pointed at it; a non-matching one is left
            // alone.
            if (radio.playlist.matches(ap)) {
               radio.playlist = ap;
               radio.audioService.refreshPlaylist();
               radio.audioService.setPlaybackOrder(radio.getPlaylistMode());
               radio.getPlaylistMode();
               PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(ap);
               }
            }
         } else {
            // An empty or missing service playlist is filled from the activity, then refreshed and
            // given the activity's playback order.
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refreshPlaylist();
            radio.audioService.setPlaybackOrder(radio.getPlaylistMode());
         }
         radio.getPlaylistMode();
      }

   }

   @Override
   public final void onServiceDisconnected(ComponentName componentName) {
      radio.serviceConnected = false;
   }

}
