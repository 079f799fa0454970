/*
 * Static check for a connected network, usable only after init has stored a context.
 */
package com.valdelio.lgurossaoflnmp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the system has a connected network.
 */
public final class ConnectionChecker {
    private static Context context;

    private ConnectionChecker() {
    }

    static void init(Context context) {
        // Keeps the application context, not the caller's, because the field is static and
        // outlives any one activity.
        ConnectionChecker.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        // Before init the answer is always false.
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
