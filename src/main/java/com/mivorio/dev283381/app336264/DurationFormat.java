/*
 * Formats a duration given in milliseconds as minutes and seconds, or as hours, minutes and
 * seconds; it also holds size units paired by index with their labels, largest first.
 */
package com.mivorio.dev283381.app336264;

public final class DurationFormat {
    static final long[] UNIT_SIZES = { 1099511627776L, 1073741824L, 1048576L, 1024L, 1L };
    static final String[] UNIT_LABELS = { "TB", "GB", "MB", "KB", "bytes" };

    public static String formatMillis(int millis) {
        // Milliseconds are truncated to whole seconds, so 999 gives "0:00", 59999 gives "0:59" and
        // 3723000 gives "1:02:03"; zero and negative inputs both fall through to "0:00".
        int secs = millis / 1000;
        if (secs >= 3600) {
            return String.format("%d:%02d:%02d", secs / 3600, (secs % 3600) / 60, secs % 60);
        }
        else if (secs > 0) {
            return String.format("%d:%02d", secs / 60, secs % 60);
        }
        else {
            return "0:00";
        }
    }
}
