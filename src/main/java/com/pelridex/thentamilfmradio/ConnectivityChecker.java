/*
 * Answers whether the active network is connected, using a context stored once in a static field.
 */
package com.pelridex.thentamilfmradio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands it its context in onCreate.
 */
public final class ConnectivityChecker {
    /**
     * Holds the application context, not the caller's, so this static field keeps no service or
     * activity alive. isAvailable needs setContext to have run first.
     */
    private static Context context;

    static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
