/*
 * Turns the state of the active network into a short text for display: not connected, wifi, or
 * mobile data.
 */
package com.belvidex.model.fcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * Describes the active network: wifi, mobile data or none.
     */
    public static String getConnectivityStatusString(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as not connected.
        if (networkInfo == null || !networkInfo.isConnected())
            return "Not connected to Internet";
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return "Wifi enabled";
        // Any other connected type, ethernet included, is reported as mobile data.
        return "Mobile data enabled";
    }
}
