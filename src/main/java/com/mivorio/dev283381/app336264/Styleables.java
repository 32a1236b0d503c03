/*
 * Exposes the SlidingPanel attribute array under this class for reading custom view attributes.
 */
package com.mivorio.dev283381.app336264;

/**
 * The attribute sets of the app's custom views.
 */
final class Styleables {

    private Styleables() {
    }

    /** Index 0: the animation duration in ms. */
    static final int[] SlidingPanel = R.styleable.SlidingPanel;
}
