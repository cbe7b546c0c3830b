/*
 * Reads the current push token and, if there is one, stores it locally; for a logged-in user it
 * also posts the token to the server and ignores the reply.
 */
package com.belvidex.model;

import android.content.Context;

import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Stores the push token as "fcm_token" and, for a logged-in user, sends it to the server.
 */
public class Token {

    public static void register(Context context)
    {
        String token = FirebaseInstanceId.getInstance().getToken();
        // With no token yet, nothing is stored or sent, so any earlier stored value stays as it
        // was.
        if (token == null)
            return;
        SessionManager session = SessionManager.getSession(context);
        session.setString("fcm_token", token);
        if (session.getIsLogged()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("fcm_token", token);
            // The reply is ignored; a failed update is not retried here.
            Router.updateFcmToken.duringTaskDo(DuringTaskDo.nothing).execute(context, params, new ResponseRoute() {
                @Override
                public void onResponseJSON(JSONObject json) {
                }
            });
        }
    }
}
