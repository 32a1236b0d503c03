/*
 * Runs the ad setup in a fixed order: pick a network, register the new screen with the selector,
 * then load the pick into the screen's decor view. When no network is chosen, nothing is loaded,
 * but the screen is still registered.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;

/**
 * Global initialization, called last in a screen's onCreate: chooses the banner ad network, hands
 * the created screen to the ad networks chosen so far, and loads the banner into the network's ad
 * view in the screen's layout.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Activity activity) {
        AdNetwork network = new AdNetworkSelector().chooseAdNetwork();
        AdNetworkSelector.onActivityCreate(activity);
        if (network != null) {
            AdNetworkSelector.loadIntoAdView(network, activity.getWindow().getDecorView());
        }
    }
}
