package com.mivorio.dev283381.app336264;

import android.app.Activity;

/**
 * Global initialization, called last in a screen's onCreate: hands the created screen to the ad
 * networks chosen so far.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Activity activity) {
        AdNetworkSelector.onActivityCreate(activity);
    }
}
