/*
 * Holds lookup tables that map each constant of ErrorType, PlaybackState and RepeatMode, by
 * ordinal, to a case number starting at 1. This lets a switch over those enums branch on a fixed
 * int.
 */
package com.mivorio.dev283381.app336264;

final class SwitchMaps {

    /**
     * Each array has one slot per enum constant. Slots never assigned keep the int default 0,
     * which matches no case number.
     */
    static final int errorTypeSwitch[] = new int[com.mivorio.dev283381.app336264.ErrorType.values().length];
    static final int playbackStateSwitch[];
    static final int repeatModeSwitch[];

    static {
        // Each assignment sits in its own try block, so a constant missing from the enum at run
        // time throws NoSuchFieldError. That leaves only its slot at 0 while the rest still fill.
        // For example, ERROR_LOADING's ordinal slot holds 2.
        try {
            errorTypeSwitch[com.mivorio.dev283381.app336264.ErrorType.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorTypeSwitch[com.mivorio.dev283381.app336264.ErrorType.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            errorTypeSwitch[com.mivorio.dev283381.app336264.ErrorType.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        playbackStateSwitch = new int[com.mivorio.dev283381.app336264.PlaybackState.values().length];
        try {
            playbackStateSwitch[com.mivorio.dev283381.app336264.PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            playbackStateSwitch[com.mivorio.dev283381.app336264.PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            playbackStateSwitch[com.mivorio.dev283381.app336264.PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            playbackStateSwitch[com.mivorio.dev283381.app336264.PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        repeatModeSwitch = new int[com.mivorio.dev283381.app336264.RepeatMode.values().length];
        try {
            repeatModeSwitch[com.mivorio.dev283381.app336264.RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            repeatModeSwitch[com.mivorio.dev283381.app336264.RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            repeatModeSwitch[com.mivorio.dev283381.app336264.RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
