/*
 * Reads the current battery charge and, as a broadcast receiver, reports a low battery to the
 * server. getBatteryPercentage works without registering anything by reading the sticky
 * battery-changed intent. onReceive loops over the stored clients and sends the batteryLow route
 * for each when the intent is ACTION_BATTERY_LOW and the client database is not empty.
 */
package com.belvidex.model.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.belvidex.model.clients.Client;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.databases.DatabaseClients;
import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;

import java.util.HashMap;

import org.json.JSONObject;

public class BatteryHelper   extends BroadcastReceiver {
    public static int getBatteryPercentage(Context context) {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for a sticky action registers nothing and just returns the
        // last sticky ACTION_BATTERY_CHANGED intent, or null if there is none.
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Scales the level to a percentage, e.g. level 45 and scale 100 give 0.45, which becomes
        // 45 after multiplying by 100 and truncating.
        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
   HashMap<String, Object> stringHashMap=new HashMap<String, Object>();
        for (Client client : Clients.getClients(context)) {
            // The same map is reused, so each pass overwrites id_user_cible with the current
            // client's id before the request is issued.
            stringHashMap.put("id_user_cible",client.idUser);
            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                if (new DatabaseClients(context).numberOfRows() > 0) {
                    // The response is ignored; the request is sent with DuringTaskDo.nothing.
                    Router.batteryLow.duringTaskDo(DuringTaskDo.nothing).execute(context, stringHashMap, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject jsonObject) {

                        }
                    });
                }

            }

        }



        }
}
