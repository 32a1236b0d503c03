/*
 * Base for ad networks that never produce an ad: they create no view, prepare nothing and show
 * nothing, and only report a fixed container id. A load attempt passes the ad view's parent to the
 * fallback listener so the next network can try the same slot.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an ad network whose service can't be had here: it shows nothing. Every load
 * fails, and the failure goes to the selector's fallback, as a real network's would.
 */
abstract class UnavailableAdNetwork extends AdNetwork {

    private final int containerId;

    UnavailableAdNetwork(int containerId) {
        this.containerId = containerId;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        return null;
    }

    @Override
    protected boolean loadInto(View adView) {
        if (fallbackListener != null) {
            // adView must not be null, because its parent is read without a check; the load still
            // returns false after the handoff.
            fallbackListener.loadNextFallback((View) adView.getParent());
        }
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    public boolean prepare(Activity activity) {
        return false;
    }

    @Override
    public boolean showAd(Activity activity, ViewGroup adLayout, AdCallback callback) {
        return false;
    }

    @Override
    protected int getContainerId() {
        return containerId;
    }

    @Override
    protected int getLayoutId() {
        // No layout is ever inflated, since createView returns null.
        return 0;
    }
}
