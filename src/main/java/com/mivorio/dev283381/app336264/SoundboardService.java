/*
 * An AudioService subclass for short soundboard sounds, driven by intent actions that map onto the
 * base play, pause, skip, stop and rewind methods. Most player callbacks are empty final
 * overrides, so this subclass adds no behaviour to them. Playback starts in onPrepared, and
 * playing a sound that is already playing restarts it from zero.
 */
package com.mivorio.dev283381.app336264;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService  extends    AudioService {

  // SERVICE LIFECYCLE METHODS

  @Override
  public IBinder onBind( Intent intent ) {
    // Each bind returns a new ServiceBinder that wraps this service.
    return new ServiceBinder( this );
  }

  @Override
  public int onStartCommand( final Intent intent, final int flags, final int startId ) {
    // A null intent or an unknown action is ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev283381.app336264.soundboard.action.PLAY".equals( action )) {
        play( intent );
      } else if ("com.mivorio.dev283381.app336264.soundboard.action.PAUSE".equals( action )) {
        pause( true );
      } else if ("com.mivorio.dev283381.app336264.soundboard.action.SKIP".equals( action )) {
        skip();
      } else if ("com.mivorio.dev283381.app336264.soundboard.action.STOP".equals( action )) {
        stop();
      } else if ("com.mivorio.dev283381.app336264.soundboard.action.REWIND".equals( action )) {
        rewind();
      } else if ("com.mivorio.dev283381.app336264.soundboard.action.URL".equals( action )) {
        playUrl( intent );
      }
    }
    // START_NOT_STICKY means the system does not restart this service after killing it, so sounds
    // do not resume on their own.
    return START_NOT_STICKY;
  }

  // PLAYER LIFECYCLE METHODS

  @Override
  public void onPrepared( MediaPlayer mp ) {
    // The state is set to Playing before the notification is shown and playback begins.
    super.setState( PlaybackState.Playing );
    showNotification( getNowPlayingText() + " (" + this.getString( R.string.audio_notification_playing ) + ")" );
    super.startPlayback();
  }

  @Override
  protected final void onPlayerPrepare() {
  }

  @Override
  protected final void onPlayerError() {
  }

  @Override
  protected final void onPlayerReset() {
  }

  @Override
  protected final void setNotificationTitle( String title ) {
  }

  @Override
  protected final void onPlayerComplete() {
  }

  @Override
  protected final void setCurrentTime( String millisecs, long already ) {
  }

  // GENERAL METHODS

  @Override
  final void play( Intent intent ) {
    // restart the sound from the beginning if it is already playing
    if (state == PlaybackState.Playing && player != null &&
        player.canPerform( PlayerCommand.SEEK_TO )) {
      player.seekTo( 0 );
    }
    super.play( intent );
  }

  @Override
  final void requestAudioFocus() {
    // Audio focus is requested only when it is not already held, and focusState changes only when
    // the request succeeds, so a failed request is tried again on the next call.
    if (focusState != FocusState.Focused && audioFocus != null) {
      if (audioFocus.request( 3 )) {
        focusState = FocusState.Focused;
      }
    }
  }

  // GETTERS & SETTERS

  @Override
  final int getSourceType() {
    return 1;
  }

  @Override
  final int getPlayerType() {
    return 2;
  }

  @Override
  public final String getPlayAction()   { return "com.mivorio.dev283381.app336264.soundboard.action.PLAY"; }
  @Override
  public final String getPauseAction()  { return "com.mivorio.dev283381.app336264.soundboard.action.PAUSE"; }
  @Override
  public final String getStopAction()   { return "com.mivorio.dev283381.app336264.soundboard.action.STOP"; }
  @Override
  public final String getNextAction()   { return "com.mivorio.dev283381.app336264.soundboard.action.SKIP"; }
  @Override
  public final String getPreviousAction() { return "com.mivorio.dev283381.app336264.soundboard.action.REWIND"; }
}
