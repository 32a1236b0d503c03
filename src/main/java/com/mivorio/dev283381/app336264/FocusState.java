package com.mivorio.dev283381.app336264;

/**
 * Whether the audio service holds the audio focus.
 */
public enum FocusState { Unfocused, Focused }
