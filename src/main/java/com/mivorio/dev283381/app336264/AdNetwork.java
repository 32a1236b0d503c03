/*
 * Defines what every ad network supplies: a view inflated from getLayoutId, loading into an ad
 * view, a loaded check, and preparing and showing on a screen. The lifecycle hooks default to
 * doing nothing, so a subclass overrides only the ones it needs.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner or interstitial ad network. The selector that picked it is told of a failed load
 * through fallbackListener.
 */
public abstract class AdNetwork {

    /**
     * Null until the network is assigned one, so anything that reports a failure through it must
     * be able to handle null.
     */
    AdFallbackListener fallbackListener;
    boolean interstitial;

    public abstract View createView(LayoutInflater inflater);

    protected abstract boolean loadInto(View adView);

    protected abstract boolean isLoaded();

    public abstract boolean prepare(Activity activity);

    public abstract boolean showAd(Activity activity, ViewGroup adLayout, AdCallback callback);

    /** The id of the network's own ad view in a container. */
    protected abstract int getContainerId();

    protected abstract int getLayoutId();

    /** Lifecycle of the screen showing the ad; a network that needs none of it keeps these. */
    void onCreate(Activity activity) {
    }

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }
}
