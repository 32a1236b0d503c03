/*
 * Wraps one android MediaPlayer and mirrors its lifecycle in state, checking most calls against
 * PlayerCommand.isAllowedIn and throwing IllegalStateException before reaching the player when the
 * call is not allowed. Three forwarders are registered on each player so that the prepared,
 * completion and error events update state before they reach client listeners. For http, https and
 * rtsp paths it estimates the playback position from wall-clock time while the player reports 0.
 * recreatePlayer swaps in a fresh player and clears the source, while release ends the player and
 * leaves it null.
 */
package com.mivorio.dev283381.app336264;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;

import java.io.IOException;

/**
 * A MediaPlayer wrapper that tracks the current state of the underlying
 * MediaPlayer. This wrapper throws IllegalStateExceptions where appropriate.
 */
public final class MediaPlayerWrapper {

    /**
     * The current underlying player; release sets it to null and recreatePlayer replaces it.
     */
    MediaPlayer player;

    /**
     * The forwarders are what the player sees; the client's listeners are kept in separate fields
     * and called from the forwarders once state has been updated.
     */
    private OnPreparedListener preparedHandler = new PreparedForwarder(this);

    OnPreparedListener preparedListener;

    private OnCompletionListener completionHandler = new CompletionForwarder(this);

    OnCompletionListener completionListener;

    private OnErrorListener errorHandler = new ErrorForwarder(this);

    OnErrorListener errorListener;

    private OnBufferingUpdateListener bufferingUpdateListener;

    OnInfoListener infoListener;

    OnSeekCompleteListener seekCompleteListener;

    private OnVideoSizeChangedListener videoSizeListener;

    /**
     * The state of the underlying MediaPlayer.
     */
    volatile PlayerState state = PlayerState.IDLE;

    /**
     * Most recent action attempted.
     */
    volatile PlayerCommand lastAction = PlayerCommand.NONE;

    /**
     * Type and path of the last successful setDataSource; isNetworkSource reads both.
     */
    DataSourceType dataSourceType = DataSourceType.NONE;

    String dataSourcePath = "";

    /**
     * For during-play position reporting during network playback.
     */
    boolean positionTracking;
    /**
     * Wall-clock time at which the estimate resumed counting, or 0 while it is not counting.
     */
    long playStartMillis;
    /**
     * Position in milliseconds accumulated up to the last seek or pause, used as the base of the
     * estimate.
     */
    private long positionOffsetMillis;

    PlayerHolder holder;

    private PlayerCallback eventCallback;
    
    private StateCallback stateCallback;

