package com.mivorio.dev283381.app336264;

/**
 * Receiver of an ad's events, handed to AdNetwork.showAd.
 */
public interface AdCallback {
}
