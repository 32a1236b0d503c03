/*
 * Answers connectivity questions from a static context: isOnline needs a connected active network,
 * and isOnWifi also needs that network to be Wi-Fi. With no context, no ConnectivityManager or no
 * active network, both return false.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state the cache tasks read. The tasks run only while AudioCacheService is bound,
 * and the service hands its application context over in onCreate; before that there is no
 * network to report.
 */
final class NetworkUtils {
    static Context context;

    private NetworkUtils() {
    }

    static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        // Example: connected mobile data gives isOnline true but isOnWifi false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
