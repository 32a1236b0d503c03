/*
 * Declares the same constants in the same order as PlaylistStatus, so names and ordinals match; a
 * change here needs the same change there.
 */
package com.mivorio.dev283381.app336264;

/**
 * The status of Radio56210_PlaylistManager, stored and broadcast by name like {@link PlaylistStatus}, with the same
 * constants, so receivers can read its broadcasts with PlaylistStatus.valueOf().
 */
public enum PlaylistManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
