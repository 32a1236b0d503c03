/*
 * Checks which ad network the selectors choose and how the banner fallback chain moves forward.
 * One test picks the overlay network, one starts a whole screen under Robolectric so a failing
 * load runs through the chain, and one calls AdNetworkSelector instances directly. The selector
 * keeps static state, adMobNetwork and currentFallbackIndex, shared by every instance, so tests
 * reset it through reflection and see progress by which instance the network's fallbackListener
 * points to.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdSelectionTest {

    @Test
    public void overlayPickIsOneAdMobInterstitial() {
        OverlayAd overlay = AdSelector.pickNetwork();
        assertTrue(overlay instanceof AdMobOverlayAd);
        assertTrue(overlay.interstitial);
        // Getting the same instance from a second call shows the pick is made once and then kept.
        assertSame(overlay, AdSelector.pickNetwork());
    }

    @Test
    public void aScreensStartLoadsTheBannerAndItsFallbackChainEnds() {
        // Clearing the cached network and putting the index past the chain makes the screen's
        // start choose afresh, and a fresh pick restarts the chain.
        ReflectionHelpers.setStaticField(AdNetworkSelector.class, "adMobNetwork", null);
        ReflectionHelpers.setStaticField(AdNetworkSelector.class, "currentFallbackIndex", 5);
        ScreenHost.bindAudioService(RuntimeEnvironment.getApplication());
        Radio56215 screen = Robolectric.buildActivity(Radio56215.class).setup().get();

        // AdMob was chosen for the screen's ad view; its stand-in's failed load went to its fallback (AdMob again,
        // index 1), which failed too, and the search from index 2 found no network: nothing is shown.
        AdNetwork network = ReflectionHelpers.getStaticField(AdNetworkSelector.class, "adMobNetwork");
        assertTrue(network.fallbackListener instanceof AdNetworkSelector);
        assertEquals(2, (int) ReflectionHelpers.getStaticField(AdNetworkSelector.class, "currentFallbackIndex"));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.ad_admob)).getChildCount());
    }

    @Test
    public void bannerPickThenFallbackOrder() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        View adView = new View(context);
        adView.setId(R.id.ad_admob);
        container.addView(adView);

        // Only AdMob is enabled, so it takes the whole 0-99 range: a banner, reporting to the picker.
        AdNetworkSelector picker = new AdNetworkSelector();
        AdNetwork network = picker.chooseAdNetwork();
        assertTrue(network instanceof AdMobNetwork);
        assertSame(picker, network.fallbackListener);
        assertFalse(network.interstitial);

        // The fresh pick restarted the chain: no container leaves it as it is, the first fallback
        // is AdMob (index 1), whose load fails here, and no network follows it.
        AdNetworkSelector first = new AdNetworkSelector();
        // With a null container the step returns before touching the chain, so the listener still
        // points at picker.
        first.loadNextFallback(null);
        assertSame(picker, network.fallbackListener);
        // The listener moving to first shows that this call loaded AdMob as the first fallback.
        first.loadNextFallback(container);
        assertSame(first, network.fallbackListener);
        AdNetworkSelector second = new AdNetworkSelector();
        // The second instance reads the shared index, already past AdMob, so it finds no network
        // and the listener stays with first.
        second.loadNextFallback(container);
        assertSame(first, network.fallbackListener);

        // A reset sends the next fallback back to AdMob.
        second.resetFallback();
        second.loadNextFallback(container);
        assertSame(second, network.fallbackListener);
    }
}
