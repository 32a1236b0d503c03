/*
 * Picks the overlay (interstitial) ad to show. It draws a random number from 0 to 99 and compares
 * it with a cut-off derived from the AdMob share. On first need it creates one AdMob overlay unit
 * and keeps it in a static field, so every later pick returns that same object. The share starts
 * at -1 and is forced to 100, which makes the cut-off 100. Any draw therefore selects AdMob. The
 * returned unit is flagged as an interstitial.
 */
package com.mivorio.dev283381.app336264;

import java.util.Random;

public final class AdSelector {

    /**
     * Returns the cached AdMob overlay whenever the draw falls below adMobCutOff. Once the share
     * has been forced to 100, that holds for every draw from 0 to 99.
     */
    public static OverlayAd pickNetwork() {
        int lRandomValue;
        OverlayAd network = null;

        lRandomValue = new Random().nextInt(100);

        int totalPercentage = 0;

        totalPercentage += adMobPercentage;

        // Any total other than 100 resets the AdMob share to the whole range. Example: the initial
        // -1 becomes 100.
        if (totalPercentage != 100) {
            adMobPercentage = 100;
        }

        // While initialized is false, the cut-off is recomputed from the share, giving 100 after
        // the reset above.
        if (!initialized) {
            totalPercentage = 0;
            adMobCutOff = (adMobPercentage + 0);

            String message1 = "initAdPercentages mTapgagePercentage: " + tapgagePercentage;
            String message2 = "initAdPercentages mMobPartnerPercentage: " + mobPartnerPercentage;
            String message3 = "initAdPercentages mAppBrainPercentage: " + appBrainPercentage;
            String message4 = "initAdPercentages mAdMobPercentage: " + adMobPercentage;
            String message5 = "initAdPercentages mAmazonPercentage: " + amazonPercentage;
            String message6 = "initAdPercentages mSamsungAdHubPercentage: " + samsungAdHubPercentage;
            String message7 = "initAdPercentages mAppLovinPercentage: " + appLovinPercentage;
            String message8 = "initAdPercentages mStartAppPercentage: " + startAppPercentage;
            String message10 = "initAdPercentages mMillennialMediaPercentage: " + millennialMediaPercentage;
            String message11 = "initAdPercentages mMobileCorePercentage: " + mobileCorePercentage;

            String message12 = "initAdPercentages mTapgageCutOff: " + tapgageCutOff;
            String message13 = "initAdPercentages mMobPartnerCutOff: " + mobPartnerCutOff;
            String message14 = "initAdPercentages mAppBrainCutOff: " + appBrainCutOff;
            String message15 = "initAdPercentages mAdMobCutOff: " + adMobCutOff;
            String message16 = "initAdPercentages mAmazonOff: " + amazonOff;
            String message17 = "initAdPercentages mSamsungAdHubOff: " + samsungAdHubOff;
            String message18 = "initAdPercentages mAppLovinHubOff: " + appLovinHubOff;
            String message19 = "initAdPercentages mStartAppCutOff: " + startAppCutOff;
            String message20 = "initAdPercentages mMillennialMediaCutOff: " + millennialMediaCutOff;
            String message21 = "initAdPercentages mMobileCoreCutOff: " + mobileCoreCutOff;
        }

        String message1 = "nRandomValue - " + lRandomValue;
        String message2 = "mSamsungAdHubCutOff - " + samsungAdHubOff;

        if (lRandomValue < adMobCutOff) {
            // Created lazily once and reused, so settings written to it, such as the interstitial
            // flag, persist between picks.
            if (adUnit == null) {
                adUnit = new AdMobOverlayAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            }
            network = adUnit;
        }

        if (network != null) {
            // Overlay picks are always marked as interstitial, unlike the banner picks in
            // AdNetworkSelector.
            network.interstitial = true;
        }

        return network;
    }

    static void resetState() {
    }
    
    static void releaseOverlayB() {
    	if (emptyOverlayB != null) {
    		EmptyOverlayB overlay = emptyOverlayB;
    	}
    }
    
    static void releaseOverlayA() {
    	if (emptyOverlayA != null) {
    		EmptyOverlayA overlay = emptyOverlayA;
    	}
    }

    static void onPause() {
    }

    static void onStop() {
    }
    
    static void releaseOverlays() {
    	if (emptyOverlayB != null) {
    		EmptyOverlayB overlay = emptyOverlayB;
    	}

        if (emptyOverlayA != null) {
        	EmptyOverlayA overlay = emptyOverlayA;
        }
    }

    /**
     * Single shared overlay instance handed out by pickNetwork.
     */
    private static AdMobOverlayAd adUnit;

    /**
     * -1 means unassigned. Only adMobPercentage is changed by this class.
     */
    private static int tapgagePercentage = -1;
    private static int mobPartnerPercentage = -1;
    private static int appBrainPercentage = -1;
    private static int adMobPercentage = -1;
    private static int amazonPercentage = -1;
    private static int samsungAdHubPercentage = -1;
    private static int appLovinPercentage = -1;
    private static int startAppPercentage = -1;
    private static int millennialMediaPercentage = -1;
    private static int mobileCorePercentage = -1;

    /**
     * Exclusive upper bound on the 0 to 99 draw. Only adMobCutOff is assigned here.
     */
    private static int tapgageCutOff = -1;
    private static int mobPartnerCutOff = -1;
    private static int appBrainCutOff = -1;
    private static int adMobCutOff = -1;
    private static int amazonOff = -1;
    private static int samsungAdHubOff = -1;
    private static int appLovinHubOff = -1;
    private static int startAppCutOff = -1;
    private static int millennialMediaCutOff = -1;
    private static int mobileCoreCutOff = -1;

    private static boolean initialized = false;

    private static EmptyOverlayA emptyOverlayA;

    private static EmptyOverlayB emptyOverlayB;
}
