/*
 * Builds three lookup tables, one per enum, that turn a constant's ordinal into a small case
 * number. The numbers count from 1 in the order the constants are listed here. Each table is sized
 * to the enum's full value count, so an ordinal with no entry reads as 0. All three tables are
 * filled once, while the class is initialized.
 */
package com.mivorio.dev283381.app336264;

final class EnumSwitchMaps
{

    static final int $SwitchMap$com$mivorio$dev283381$app336264$ErrorType[];
    static final int $SwitchMap$com$mivorio$dev283381$app336264$PlaybackState[];
    static final int $SwitchMap$com$mivorio$dev283381$app336264$RepeatMode[];

    static 
    {
        $SwitchMap$com$mivorio$dev283381$app336264$ErrorType = new int[ErrorType.values().length];
        try
        {
            // Each assignment sits in its own try. If the running enum class lacks that constant,
            // NoSuchFieldError skips only that entry, its slot keeps 0, and the remaining entries
            // are still filled.
            $SwitchMap$com$mivorio$dev283381$app336264$ErrorType[ErrorType.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$mivorio$dev283381$app336264$ErrorType[ErrorType.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror1) { }
        try
        {
            $SwitchMap$com$mivorio$dev283381$app336264$ErrorType[ErrorType.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror2) { }
        // The number comes from this listing order, not from the ordinal. Example: if Paused had
        // ordinal 0, slot 0 would hold 4.
        $SwitchMap$com$mivorio$dev283381$app336264$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev283381$app336264$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror3) { }
        try
        {
            $SwitchMap$com$mivorio$dev283381$app336264$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror4) { }
        try
        {
            $SwitchMap$com$mivorio$dev283381$app336264$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror5) { }
        try
        {
            $SwitchMap$com$mivorio$dev283381$app336264$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError nosuchfielderror6) { }
        $SwitchMap$com$mivorio$dev283381$app336264$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev283381$app336264$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror7) { }
        try
        {
            $SwitchMap$com$mivorio$dev283381$app336264$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror8) { }
        try
        {
            $SwitchMap$com$mivorio$dev283381$app336264$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror9) { }
    }
}
