/*
 * Returns the view with the given id found inside a container view, through a static helper that
 * cannot be instantiated.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

/**
 * Looks up a view by id inside a container.
 */
final class ViewFinder {

    private ViewFinder() {
    }

    static View find(View container, int id) {
        return container.findViewById(id);
    }
}
