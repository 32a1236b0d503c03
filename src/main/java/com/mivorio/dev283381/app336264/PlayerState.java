package com.mivorio.dev283381.app336264;

/**
 * States of the wrapped MediaPlayer; RELEASING and RELEASED are set only by
 * MediaPlayerWrapper.release().
 */
public enum PlayerState {
    /**
     * Constant indicating the "idle" state.
     */
    IDLE,

    /**
     * Constant indicating the "error" state.
     */
    ERROR,

    /**
     * Constant indicating the "initialized" state.
     */
    INITIALIZED,

    /**
     * Constant indicating the "preparing" state.
     */
    PREPARING,

    /**
     * Constant indicating that the "prepared" state.
     */
    PREPARED,

    /**
     * Constant indicating the "started" state.
     */
    STARTED,

    /**
     * Constant indicating the "stopped" state.
     */
    STOPPED,

    /**
     * Constant indicating the "completed" state.
     */
    PLAYBACK_COMPLETED,

    /**
     * Constant indicating the "paused" state.
     */
    PAUSED,

    /**
     * Constant indicating the "releasing" state.
     */
    RELEASING,

    /**
     * Constant indicating the "released" state.
     */
    RELEASED
}
