/*
 * Maps each MediaPlayer call to a recordable flag and to the set of PlayerState values in which it
 * may be issued. isAllowedIn answers the state check with a single set lookup, and isRecordable
 * exposes the flag. The sets are fixed when the class loads and are never changed by this code.
 */
package com.mivorio.dev283381.app336264;

import java.util.EnumSet;

/**
 * The MediaPlayer calls that MediaPlayerWrapper makes. Each command carries the player states in
 * which android.media.MediaPlayer accepts it (the valid-states table of its documentation).
 */
public enum PlayerCommand {
    /**
     * The set is empty, so NONE is refused in every state.
     */
    NONE(true, EnumSet.noneOf(PlayerState.class)),
    SET_DATA_SOURCE(true, EnumSet.of(PlayerState.IDLE)),
    SET_VOLUME(true, EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.STOPPED, PlayerState.PREPARED,
            PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETED)),
    SET_LOOPING(true, EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.STOPPED, PlayerState.PREPARED,
            PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETED)),
    /**
     * SEEK_TO is refused in IDLE, INITIALIZED, STOPPED and ERROR.
     */
    SEEK_TO(true, EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETED)),
    // Queries do not change the player, so they are not recorded as the last action.
    IS_PLAYING(false, EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED, PlayerState.STARTED,
            PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.PLAYBACK_COMPLETED)),
    PAUSE(true, EnumSet.of(PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETED)),
    /**
     * Apart from RELEASE, RESET is the only command here that ERROR allows.
     */
    RESET(true, EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED, PlayerState.STARTED,
            PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.PLAYBACK_COMPLETED, PlayerState.ERROR)),
    /**
     * allOf takes in every PlayerState, including any constant added later.
     */
    RELEASE(true, EnumSet.allOf(PlayerState.class)),
    GET_CURRENT_POSITION(false, EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED,
            PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.PLAYBACK_COMPLETED));

    private final boolean recordable;
    private final EnumSet<PlayerState> validStates;

    PlayerCommand(boolean recordable, EnumSet<PlayerState> validStates) {
        this.recordable = recordable;
        this.validStates = validStates;
    }

    boolean isRecordable() {
        return recordable;
    }

    boolean isAllowedIn(PlayerState state) {
        // EnumSet.contains returns false for null, so a null state is refused.
        return validStates.contains(state);
    }
}
