/*
 * Handles the binding to the playback service for Radio56201. On connect it stores the service and
 * updates the now-playing display. It resumes playback if the service is paused on this activity's
 * playlist. It then reconciles playlists: an empty service playlist receives the activity's own,
 * while a matching one replaces the activity's copy and its list adapter's. Disconnect only clears
 * serviceBound.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
   final Radio56201 radio;
   
   PlaybackServiceConnection(Radio56201 radio) {
      this.radio = radio;
   }
   
   @Override
   public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder must be a ServiceBinder; any other binder type makes this cast throw
      // ClassCastException.
      radio.audioService = (AudioService) ((ServiceBinder) service).getService();
      radio.serviceBound = true;

      radio.updateNowPlaying();

      // Check the player state in case it changed while the service was unbound
      if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
         radio.resumePlayback();
      }
      
      // Sync the playlist between this activity and the service
      if (radio.playlist != null && radio.audioService != null) {
         final Playlist servicePlaylist = radio.audioService.getPlaylist();
         
         // A null playlist and a zero-size one are treated alike: the activity's playlist is
         // pushed in, refreshed, and given the current repeat mode.
         if (servicePlaylist == null || servicePlaylist.size() == 0) {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refreshPlaylist();
            radio.audioService.setRepeatMode(Radio56201.currentRepeatMode());
         } else {
            // If the service holds a playlist that does not match, neither side is changed.
            if (radio.playlist.matches(servicePlaylist)) {
               // Adopting the service's instance leaves activity and service holding one playlist
               // object, and the adapter is switched to that same instance so the list reflects
               // it.
               radio.playlist = servicePlaylist;
               radio.audioService.refreshPlaylist();
               radio.audioService.setRepeatMode(Radio56201.currentRepeatMode());
               Radio56201.currentRepeatMode();

               // Change the list adapter so that it uses the new playlist
               final PlaylistAdapter playlistAdapter = (PlaylistAdapter) radio.getListAdapter();

               if (playlistAdapter != null) {
                  playlistAdapter.setPlaylist(servicePlaylist);
               }
            }
         }
         
         Radio56201.currentRepeatMode();
      }
   }

   @Override
   public void onServiceDisconnected(ComponentName className) {
      radio.serviceBound = false;
   }
};
