/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist
 * replaces the activity's playlist, gets repeat set to OFF and the current shuffle mode, is passed
 * to the audio service and shown in the list. A failed load starts an expansion, and the expansion
 * result or an expansion error hides the refresh progress. The audio service switches to the new
 * playlist directly only when it had none or already played a matching one, and that test runs
 * before the activity's playlist is replaced.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56198$PlaylistManagerReceiver extends BroadcastReceiver {
   /**
    * Owning activity; set once in the constructor.
    */
   final Radio56198 activity;

   public Radio56198$PlaylistManagerReceiver(Radio56198 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      boolean updateService = false;
      String action = intent.getAction();
      if("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Must be decided before the field is replaced below, because matches would otherwise
         // compare against the new playlist.
         if(this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null
               || this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
            updateService = true;
         }

         // Repeat is reset to OFF on every load whatever REPEAT_MODE holds; the shuffle mode is
         // read before the replacement, so it comes from the previous playlist or the service.
         RepeatMode repeatMode = RepeatMode.OFF;
         PlaylistMode playlistMode = this.activity.getPlaylistMode();
         Playlist loaded = (Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
         if(loaded != null) {
            this.activity.playlist = loaded;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlaylistMode(playlistMode);
            // syncServicePlaylist may already install the playlist in the service; the
            // updateService block below sets it again and refreshes.
            this.activity.syncServicePlaylist(this.activity.playlist);
            this.activity.setupList(this.activity.getListView());
            // Only the load path saves from here; the expand path below does not call
            // savePlaylist.
            this.activity.savePlaylist();
            if(updateService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refreshPlaylist();
            }

            this.activity.refreshPlaybackUi();
            // refreshPlaybackUi does not start blinking, so a paused track restarts its time blink
            // here.
            if(this.activity.audioService != null && this.activity.isPlayingPlaylist()
                  && this.activity.audioService.getState() == PlaybackState.Paused) {
               this.activity.startTimeBlink();
            }
         }
      } else if("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // A playlist that could not be loaded is rebuilt by expansion, whose result comes back as
         // PLAYLIST_EXPANDED.
         this.activity.expandPlaylist();
      } else if("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         if(this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null
               || this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
            updateService = true;
         }

         RepeatMode repeatMode = RepeatMode.OFF;
         PlaylistMode playlistMode = this.activity.getPlaylistMode();
         Playlist expanded = (Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
         if(expanded != null) {
            this.activity.playlist = expanded;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlaylistMode(playlistMode);
            this.activity.syncServicePlaylist(this.activity.playlist);
            this.activity.setupList(this.activity.getListView());
            if(updateService) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refreshPlaylist();
            }
         }

         // Progress is hidden even when the extra holds no playlist, so the spinner does not stay
         // after an empty result.
         this.activity.hideProgress();
      } else if(!"com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.ERROR".equals(action)) {
         String statusName = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
         if(statusName != null) {
            // valueOf throws for an unknown status name; only ERROR_EXPANDING has an effect,
            // hiding the progress started by expandPlaylist.
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch(status) {
            case ERROR_EXPANDING:
               this.activity.hideProgress();
               break;
            default:
               break;
            }
         }
      }

   }
}
