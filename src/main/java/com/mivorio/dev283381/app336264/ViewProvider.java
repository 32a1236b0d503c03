/*
 * Declares what a provider must supply to inflate, bind and attach its view into an activity's
 * layout, plus size and readiness queries, with lifecycle hooks that do nothing unless a subclass
 * overrides them.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A provider of a view that is attached into a screen's layout.
 */
public abstract class ViewProvider {
    protected abstract int getHeight();

    protected abstract int getWidth();

    protected abstract boolean bindView(View view);

    public abstract View createView(LayoutInflater inflater);

    /**
     * Returns whether attaching succeeded; the options argument carries no fields.
     */
    public abstract boolean attach(Activity activity, ViewGroup layout, ViewOptions options);

    public abstract boolean prepare(Activity activity);

    protected abstract boolean isConfigured();

    /** Lifecycle of the screen showing the view; a provider that needs none of it keeps these. */
    void onCreate(Activity activity) {
    }

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }
}
