/*
 * Answers whether the active network is connected, and false when there is no active network at
 * all.
 */
package com.belvidex.model.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetHelper {

    public static boolean isConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
