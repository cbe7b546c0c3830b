/*
 * Listens for connectivity broadcasts and, for the connectivity-change action, calls back the
 * MainActivity it was built with. A receiver made with the no-argument constructor has a null
 * activity and only logs.
 */
package com.belvidex.model.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvidex.MainActivity;
import com.belvidex.model.helper.ErrorHelper;

public class NetworkChangeReceiver extends BroadcastReceiver {

    MainActivity activity;

    public NetworkChangeReceiver(MainActivity activity) {
        this.activity = activity;
    }

    public NetworkChangeReceiver() {}

    @Override
    public void onReceive(final Context context, final Intent intent) {

        NetworkUtil.getConnectivityStatusString(context);

        ErrorHelper.logError("Sulod sa network reciever", "Sulod sa network reciever");

        // The callback runs on every connectivity-change broadcast, whether the network came up or
        // went down, since the intent's extras are not read.
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()))
        {
            if(activity != null)
                activity.onInternetConnected();
        }

    }

}
