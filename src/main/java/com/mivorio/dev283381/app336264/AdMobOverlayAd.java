/*
 * An OverlayAd that adds only the ad unit id it was constructed with.
 */
package com.mivorio.dev283381.app336264;

/**
 * Stand-in for an AdMob interstitial unit, whose service can't be had here: it shows nothing.
 */
final class AdMobOverlayAd extends OverlayAd {
    final String adUnitId;

    AdMobOverlayAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
