/*
 * Subclasses report whether they are configured, prepare against an activity with a success
 * result, and show the overlay.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;

/**
 * A provider of full-screen overlays.
 */
public abstract class OverlayProvider {
    protected abstract void show();

    protected abstract boolean prepare(Activity activity);

    protected abstract boolean isConfigured();
}
