/*
 * For a logged-in user, asks the server for the pushes missed while the push channel was down and
 * hands each returned object to CSocket.broadcastPush in the order the server sent them. The
 * request has no parameters and shows no progress.
 */
package com.belvidex.model;

import com.belvidex.Config;
import com.belvidex.MainActivity;
import com.belvidex.model.fcm.CSocket;
import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the pushes missed while the push channel was closed and broadcasts each one as the
 * channel would have.
 */
public class SyncNotifs {

    public static void syncNotifs(final MainActivity activity)
    {
        if (!SessionManager.getSession(activity).getIsLogged())
            return;
        Router.syncNotifs.duringTaskDo(DuringTaskDo.nothing).execute(activity, new HashMap<String, Object>(), new ResponseRoute() {
            @Override
            public void onResponseJSON(JSONObject json) {
                // Any answer other than OK, or a missing answer field, drops the whole response.
                if (!Config.REPOK.equals(json.optString(Config.REPANSWER)))
                    return;
                JSONArray notifs = json.optJSONArray("notifs");
                // A missing "notifs" array means there is nothing to broadcast; entries that are
                // not objects are skipped.
                for (int i = 0; notifs != null && i < notifs.length(); i++) {
                    JSONObject push = notifs.optJSONObject(i);
                    if (push != null)
                        CSocket.broadcastPush(activity, push);
                }
            }
        });
    }
}
