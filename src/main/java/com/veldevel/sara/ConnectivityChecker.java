/*
 * Reports whether an active network is connected, using the static context; a null context makes
 * isAvailable throw NullPointerException.
 */
package com.veldevel.sara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker {

    /**
     * The application context, given once by AudioCacheService.onCreate.
     */
    static Context context;

    private ConnectivityChecker() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as unavailable.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
