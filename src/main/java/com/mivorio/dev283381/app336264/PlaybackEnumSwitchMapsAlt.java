/*
 * Holds three int tables indexed by enum ordinal that give each listed PlaylistError,
 * PlaybackState and RepeatMode constant a case number from 1 upward; an ordinal that is not listed
 * reads 0.
 */
package com.mivorio.dev283381.app336264;

/**
 * Helper class for the switch statement to indirect
 * the enum values.
 */
/* package */
final class PlaybackEnumSwitchMapsAlt {

    /** A table for switch(PlaylistError.ordinal()) */
    static final int s_error[] = new int[PlaylistError.values().length];

    /** A table for switch(PlaybackState.ordinal()) */
    static final int s_state[];

    /** A table for switch(RepeatMode.ordinal()) */
    static final int s_mode[];

    static {
        // A NoSuchFieldError from a constant absent at run time is swallowed, which leaves that
        // slot at 0 and lets the rest of the static block run.
        try { s_error[PlaylistError.ERROR_SAVING.ordinal()] = 1;    } catch(NoSuchFieldError e) {}
        try { s_error[PlaylistError.ERROR_LOADING.ordinal()] = 2;   } catch(NoSuchFieldError e) {}
        try { s_error[PlaylistError.ERROR_EXPANDING.ordinal()] = 3; } catch(NoSuchFieldError e) {}

        s_state = new int[PlaybackState.values().length];
        try { s_state[PlaybackState.Preparing.ordinal()] = 1;   } catch(NoSuchFieldError e) {}
        try { s_state[PlaybackState.Stopped.ordinal()] = 2;     } catch(NoSuchFieldError e) {}
        try { s_state[PlaybackState.Playing.ordinal()] = 3;     } catch(NoSuchFieldError e) {}
        try { s_state[PlaybackState.Paused.ordinal()] = 4;      } catch(NoSuchFieldError e) {}

        // For example, ONE_TRACK maps to 2 whatever its ordinal is, so reordering the enum does
        // not change the case number.
        s_mode = new int[RepeatMode.values().length];
        try { s_mode[RepeatMode.OFF.ordinal()] = 1;        } catch(NoSuchFieldError e) {}
        try { s_mode[RepeatMode.ONE_TRACK.ordinal()] = 2;  } catch(NoSuchFieldError e) {}
        try { s_mode[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch(NoSuchFieldError e) {}
    }
}
