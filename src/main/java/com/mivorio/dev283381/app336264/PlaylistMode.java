package com.mivorio.dev283381.app336264;

/** Play order. Stored by name() in the screens' preferences, so the names must not change. */
public enum PlaylistMode { SEQUENTIAL, SHUFFLE }
