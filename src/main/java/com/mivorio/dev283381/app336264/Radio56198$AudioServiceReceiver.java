/*
 * Turns playback broadcasts from the audio service into screen updates on the owning activity.
 * Every broadcast is dropped unless the activity's playlist matches the one the service holds, so
 * playback started from another playlist does not touch this screen. State changes set the title,
 * the play/pause buttons, the blinking time text and the seek bar, then redraw the list so row
 * states follow. Position, now-playing text and error broadcasts only touch the seek bar, the time
 * text and the title.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56198$AudioServiceReceiver extends BroadcastReceiver {
   /**
    * Owning activity whose fields and views this receiver reads and writes; set once in the
    * constructor.
    */
   final Radio56198 activity;

   public Radio56198$AudioServiceReceiver(Radio56198 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Gate for all actions: isPlayingPlaylist is true only when the service exists and its
      // playlist matches the activity's.
      if(this.activity.isPlayingPlaylist()) {
         if("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
            intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
            // valueOf throws IllegalArgumentException for an unknown state name, and
            // NullPointerException when the STATE extra is missing.
            switch(PlaybackState.valueOf(state)) {
            case Preparing:
               if(this.activity.audioService != null) {
                  this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
               }

               // A new track resets the display to zero so the previous track's time and seek
               // position do not linger while it prepares.
               this.activity.updatePlayPauseButtons(true);
               this.activity.stopTimeBlink();
               if(this.activity.seekBar != null) {
                  this.activity.seekBar.setProgress(0);
               }

               this.activity.setTimeText("0:00");
               break;
            case Stopped:
               this.activity.resetProgress();
               this.activity.updatePlayPauseButtons(false);
               this.activity.stopTimeBlink();
               // The title is blanked only when it is not already the no-track text, so a no-track
               // message survives a stop.
               if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  this.activity.setTrackTitle("");
               }
               break;
            case Playing:
               this.activity.refreshPlaybackUi();
               this.activity.updatePlayPauseButtons(true);
               this.activity.stopTimeBlink();
               break;
            case Paused:
               this.activity.updatePlayPauseButtons(false);
               // Paused is the only state that starts the blinking; Preparing, Stopped and Playing
               // all stop it.
               this.activity.startTimeBlink();
               break;
            default:
               break;
            }

            // Runs after every state, including ones with no case above, so list rows reflect the
            // new state; the cast assumes the list adapter extends BaseAdapter.
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
            if(this.activity.seekBar != null) {
               // The position is in milliseconds and is used both as the seek bar progress and for
               // the time text, e.g. 65000 becomes the formatted time for 65 seconds.
               int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(position);
               this.activity.setTimeText(DurationFormat.formatMillis(position));
            } else {
               // Without a seek bar only the time text follows the position.
               int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
               this.activity.setTimeText(DurationFormat.formatMillis(position));
            }
         } else if("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
            // A missing or empty text becomes the no-track string; a real text is blanked when the
            // service is stopped and the title is not already no-track, matching the Stopped
            // branch.
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped
                     && this.activity.statusText != null
                     && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = this.activity.getString(R.string.no_track);
            }

            this.activity.setTrackTitle(nowPlaying);
         } else if(!"com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
            // A missing message leaves the current title in place.
            if(errorMessage != null) {
               this.activity.setTrackTitle(errorMessage);
            }
         }
      }

   }
}
