package com.pelvivio.lgulestioffln;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created.
 */
final class ConnectivityChecker {

    private static Context context;

    static void setContext(Context context) {
        ConnectivityChecker.context = context;
    }

    /**
     * False until setContext has been called, and false when there is no active network.
     */
    static boolean isConnected() {
        ConnectivityManager connectivityManager = (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return (networkInfo != null) && networkInfo.isConnected();
    }
}
