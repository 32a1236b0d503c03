/*
 * Caches one ActivityRanker per history name in a static map for the life of the process, making
 * each ranker on first request.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one ActivityRanker per share history name.
 */
final class RankerSource {

    private static final Map<String, ActivityRanker> rankers = new HashMap<String, ActivityRanker>();

    private RankerSource() {
    }

    static ActivityRanker get(Context context, String historyName) {
        // Locking the map makes the check and the put atomic, so two threads cannot create two
        // rankers for one name.
        synchronized (rankers) {
            ActivityRanker ranker = rankers.get(historyName);
            if (ranker == null) {
                // The application context is used, so the cached ranker never holds on to a
                // caller's activity.
                ranker = new ActivityRanker(context.getApplicationContext());
                rankers.put(historyName, ranker);
            }
            return ranker;
        }
    }
}