    /**
     * Only the three forwarders are registered here; the optional listeners are attached only in
     * recreatePlayer.
     */
    MediaPlayerWrapper() {
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedHandler);
        player.setOnCompletionListener(completionHandler);
        player.setOnErrorListener(errorHandler);
    }

    private boolean isPreparing() {
        return state == PlayerState.PREPARING;
    }

    /**
     * Release the currently playing MediaPlayer, and create a fresh instance.
     */
    public final void recreatePlayer() {
        // if the player is currently preparing, release it in the background
        if (isPreparing()) {
            new Thread(new PlayerReleaser(player)).start();
        }
        else {
            if (player != null) {
                player.release();
            }
        }
        // The new player starts in IDLE with no source, so setDataSource is allowed again and
        // isNetworkSource reports false until a source is set.
        player = new MediaPlayer();
        setState(PlayerState.IDLE);
        lastAction = PlayerCommand.NONE;
        if (eventCallback != null) {
            PlayerCallback callback = eventCallback;
            PlayerCommand command = PlayerCommand.NONE;
        }
        dataSourceType = DataSourceType.NONE;
        dataSourcePath = "";
        //re-register listeners!
        player.setOnPreparedListener(preparedHandler);
        player.setOnCompletionListener(completionHandler);
        player.setOnErrorListener(errorHandler);
        // A new MediaPlayer has no listeners, so each optional listener that is set has to be
        // attached again or its events would stop after recreation.
        if (bufferingUpdateListener != null) {
            player.setOnBufferingUpdateListener(bufferingUpdateListener);
        }
        if (infoListener != null) {
            player.setOnInfoListener(infoListener);
        }
        if (seekCompleteListener != null) {
            player.setOnSeekCompleteListener(seekCompleteListener);
        }
        if (videoSizeListener != null) {
            player.setOnVideoSizeChangedListener(videoSizeListener);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        // The action is recorded before the check, so lastAction also reflects calls that are then
        // rejected; the other guarded methods follow the same order.
        recordAction(PlayerCommand.SET_VOLUME);
        if (!canPerform(PlayerCommand.SET_VOLUME)) {
            throw new IllegalStateException();
        }
        player.setVolume(leftVolume, rightVolume);
    }

    public void seekTo(int timeMillis) {
        recordAction(PlayerCommand.SEEK_TO);
        if (!canPerform(PlayerCommand.SEEK_TO)) {
            throw new IllegalStateException();
        }
        player.seekTo(timeMillis);
        // With tracking on, the seek target becomes the new base and the clock restarts only if
        // STARTED; for example, a seek to 30000 while started, read 2000 ms later while the player
        // reports 0, gives 32000.
        if (positionTracking) {
            positionOffsetMillis = timeMillis;
            playStartMillis = (state == PlayerState.STARTED ? System.currentTimeMillis() : 0);
        }
    }

    /**
     * Records the action as the most recent one if the action is recordable.
     */
    final void recordAction(PlayerCommand action) {
        // Only recordable commands overwrite lastAction.
        if (action.isRecordable()) {
            this.lastAction = action;
        }
        if (eventCallback != null) {
            PlayerCallback callback = eventCallback;
        }
    }

    /**
     * Sets the state for the player if the state has changed.
     */
    final void setState(PlayerState state) {
        // Setting the current state again does nothing.
        if (state != this.state) {
            if (stateCallback != null) {
                StateCallback callback = stateCallback;
            }
            this.state = state;
        }
    }

    public void setDataSource(String path) throws IOException {
        recordAction(PlayerCommand.SET_DATA_SOURCE);
        // A source may be set only in IDLE; any other state throws before the player is touched.
        if (state != PlayerState.IDLE) {
            throw new IllegalStateException();
        }
        try {
            player.setDataSource(path);
            dataSourceType = DataSourceType.PATH_OR_URL;
            dataSourcePath = path;
            setState(PlayerState.INITIALIZED);
            // This must run after setState(INITIALIZED), because isNetworkSource requires
            // isActive, which is false in IDLE and so would always give false here.
            positionTracking = isNetworkSource();
        } catch (IllegalArgumentException ex) {
            // Each failure moves the wrapper to ERROR and rethrows the same exception, leaving the
            // source fields unchanged.
            setState(PlayerState.ERROR);
            throw ex;
        } catch (IllegalStateException ex) {
            setState(PlayerState.ERROR);
            throw ex;
        } catch (IOException e) {
            setState(PlayerState.ERROR);
            throw e;
        }
    }

    public void setLooping(boolean looping) {
        recordAction(PlayerCommand.SET_LOOPING);
        if (!canPerform(PlayerCommand.SET_LOOPING)) {
            throw new IllegalStateException();
        }
        player.setLooping(looping);
    }

    public boolean isActive() {
        // isPlaying records IS_PLAYING through recordAction, so this check can change lastAction.
        return isPlaying() || isPaused() || state == PlayerState.INITIALIZED || state == PlayerState.PREPARING || state == PlayerState.PREPARED
        || state == PlayerState.PLAYBACK_COMPLETED;
    }

    /**
     * Determines if the underlying MediaPlayer would allow the specified
     * action in the current state.
     */
    public boolean canPerform(PlayerCommand action) {
        return action.isAllowedIn(state);
    }

    public boolean isNetworkSource() {
        return isActive() && dataSourceType == DataSourceType.PATH_OR_URL && dataSourcePath != null
        && ((dataSourcePath.length() > 4 && "http:".equalsIgnoreCase(dataSourcePath.substring(0, 5)))
        || (dataSourcePath.length() > 5 && "https:".equalsIgnoreCase(dataSourcePath.substring(0, 6)))
        || (dataSourcePath.length() > 4 && "rtsp:".equalsIgnoreCase(dataSourcePath.substring(0, 5))));
    }

    public boolean isPlaying() {
        recordAction(PlayerCommand.IS_PLAYING);
        // The check short-circuits, so a state that does not allow the call returns false instead
        // of throwing.
        return canPerform(PlayerCommand.IS_PLAYING) && player.isPlaying();
    }

    public boolean isPaused() {
        // there is no isPaused() for Android MediaPlayer, so the tracked state is used
        return state == PlayerState.PAUSED;
    }

    public void pause() {
        recordAction(PlayerCommand.PAUSE);
        if (!canPerform(PlayerCommand.PAUSE)) {
            throw new IllegalStateException();
        }
        player.pause();
        // Elapsed play time is folded into the base and the clock is stopped; for example, base
        // 10000 and a pause 5000 ms after the start give a base of 15000.
        if (positionTracking && playStartMillis > 0) {
            positionOffsetMillis += (System.currentTimeMillis() - playStartMillis);
            playStartMillis = 0;
        }
        setState(PlayerState.PAUSED);
    }

    public void reset() {
        recordAction(PlayerCommand.RESET);
        // There is no canPerform check here; the player is always reset and state goes to IDLE,
        // and the tracking counters are cleared but the flag is kept.
        player.reset();
        if (positionTracking) {
            playStartMillis = positionOffsetMillis = 0;
        }
        setState(PlayerState.IDLE);
    }

    public synchronized void release() {
        // remember whether the release was attempted while the player was preparing
        boolean wasPreparing = isPreparing();
        recordAction(PlayerCommand.RELEASE);
        // State passes through RELEASING to RELEASED around the release call, and player is then
        // set to null, so the null check in recreatePlayer skips a second release.
        setState(PlayerState.RELEASING);
        if (wasPreparing) {
            // if the player is currently preparing, release it in the background
            new Thread(new PlayerReleaser(player)).start();
        }
        else {
            player.release();
        }
        setState(PlayerState.RELEASED);
        player = null;
    }

    public int getCurrentPosition() {
        recordAction(PlayerCommand.GET_CURRENT_POSITION);
        if (canPerform(PlayerCommand.GET_CURRENT_POSITION)) {
            // A player reading of 0 is replaced by the estimate of base plus time since the start;
            // the first nonzero reading shows the player reports the position itself, so tracking
            // is switched off for this source.
            if (positionTracking) {
                int result = player.getCurrentPosition();
                if (result == 0) {
                    if (positionOffsetMillis > 0 || playStartMillis > 0) {
                        // For example, base 15000 with a start 4000 ms ago gives 19000; the sum is
                        // cast to int.
                        result = (int) (positionOffsetMillis + (playStartMillis > 0 ? (System.currentTimeMillis() - playStartMillis) : 0));
                    }
                }
                else {
                    positionOffsetMillis = playStartMillis = 0;
                    positionTracking = false;
                }
                return result;
            }
            else {
                return player.getCurrentPosition();
            }
        }
        else {
            // A state that does not allow the call reports 0 instead of throwing.
            return 0;
        }
    }
}
