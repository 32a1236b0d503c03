/*
 * Keeps no state: the private constructor blocks instances, and getPlayerType ignores its context.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;

/**
 * Player settings of the screens; every station here is played as a stream.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
