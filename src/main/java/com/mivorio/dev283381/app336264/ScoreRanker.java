package com.mivorio.dev283381.app336264;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Sorts the application list based on activity history.
final class ScoreRanker implements ListsCallback {
   final ActivityRanker mSource;
   private final Map<String, AppScore> mScores;

   /**
    * Ranks apps by their weighted activity history.
    */
   private ScoreRanker(ActivityRanker source) {
      mSource = source;
      mScores = new HashMap<String, AppScore>();
   }

   // Package-visible constructor; the byte argument is ignored
   ScoreRanker(ActivityRanker source, byte unused) {
      this(source);
   }

   @Override
   public void onListsLoaded(List<AppScore> scores, List<ComponentWeight> weights) {
      // Packages start with weight 0 (for comparison purposes only).
      final Map<String, AppScore> scoreMap = mScores;
      // The shared map is cleared on every load, so scores from an earlier call never carry over.
      scoreMap.clear();
      
      for (AppScore score : scores) {
         score.weight = 0F;
         // Scores are keyed by package name, so when two entries share a package, the later one
         // replaces the earlier in the map.
         scoreMap.put(score.resolveInfo.activityInfo.packageName, score);
      }

      // Handle weights from least to most significant.
      float weight = 1F;

      // Walks from the last weight to the first. Each matching entry counts 0.95 times as much as
      // the one before, e.g. 1, 0.95, 0.9025, so entries near the front of the list count least.
      for (int i = weights.size() - 1; i >= 0; i--) {
         final ComponentWeight component = weights.get(i);
         
         final AppScore score = scoreMap.get(component.activity.getPackageName());
         
         // If the package is in the map
         if (score != null) {
            // A weight is added to every activity of the package, and weights for unknown packages
            // are ignored without reducing the factor.
            score.weight += weight * component.weight;
            
            // ... reduce its effect on the next score.
            weight *= 0.95F;
         }
      }

      // Finally, sort the AppScore instances by their weights.
      Collections.sort(scores);
   }
}
