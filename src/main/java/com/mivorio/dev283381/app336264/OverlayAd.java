/*
 * Holds a single package-visible flag that stays false until set.
 */
package com.mivorio.dev283381.app336264;

/**
 * An overlay ad unit; AdSelector marks the one it picks as an interstitial.
 */
public abstract class OverlayAd {
    boolean interstitial;
}
