/*
 * Reads the active network from ConnectivityManager. Both checks return false when the service or
 * the active network is missing.
 */
package com.elmemex.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static NetworkInfo activeNetworkInfo(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isAvailable(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    /**
     * isConnected requires an established connection, which is stricter than isAvailable, where a
     * network may still be connecting.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected();
    }
}
