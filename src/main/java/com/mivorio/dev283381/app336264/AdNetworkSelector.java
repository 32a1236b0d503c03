/*
 * Picks which banner ad network serves a view and walks a fallback chain when a network gives up.
 * chooseAdNetwork draws a random number from 0 to 99 and maps it onto cumulative percentage
 * cut-offs of the enabled networks. The chosen network gets this object as its fallbackListener,
 * and the fallback index is reset to 0. Each later loadNextFallback call advances that index and
 * loads the next eligible network into the container. The lifecycle methods forward Activity
 * events to whichever network instances exist. All state is static, so every instance shares the
 * same networks, percentages and fallback position.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;
import android.view.View;

import java.util.Random;

public final class AdNetworkSelector implements AdFallbackListener{

    /**
     * Only adMobNetwork and leadBoltNetwork are created in this class, lazily by their getters.
     * Every lifecycle forwarder checks each field for null and skips networks that do not exist
     * yet.
     */
    private static EmptyCardFragment emptyCardNetwork;
    private static EmptyPanelFragment emptyPanelNetwork;
    private static AdMobNetwork adMobNetwork;
    private static AdZerkNetwork adZerkNetwork;
    private static LeadBoltNetwork leadBoltNetwork;
    private static AmazonNetwork amazonNetwork;
    private static SamsungNetwork samsungNetwork;
    private static AppLovinNetwork appLovinNetwork;
    private static StartAppNetwork startAppNetwork;
    private static NoOpAdNetworkA noOpNetworkA;
    private static NoOpAdNetworkB noOpNetworkB;

    /**
     * Position in the fallback chain. 0 means the primary pick from chooseAdNetwork; 1 maps to
     * AdMob and 4 to LeadBolt in loadNextFallback.
     */
    private static int currentFallbackIndex;
    private static boolean adMobDisabled;
    /**
     * Constant false, so every LeadBolt branch below is skipped and LeadBolt is never counted or
     * chosen.
     */
    private static final boolean leadBoltEnabled = false;

    private static final boolean percentagesEnabled = true;
    /**
     * -1 means not yet assigned; chooseAdNetwork overwrites the AdMob and LeadBolt shares so that
     * the enabled ones sum to 100.
     */
    private static int adMobPercentage = -1;
    private static int millennialPercentage = -1;
    private static int mobPartnerPercentage = -1;
    private static int adZerkPercentage = -1;
    private static int staticAdPercentage = -1;
    private static int leadBoltPercentage = -1;
    private static int adIQuityPercentage = -1;
    private static int amazonPercentage = -1;
    private static int samsungAdHubPercentage = -1;
    private static int appLovinPercentage = -1;
    private static int startAppPercentage = -1;
    
    /**
     * Cumulative exclusive upper bounds on the 0 to 99 draw; a network wins when the draw is below
     * its cut-off and no earlier network matched.
     */
    private static int adMobCutOff = -1;
    private static int millennialCutOff = -1;
    private static int mobPartnerCutOff = -1;
    private static int adZerkCutOff = -1;
    private static int leadBoltCutOff = -1;
    private static int adIQuityCutOff = -1;
    private static int amazonCutOff = -1;
    private static int samsungAdHubCutOff = -1;
    private static int appLovinCutOff = -1;
    private static int startAppCutOff = -1;
    private static int staticAdCutOff = -1;

    /**
     * While false, chooseAdNetwork rebuilds the cut-offs from the current percentages;
     * resetPercentages sets it back to false.
     */
    private static boolean percentagesInitialized = false;

    /**
     * Evaluated once at class load, when adMobDisabled still holds its default false and LeadBolt
     * is off: max(1, 7) = 7. Later changes to adMobDisabled do not change it.
     */
    private static final int maxFallbackIndex = Math.max(countEnabledNetworks(), 7);

    /**
     * A network created after this call does not receive onCreate, because the lazy getters do not
     * forward lifecycle events.
     */
    static void onActivityCreate(Activity context) {
        if (adMobNetwork != null) {
            adMobNetwork.onCreate(context);
        }
        if (emptyCardNetwork != null) {
            emptyCardNetwork.onCreate(context);
        }
        if (emptyPanelNetwork != null) {
            emptyPanelNetwork.onCreate(context);
        }
        if (adZerkNetwork != null) {
            adZerkNetwork.onCreate(context);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onCreate(context);
        }
        if (amazonNetwork != null) {
            amazonNetwork.onCreate(context);
        }
        if (samsungNetwork != null) {
            samsungNetwork.onCreate(context);
        }
        if (appLovinNetwork != null) {
            appLovinNetwork.onCreate(context);
        }
        if (startAppNetwork != null) {
            startAppNetwork.onCreate(context);
        }
        if (noOpNetworkA != null) {
            noOpNetworkA.onCreate(context);
        }
        if (noOpNetworkB != null) {
            noOpNetworkB.onCreate(context);
        }
    }

    /**
     * Cut-offs are cleared only when AdMob had been disabled, so the next chooseAdNetwork rebuilds
     * them with AdMob included again.
     */
    static void resetPercentages() {
        if (adMobDisabled) {
            percentagesInitialized = false;
            adMobCutOff = -1;
            millennialCutOff = -1;
            mobPartnerCutOff = -1;
            adZerkCutOff = -1;
            leadBoltCutOff = -1;
            adIQuityCutOff = -1;
            amazonCutOff = -1;
            samsungAdHubCutOff = -1;
            appLovinCutOff = -1;
            startAppCutOff = -1;
            staticAdCutOff = -1;
        }
        // Cleared every time, so AdMob becomes eligible again for both selection and fallback.
        adMobDisabled = false;
    }
    /**
     * Forwards onStart in the same order and with the same null checks as onActivityCreate.
     */
    static void onActivityStart(Activity context) {
        if (adMobNetwork != null) {
            adMobNetwork.onStart(context);
        }
        if (emptyCardNetwork != null) {
            emptyCardNetwork.onStart(context);
        }
        if (emptyPanelNetwork != null) {
            emptyPanelNetwork.onStart(context);
        }
        if (adZerkNetwork != null) {
            adZerkNetwork.onStart(context);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onStart(context);
        }
        if (amazonNetwork != null) {
            amazonNetwork.onStart(context);
        }
        if (samsungNetwork != null) {
            samsungNetwork.onStart(context);
        }
        if (appLovinNetwork != null) {
            appLovinNetwork.onStart(context);
        }
        if (startAppNetwork != null) {
            startAppNetwork.onStart(context);
        }
        if (noOpNetworkA != null) {
            noOpNetworkA.onStart(context);
        }
        if (noOpNetworkB != null) {
            noOpNetworkB.onStart(context);
        }
    }

    /**
     * Forwards onResume in the same order and with the same null checks as onActivityCreate.
     */
    static void onActivityResume(Activity context) {
        if (adMobNetwork != null) {
            adMobNetwork.onResume(context);
        }
        if (emptyCardNetwork != null) {
            emptyCardNetwork.onResume(context);
        }
        if (emptyPanelNetwork != null) {
            emptyPanelNetwork.onResume(context);
        }
        if (adZerkNetwork != null) {
            adZerkNetwork.onResume(context);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onResume(context);
        }
        if (amazonNetwork != null) {
            amazonNetwork.onResume(context);
        }
        if (samsungNetwork != null) {
            samsungNetwork.onResume(context);
        }
        if (appLovinNetwork != null) {
            appLovinNetwork.onResume(context);
        }
        if (startAppNetwork != null) {
            startAppNetwork.onResume(context);
        }
        if (noOpNetworkA != null) {
            noOpNetworkA.onResume(context);
        }
        if (noOpNetworkB != null) {
            noOpNetworkB.onResume(context);
        }
    }

    static void checkNetworks() {
        if (adMobNetwork != null) {
            AdMobNetwork network = adMobNetwork;
        }
        if (emptyCardNetwork != null) {
            EmptyCardFragment network = emptyCardNetwork;
        }
        if (emptyPanelNetwork != null) {
            EmptyPanelFragment network = emptyPanelNetwork;
        }
        if (adZerkNetwork != null) {
            AdZerkNetwork network = adZerkNetwork;
        }
        if (leadBoltNetwork != null) {
            LeadBoltNetwork network = leadBoltNetwork;
        }
        if (amazonNetwork != null) {
            AmazonNetwork network = amazonNetwork;
        }
        if (samsungNetwork != null) {
            SamsungNetwork network = samsungNetwork;
        }
        if (appLovinNetwork != null) {
            AppLovinNetwork network = appLovinNetwork;
        }
        if (startAppNetwork != null) {
            StartAppNetwork network = startAppNetwork;
        }
        if (noOpNetworkA != null) {
            NoOpAdNetworkA network = noOpNetworkA;
        }
        if (noOpNetworkB != null) {
            NoOpAdNetworkB network = noOpNetworkB;
        }
    }

    static void clearNetworks() {
    }

    /**
     * Counts AdMob unless it is disabled, plus LeadBolt only when enabled. The result is therefore
     * 0, 1 or 2, and currently 0 or 1.
     */
    private static int countEnabledNetworks() {
        int count = 0;

        if (!adMobDisabled) {
            ++count;
        }

        if (leadBoltEnabled) {
            ++count;
        }

        return count;
    }

    /**
     * Creates the AdMob instance on first use and returns the same instance afterwards, so
     * settings written to it persist across selections.
     */
    private static AdNetwork getAdMobNetwork() {
        if (adMobNetwork == null) {
            adMobNetwork = new AdMobNetwork();
        }

        return adMobNetwork;
    }

    private static AdNetwork getLeadBoltNetwork() {
        if (leadBoltNetwork == null) {
            leadBoltNetwork = new LeadBoltNetwork();
        }

        return leadBoltNetwork;
    }

    /**
     * Rewinds the chain so that the next loadNextFallback starts again at index 1.
     */
    @Override
    public final void resetFallback() {
        String message = "resetting mCurrentFallbackIndex from " + currentFallbackIndex + " to 0";
        currentFallbackIndex = 0;
    }

    /**
     * Does nothing for a null container. Otherwise it loads the first eligible network at or after
     * the next index into the container's ad view.
     */
    @Override
    public final void loadNextFallback(View container) {
        if (container == null) {
            return;
        }

        AdNetwork network = null;

        String message0 = "getNextFallbackNetwork starting from: " + (currentFallbackIndex+1);
        // The stored index moves forward by exactly one per call, even when the scan below skips
        // ahead. Example: after a primary pick (index 0) the first call tries index 1 and gets
        // AdMob; the next call scans 2 to 7, finds no match with LeadBolt off, and loads nothing.
        int nextFallbackNetworkIndex = ++currentFallbackIndex;
        // Indexes without a network are stepped over until maxFallbackIndex; with no match,
        // network stays null.
        while (nextFallbackNetworkIndex <= maxFallbackIndex) {
        	if (!adMobDisabled && nextFallbackNetworkIndex == 1) {
            		network = getAdMobNetwork();
            		String message = "chose AdMob, index: " + nextFallbackNetworkIndex;
            		break;
            } else if (leadBoltEnabled && nextFallbackNetworkIndex == 4) {
            		network = getLeadBoltNetwork();
            		String message = "chose LeadBolt, index: " + nextFallbackNetworkIndex;
            		break;
            }
            ++nextFallbackNetworkIndex;
        }

        // Wires the fallback network back to this selector, so a further failure can continue the
        // chain, and marks it as a banner rather than an interstitial.
        if (network != null) {
        	network.fallbackListener = this;
        	network.interstitial = false;
        }
        
        if (network != null) {
            loadIntoAdView(network, container);
        }
    }

    /**
     * Loads the network into its own ad view in the container. Loading happens only if the
     * container holds the network's own ad view id.
     */
    static void loadIntoAdView(AdNetwork network, View container) {
        View adView = ViewFinder.find(container, network.getContainerId());
        if (adView != null) {
            network.loadInto(adView);
        }
    }
    
    /**
     * Returns null when no enabled network's cut-off exceeds the draw, for example when AdMob is
     * disabled and LeadBolt is off, leaving zero enabled networks.
     */
    public final AdNetwork chooseAdNetwork() {
        int lRandomValue;
        AdNetwork network = null;

        if (percentagesEnabled) {
            // Uniform draw from 0 to 99, compared against the cut-offs below.
            lRandomValue = new Random().nextInt(100);

            int nNumberOfEnabledNetworks = countEnabledNetworks();
            int totalPercentage = 0;
            
            totalPercentage += !adMobDisabled? adMobPercentage : 0;
            totalPercentage += leadBoltEnabled ? leadBoltPercentage : 0;

            // Spread 100% evenly over the enabled networks; the first one gets the remainder.
            if (totalPercentage != 100 && nNumberOfEnabledNetworks > 0) {
                // Example: 3 enabled networks give remainder 1 and value 33, so the first gets 34
                // and the rest 33. With 1 network, remainder 0 and value 100. The first assignment
                // zeroes remainder so that later networks get only value.
                int remainder = 100 % nNumberOfEnabledNetworks;
                
                int value;
                if (nNumberOfEnabledNetworks != 1) {
                	value = 100 / nNumberOfEnabledNetworks;
                } else {
                	value = 100;
                }
            	
                if (!adMobDisabled) {
                	adMobPercentage = value + remainder;
                	remainder = 0;
                }
                if (leadBoltEnabled) {
                	leadBoltPercentage = value + remainder;
                	remainder = 0;
                }
            }

            // Cut-offs accumulate in the same order as the checks below. AdMob at 100 gives a
            // cut-off of 100, so every draw from 0 to 99 selects it.
            if (!percentagesInitialized) {
                totalPercentage = 0;
                if (!adMobDisabled) {
                    totalPercentage += adMobPercentage;
                    adMobCutOff = adMobPercentage + 0;
                }
                if (leadBoltEnabled) {
                    totalPercentage += leadBoltPercentage;
                    leadBoltCutOff = totalPercentage;
                }
                
                String message1 = "initAdPercentages mAdMobPercentage: " + adMobPercentage;
                String message2 = "initAdPercentages mMillennialMediaPercentage: " + millennialPercentage;
                String message3 = "initAdPercentages mMobPartnerPercentage: " + mobPartnerPercentage;
                String message4 = "initAdPercentages mAdZerkPercentage: " + adZerkPercentage;
                String message5 = "initAdPercentages mLeadBoltPercentage: " + leadBoltPercentage;
                String message6 = "initAdPercentages mAdIQuityPercentage: " + adIQuityPercentage;
                String message7 = "initAdPercentages mAmazonPercentage: " + amazonPercentage;
                String message8 = "initAdPercentages mSamsungAdHubPercentage: " + samsungAdHubPercentage;
                String message9 = "initAdPercentages mAppLovinPercentage: " + appLovinPercentage;
                String message10 = "initAdPercentages mStartAppPercentage: " + startAppPercentage;
                String message11 = "initAdPercentages mStaticAdPercentage: " + staticAdPercentage;
                
                String message12 = "initAdPercentages mAdMobCutOff: " + adMobCutOff;
                String message13 = "initAdPercentages mMillennialMediaCutOff: " + millennialCutOff;
                String message14 = "initAdPercentages mMobPartnerCutOff: " + mobPartnerCutOff;
                String message15 = "initAdPercentages mAdZerkCutOff: " + adZerkCutOff;
                String message16 = "initAdPercentages mLeadBoltCutOff: " + leadBoltCutOff;
                String message17 = "initAdPercentages mAdIQuityCutOff: " + adIQuityCutOff;
                String message18 = "initAdPercentages mAmazonCutOff: " + amazonCutOff;
                String message19 = "initAdPercentages mSamsungAdHubCutOff: " + samsungAdHubCutOff;
                String message20 = "initAdPercentages mAppLovinCutOff: " + appLovinCutOff;
                String message21 = "initAdPercentages mStartAppCutOff: " + startAppCutOff;
                String message22 = "initAdPercentages mStaticAdCutOff: " + staticAdCutOff;
            }

            // Order matters: the first network whose cut-off exceeds the draw wins, so earlier
            // networks own the lower part of the range.
            if (!adMobDisabled && lRandomValue < adMobCutOff) {
                network = getAdMobNetwork();
            } else if (leadBoltEnabled && lRandomValue < leadBoltCutOff) {
                network = getLeadBoltNetwork();
            }
            
            if (network != null) {
            	network.fallbackListener = this;
            	network.interstitial = false;
            	
            	// A fresh primary pick restarts the fallback chain, so the next loadNextFallback
            	// tries index 1.
            	currentFallbackIndex = 0;
            }
        }
        
        return network;
    }
}
