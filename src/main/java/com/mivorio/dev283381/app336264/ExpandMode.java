package com.mivorio.dev283381.app336264;

/** How a playlist's playlist-file entries are expanded: AUTOMATIC means by the playlist manager's build. */
public enum ExpandMode { AUTOMATIC }
