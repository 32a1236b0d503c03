/*
 * Logs screen lifecycle events and keeps a static count of started screens. A session begins when
 * onStart takes the count from 0 to 1 and ends when stopSession brings it back to 0. The count is
 * right only if each onStart is matched by exactly one stopSession.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the session tracking service, which can't be had here: it sends nothing anywhere.
 * It only follows the screens' lifecycle so that a session runs from the first screen started to
 * the last one stopped, and logs that.
 */
public final class SessionTracker {

    private static final String TAG = "SessionTracker";

    /** Screens started and not yet stopped. */
    private static int startedScreens;

    private SessionTracker() {
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "create " + activity.getLocalClassName());
    }

    public static void onStart(Activity activity) {
        // The post-increment compares the old count, so only the first started screen (0 to 1)
        // logs the session start.
        if (startedScreens++ == 0) {
            Log.d(TAG, "session begins with " + activity.getLocalClassName());
        }
    }

    public static void restartSession() {
        Log.d(TAG, "restart");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "resume " + activity.getLocalClassName());
    }

    public static void pauseSession() {
        Log.d(TAG, "pausing");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "pause " + activity.getLocalClassName());
    }

    public static void stopSession() {
        // The guard keeps an extra stopSession from driving the count below 0; only the drop from
        // 1 to 0 logs the end.
        if (startedScreens > 0 && --startedScreens == 0) {
            Log.d(TAG, "session ends");
        }
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "destroy " + activity.getLocalClassName());
    }

    public static void onBackPressed(Activity activity) {
        Log.d(TAG, "back pressed in " + activity.getLocalClassName());
    }
}
