/*
 * Playback service that is both bound and started. Screens hand it a shared Playlist through the
 * ServiceBinder, and start intents drive play, pause, stop, next and previous. One
 * MediaPlayerWrapper is reused across tracks. A track moves through prepare, onPrepared and
 * startPlayback, and on completion the playlist advances by its own modes. Every state change,
 * track change, position tick and error is sent as a broadcast, so screens can follow without
 * holding a reference. The position loop runs on the main looper.
 */
package com.mivorio.dev283381.app336264;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands over through the binder. Commands arrive as
 * intents (play, pause, stop, next, previous); the state, the now-playing text, the position, track
 * changes and errors go out as broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String PREFIX = "com.mivorio.dev283381.app336264";
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    /**
     * Gap between position broadcasts while playing.
     */
    static final long POSITION_INTERVAL_MILLIS = 1000;
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "playback";

    /**
     * Gates every command: play, pause, getPosition and isActive all check it before touching the
     * player.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Null until the first prepare and again after stop. Between tracks it is kept, and only its
     * inner player is recreated.
     */
    MediaPlayerWrapper player;
    /**
     * Records whether focus is held, so requestAudioFocus asks only once. AudioFocusHelper sets it
     * back to Unfocused on a loss, and stop does so too.
     */
    FocusState focusState = FocusState.Unfocused;
    AudioFocusHelper audioFocus;

    private Playlist playlist;
    /**
     * Set through setAutoPlay and read only by refreshPlaylist.
     */
    private boolean autoPlay;
    /**
     * Filled in just before onPlayerError, so the error broadcast carries the matching text.
     */
    private String errorMessage;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run broadcasts the position and schedules itself again one second later. Every path
     * that leaves Playing removes it, and startPlayback removes it before posting, so two loops
     * never run at once.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposted while playing, so a pause or stop ends the loop.
            if (state == PlaybackState.Playing) {
                int position = getPosition();
                setCurrentTime(DurationFormat.formatMillis(position), position);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    // SERVICE LIFECYCLE METHODS

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, holding this service so the screen can call it directly.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A missing or unknown action is ignored.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // Pause from an intent toggles, so sending the same action again resumes a paused
                // track.
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, so playback
        // is not restored on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player, gives up focus and removes the notification before the service goes
        // away.
        stop();
        super.onDestroy();
    }

    // PLAYER LIFECYCLE METHODS

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only runs once the asynchronous prepare has finished; this is where Preparing turns into
        // Playing.
        showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlayerComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // MediaPlayer's what and extra codes are added in parentheses after the message.
        errorMessage = getString(R.string.audio_error, getNowPlayingText()) + " (" + what + ", " + extra + ")";
        onPlayerError();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    /** A track starts preparing: its title becomes the now-playing text. */
    protected void onPlayerPrepare() {
        // Sent right after prepare starts, before onPrepared, so screens show the new title while
        // the track is still preparing.
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(text);
        setNotificationTitle(getNowPlayingText());
    }

    /** The player failed: playback stops, then the error is broadcast, so the screens' status line keeps it. */
    protected void onPlayerError() {
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(error);
    }

    /** The player was reset: the position goes back to zero. */
    protected void onPlayerReset() {
        // Ends the tick loop and broadcasts position 0, so screens reset their progress display.
        handler.removeCallbacks(positionUpdater);
        setCurrentTime(DurationFormat.formatMillis(0), 0);
    }

    /** The track ended: the playlist's repeat and shuffle modes decide what plays next. */
    protected void onPlayerComplete() {
        // If the playlist has no valid current index after advancing, playCurrentOrStop stops
        // playback.
        playlist.moveToNext(AdvanceReason.AUTOMATIC);
        playCurrentOrStop();
    }

    protected void setNotificationTitle(String title) {
        showNotification(title);
    }

    /** Reports the position: the formatted time and the milliseconds played. */
    protected void setCurrentTime(String millisecs, long already) {
        // Only the millisecond value goes into the broadcast. The cast to int overflows only after
        // about 24.8 days of position.
        Intent position = new Intent(BROADCAST_POSITION_CHANGED);
        position.putExtra(EXTRA_SEEK_POSITION, (int) already);
        sendBroadcast(position);
    }

    // GENERAL METHODS

    /** Plays the TRACK_INDEX of the playlist (default: its current index; with none (-1), the first); a prepared track resumes. */
    void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX, the current index is used; for example, a playlist sitting at index
        // 2 plays index 2.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            // No current track (-1): play starts with the playlist's first track in its order.
            playlist.setCurrentIndex(-1);
            playlist.moveToNext(AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
            // An empty playlist still has -1 after advancing, and play returns without touching
            // the player.
            if (index == -1) {
                return;
            }
        }
        // If the same URI is already loaded and not stopped, a paused or playing track resumes in
        // place rather than preparing again. While it is still Preparing, the request is dropped,
        // because onPrepared will start it.
        if (player != null && state != PlaybackState.Stopped && playlist.getItem(index).getUri().equals(player.dataSourcePath)) {
            if (state != PlaybackState.Preparing) {
                playlist.setCurrentIndex(index);
                startPlayback();
            }
            return;
        }
        playTrack(index);
    }

    /** Pauses; with toggle, a paused player resumes instead. */
    void pause(boolean toggle) {
        // Only Playing can be paused. In Preparing or Stopped, both pause(false) and pause(true)
        // do nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
        } else if (toggle && state == PlaybackState.Paused) {
            startPlayback();
        }
    }

    /** Next track, as the playlist's repeat and shuffle modes give it. */
    void skip() {
        if (playlist != null) {
            playlist.moveToNext(AdvanceReason.MANUAL);
            playCurrentOrStop();
        }
    }

    /** Previous track, as the playlist's repeat mode gives it. */
    void rewind() {
        if (playlist != null) {
            playlist.moveToPrevious();
            playCurrentOrStop();
        }
    }

    void stop() {
        // Order: end the ticks, release the player (broadcasting position 0), give up focus,
        // remove the notification, then broadcast Stopped. Calling it when already stopped repeats
        // only the last three steps.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            // Clearing the field makes the next prepare build a fresh wrapper.
            player = null;
            onPlayerReset();
        }
        if (audioFocus != null) {
            audioFocus.abandon();
        }
        focusState = FocusState.Unfocused;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
        setState(PlaybackState.Stopped);
    }

    /** Plays the URI given as the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        // The playlist's current index is not changed, and a missing data URI does nothing.
        if (intent.getDataString() != null) {
            prepare(intent.getDataString());
        }
    }

    /** Plays the playlist's current track; with none left (-1), playback stops. */
    private void playCurrentOrStop() {
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void playTrack(int index) {
        // The index is set before prepare, so TRACK_CHANGED and the now-playing text refer to the
        // new track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        prepare(item.getUri());
    }

    private void prepare(String uri) {
        handler.removeCallbacks(positionUpdater);
        // The first use builds a wrapper and wires this service as its listener. Later tracks
        // recreate the wrapper's inner player and report a reset to position 0.
        if (player == null) {
            player = new MediaPlayerWrapper();
            player.preparedListener = this;
            player.completionListener = this;
            player.errorListener = this;
        } else {
            player.recreatePlayer();
            onPlayerReset();
        }
        try {
            player.setDataSource(uri);
            // Asynchronous: onPrepared starts playback later. The Preparing state is set only
            // after this call returns without throwing.
            player.player.prepareAsync();
            player.setState(PlayerState.PREPARING);
        } catch (IOException | RuntimeException ex) {
            errorMessage = getString(R.string.audio_error, uri);
            onPlayerError();
            return;
        }
        setState(PlaybackState.Preparing);
        onPlayerPrepare();
    }

    /** Starts or resumes the prepared player and reports the position every second while playing. */
    void startPlayback() {
        // Focus is requested but not required; playback starts even when it is denied.
        requestAudioFocus();
        player.player.start();
        player.setState(PlayerState.STARTED);
        // playStartMillis is stamped at each start or resume, and only when the wrapper tracks
        // position itself.
        if (player.positionTracking) {
            player.playStartMillis = System.currentTimeMillis();
        }
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionUpdater);
        // The first tick is posted at once, so the position is broadcast immediately and then
        // every second.
        handler.post(positionUpdater);
    }

    void requestAudioFocus() {
        if (focusState != FocusState.Focused && audioFocus != null) {
            // 3 is AudioManager.STREAM_MUSIC, the stream the player uses for playback.
            if (audioFocus.request(3)) {
                focusState = FocusState.Focused;
            }
        }
    }

    /** Sets the state and broadcasts it by name. */
    void setState(PlaybackState newState) {
        state = newState;
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        sendBroadcast(changed);
    }

    /** Shows the ongoing playback notification with the given text. */
    void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        // API 26 and later require a channel. Creating it again with the same id is allowed and
        // does not undo the user's changes to it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_playing), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // The same id is used every time, so each call replaces the single ongoing notification
        // that stop cancels.
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build());
    }

    // GETTERS & SETTERS

    int getSourceType() {
        return 0;
    }

    /** The screens bind with player type 3; the type goes out with every state change. */
    int getPlayerType() {
        return 3;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The current track's title, or its URI when it has none; "" with no current track. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        String title = item.getTitle();
        return title != null && title.length() > 0 ? title : item.getUri();
    }

    /** Playback position in ms, or -1 when there is none. */
    public int getPosition() {
        // The tick loop reads this only while Playing, so it never broadcasts -1.
        return player != null && state != PlaybackState.Stopped ? player.getCurrentPosition() : -1;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing from the network rather than from a file. */
    public boolean isStreaming() {
        // Needs Playing state as well as a network source, so a paused stream reports false.
        return isPlaying() && player != null && player.isNetworkSource();
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the screen's own object, so the screen and the service share one playlist. */
    public void setPlaylist(Playlist playlist) {
        // No copy is made, so later changes by either side, such as the current index, are seen by
        // both.
        this.playlist = playlist;
    }

    /** After a hand-over: with autoplay on, a stopped service starts the playlist's current track. */
    public void refreshPlaylist() {
        // Playback starts only when autoplay is on, the service is Stopped and there is a current
        // item; otherwise the hand-over starts nothing.
        if (autoPlay && state == PlaybackState.Stopped && getCurrentItem() != null) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public PlaylistMode getPlaylistMode() {
        // SEQUENTIAL is reported until a playlist is set.
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public void setPlaybackOrder(PlaylistMode mode) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    /** Whether a playlist handed over while stopped starts playing its current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
