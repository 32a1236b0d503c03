/*
 * Callback contract that lets an ad network ask its selector to step through the fallback order.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

/**
 * Told when an ad network fails, so that the next network in the fallback order is loaded.
 */
public interface AdFallbackListener {
    void resetFallback();

    void loadNextFallback(View container);
}
