/*
 * Gives UnavailableAdNetwork the ad view id R.id.ad_samsung; all other behaviour is inherited from
 * it.
 */
package com.mivorio.dev283381.app336264;

/**
 * Stand-in for the Samsung ad network, whose service can't be had here: it shows nothing and every
 * load fails over to the next network.
 */
final class SamsungNetwork extends UnavailableAdNetwork {
    SamsungNetwork() {
        super(R.id.ad_samsung);
    }
}
