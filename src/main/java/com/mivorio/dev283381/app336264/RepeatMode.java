package com.mivorio.dev283381.app336264;

/** Stored by name() in the screens' preferences, so the names must not change. */
public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
