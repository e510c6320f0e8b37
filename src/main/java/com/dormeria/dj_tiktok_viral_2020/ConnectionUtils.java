/*
 * Reports whether the device has a connected active network, using the context kept by
 * PlayerApplication so callers need none.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) PlayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
