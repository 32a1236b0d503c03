/*
 * Keeps the activities that can handle the current share intent together with the history of
 * picks, and hands both lists to ScoreRanker whenever either one changes. setIntent must come
 * first: it queries the package manager and rebuilds the list. intentForItem then reads that list
 * by its ranked position, logs the pick with weight 1 and reranks.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that can take a share intent, ranked by ScoreRanker from the history of the
 * ones chosen. Each choice adds a history entry of weight 1.
 */
final class ActivityRanker {

    private final Context context;
    private final List<AppScore> activities = new ArrayList<AppScore>();
    private final List<ComponentWeight> history = new ArrayList<ComponentWeight>();
    private final ScoreRanker ranker = new ScoreRanker(this, (byte) 0);
    private Intent intent;

    ActivityRanker(Context context) {
        this.context = context;
    }

    /**
     * The activity list is rebuilt from scratch, but the history is kept and passed to the ranker
     * again with the new list.
     */
    void setIntent(Intent intent) {
        this.intent = intent;
        activities.clear();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            activities.add(new AppScore(info));
        }
        ranker.onListsLoaded(activities, history);
    }

    /**
     * The share intent aimed at the activity in the given place of the ranking, or null while no
     * intent is set.
     */
    Intent intentForItem(int index) {
        if (intent == null) {
            return null;
        }
        // The index must lie within the current list; an out-of-range value throws from List.get.
        ActivityInfo chosen = activities.get(index).resolveInfo.activityInfo;
        ComponentName component = new ComponentName(chosen.packageName, chosen.name);
        Intent choice = new Intent(intent);
        choice.setComponent(component);
        // The pick is recorded before reranking, so the new order already includes it.
        history.add(new ComponentWeight(component, System.currentTimeMillis(), 1F));
        ranker.onListsLoaded(activities, history);
        return choice;
    }
}
