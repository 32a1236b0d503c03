/*
 * Pairs a resolved activity with a mutable weight. compareTo compares the arguments in reverse
 * order, so a sorted list puts the heaviest first; for example, 3.0 sorts before 1.0.
 */
package com.mivorio.dev283381.app336264;

import android.content.pm.ResolveInfo;

/**
 * An activity that can take a share intent, with its weight from the share history. Higher
 * weights sort first.
 */
final class AppScore implements Comparable<AppScore> {

    final ResolveInfo resolveInfo;
    float weight;

    AppScore(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    @Override
    public int compareTo(AppScore another) {
        return Float.compare(another.weight, weight);
    }
}
