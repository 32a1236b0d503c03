/*
 * Reports whether the active network is a connected mobile link rather than Wi-Fi or another type.
 */
package com.mivorio.dev283381.app336264;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is connected through (see NetworkUtils).
 */
final class ConnectivityState {
    private ConnectivityState() {
    }

    static boolean hasMobileConnection() {
        NetworkInfo info = NetworkUtils.activeNetwork();
        // A null active network means no connection and gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
