/*
 * Ties this network to the R.id.ad_applovin view; everything else is inherited from
 * UnavailableAdNetwork.
 */
package com.mivorio.dev283381.app336264;

/**
 * Stand-in for the AppLovin ad network, whose service can't be had here: it shows nothing and every
 * load fails over to the next network.
 */
final class AppLovinNetwork extends UnavailableAdNetwork {
    AppLovinNetwork() {
        super(R.id.ad_applovin);
    }
}
