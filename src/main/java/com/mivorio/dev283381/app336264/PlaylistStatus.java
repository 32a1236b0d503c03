/*
 * Groups the statuses by load, expand and save, each with running, result and error forms; only
 * save has no cancelled form.
 */
package com.mivorio.dev283381.app336264;

/**
 * What a playlist manager last did. Stored by name() in the manager's preferences and sent by name in its
 * broadcasts, so the constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
