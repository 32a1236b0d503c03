/*
 * Receives two loaded lists together, a score list and a weight list.
 */
package com.mivorio.dev283381.app336264;

import java.util.List;

public interface ListsCallback {
    public void onListsLoaded(List<AppScore> items, List<ComponentWeight> recentItems);
}
