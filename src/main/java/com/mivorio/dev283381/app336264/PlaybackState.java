/*
 * Four playback phases; Playlist uses Stopped as its default and its null fallback.
 */
package com.mivorio.dev283381.app336264;

public enum PlaybackState { Stopped, Preparing, Playing, Paused }
