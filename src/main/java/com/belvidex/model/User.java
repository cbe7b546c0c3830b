/*
 * Wraps the server's login and WebRTC signaling routes behind static helpers. Each method fills a
 * HashMap of request fields, either from SessionManager or from WebRTC SessionDescription and
 * IceCandidate objects, and runs a Router route with a DuringTaskDo mode and a ResponseRoute
 * callback. The three login methods show the progress dialog. On an "OK" answer they write the
 * user id, login type, logged-in flag, bearer token and room id into the session, then run the
 * caller's Runnable. The signaling methods send SDP and ICE data under the keys "identifiant" and
 * "id_user_cible" with no progress UI.
 */
package com.belvidex.model;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.belvidex.R;
import com.belvidex.model.helper.AlertDialogHelper;
import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.requete.DuringTaskDo;
import com.belvidex.model.requete.ResponseRoute;
import com.belvidex.model.requete.Router;

import java.util.HashMap;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class User {


    /**
     * Posts the stored plain login parameters to Router.login. Because optString returns "" for a
     * missing "answer" key, an absent or non-"OK" answer falls to the default branch and shows the
     * generic error dialog instead of throwing.
     */
    public static void login(final Context context, final Runnable runnable)
    {
        HashMap<String, Object> hashMap = SessionManager.getLoginParameters(context);

        Router.login
                .duringTaskDo(DuringTaskDo.progressDial)
                .execute(context, hashMap, new ResponseRoute() {
            @Override
            public void onResponseJSON(JSONObject response) {

                switch (response.optString("answer"))
                {
                    case "OK":
                        // All session writes come before runnable.run(), so the callback can
                        // already read id_user, accesstoken and room_id from the session.
                        SessionManager.getSession(context).setString("id_user", response.optString("id_user"));
                        // type_login records which path succeeded: this method writes
                        // "type_simple", loginFb writes "type_fb" and loginGoogle writes
                        // "type_google".
                        SessionManager.getSession(context).setString("type_login", "type_simple");
                        SessionManager.getSession(context).setBoolean("is_logged", true);
                        SessionManager.getSession(context).setString("accesstoken", response.optString("bearer"));
                        SessionManager.getSession(context).setString("room_id", response.optString("id_room"));
                        // The caller's Runnable runs before the progress dialog is finished, so
                        // anything it starts begins while the dialog is still shown.
                        runnable.run();
                        DuringTaskDo.progressDial.finished();
                        break;
                    default:
                        AlertDialogHelper.createAlertDialogNoInputDrawable(
                                context,
                                null,
                                context.getString(R.string.errorclassic),
                                context.getString(R.string.ok),
                                false,
                                context.getString(R.string.informations), SweetAlertDialog.ERROR_TYPE);
                        break;
                }
            }
        });
    }

    /**
     * Same flow as login, but it takes its parameters from getLoginFbParameters, uses the
     * Router.loginFB route and marks the session as "type_fb".
     */
    public static void loginFb(final Context context, final Runnable runnable)
    {
        HashMap<String, Object> hashMap = SessionManager.getLoginFbParameters(context);
        Router.loginFB
                .duringTaskDo(DuringTaskDo.progressDial)
                .execute(context, hashMap, new ResponseRoute() {
                    @Override
                    public void onResponseJSON(JSONObject response) {

                        switch (response.optString("answer"))
                        {
                            case "OK":
                                SessionManager.getSession(context).setString("id_user", response.optString("id_user"));
                                SessionManager.getSession(context).setString("type_login", "type_fb");
                                SessionManager.getSession(context).setBoolean("is_logged", true);
                                SessionManager.getSession(context).setString("accesstoken", response.optString("bearer"));
                                SessionManager.getSession(context).setString("room_id", response.optString("id_room"));
                                runnable.run();
                                DuringTaskDo.progressDial.finished();
                                break;
                            default:
                                AlertDialogHelper.createAlertDialogNoInputDrawable(
                                        context,
                                        null,
                                        context.getString(R.string.errorclassic),
                                        context.getString(R.string.ok),
                                        false,
                                        context.getString(R.string.informations), SweetAlertDialog.ERROR_TYPE);
                                break;
                        }
                    }
                });
    }

    /**
     * Google variant of login. It writes room_id first and the other values after, but every
     * session write still comes before the Runnable runs.
     */
    public static void loginGoogle(final Context context, final Runnable runnable)
    {
        HashMap<String, Object> hashMap = SessionManager.getLoginGoogleParameters(context);
        Router.loginGoogle
                .duringTaskDo(DuringTaskDo.progressDial)
                .execute(context, hashMap, new ResponseRoute() {
                    @Override
                    public void onResponseJSON(JSONObject response) {

                        switch (response.optString("answer"))
                        {
                            case "OK":
                                SessionManager.getSession(context).setString("room_id", response.optString("id_room"));
                                SessionManager.getSession(context).setString("id_user", response.optString("id_user"));
                                SessionManager.getSession(context).setString("type_login", "type_google");
                                SessionManager.getSession(context).setBoolean("is_logged", true);
                                SessionManager.getSession(context).setString("accesstoken", response.optString("bearer"));
                                runnable.run();
                                DuringTaskDo.progressDial.finished();
                                break;
                            default:
                                AlertDialogHelper.createAlertDialogNoInputDrawable(
                                        context,
                                        null,
                                        context.getString(R.string.errorclassic),
                                        context.getString(R.string.ok),
                                        false,
                                        context.getString(R.string.informations), SweetAlertDialog.ERROR_TYPE);
                                break;
                        }
                    }
                });
    }




    /**
     * Sends the local offer to the peer identified by idRoomCible, stored under the key
     * "id_user_cible". Only the SDP text (description) is sent, not its type. The reply is not
     * inspected, only logged with the target id.
     */
    public static void sendOfferSdp(final Context context, final SessionDescription offerSdp, final String idRoomCible, String identifiant)
    {

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("sdp", offerSdp.description);
        hashMap.put("id_user_cible", idRoomCible);
        hashMap.put("identifiant", identifiant);

        // DuringTaskDo.nothing keeps signaling requests from showing the progress dialog that the
        // login routes use.
        Router.offerSignal
                .duringTaskDo(DuringTaskDo.nothing)
                .execute(context, hashMap, new ResponseRoute() {
            @Override
            public void onResponseJSON(JSONObject response) {

                ErrorHelper.logError("offer has been sent for", idRoomCible);
            }
        });

    }

    /**
     * Sends the local answer SDP to idUserCible. The Runnable runs only when the server replies
     * "OK". Any other or missing answer is ignored with no error shown.
     */
    public static void sendAnswerSdp(final Context context, SessionDescription sdp, final String idUserCible, String identifiant, final Runnable runnable)
    {

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("sdp", sdp.description);
        hashMap.put("id_user_cible", idUserCible);
        hashMap.put("identifiant", identifiant);

        Router.answerSignal
                .duringTaskDo(DuringTaskDo.nothing)
                .execute(context, hashMap, new ResponseRoute() {
                    @Override
                    public void onResponseJSON(JSONObject response) {
                        switch (response.optString("answer"))
                        {
                            case "OK":
                                runnable.run();
                                break;
                            default:
                                break;
                        }
                    }
                });

    }


    /**
     * Maps one IceCandidate onto the request fields: sdpMLineIndex goes to "label", sdpMid to "id"
     * and the candidate line to "candidate". The server reply is not used.
     */
    public static void sendLocalIceCandidate(final Context context, String idUserCible, String identifiant, IceCandidate iceCandidate)
    {

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("label", iceCandidate.sdpMLineIndex);
        hashMap.put("id", iceCandidate.sdpMid);
        hashMap.put("candidate", iceCandidate.sdp);
        hashMap.put("identifiant", identifiant);
        hashMap.put("id_user_cible", idUserCible);


        Router.newIceCandidate
                .duringTaskDo(DuringTaskDo.nothing)
                .execute(context, hashMap, new ResponseRoute() {
                    @Override
                    public void onResponseJSON(JSONObject response) {
                    }
                });

    }

    /**
     * Sends one deleteIceCandidate request per candidate, so an empty array sends nothing.
     */
    public static void sendLocalIceCandidateRemovals(final Context context, String idUserCible, String identifiant, IceCandidate[] candidates) {

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id_user_cible", idUserCible);
        hashMap.put("identifiant", identifiant);


        // The target and identifiant keys are set once above. Each pass overwrites only label, id
        // and candidate in the same map before executing the route.
        for (IceCandidate iceCandidate: candidates) {

            hashMap.put("label", iceCandidate.sdpMLineIndex);
            hashMap.put("id", iceCandidate.sdpMid);
            hashMap.put("candidate", iceCandidate.sdp);


            Router.deleteIceCandidate
                    .duringTaskDo(DuringTaskDo.nothing)
                    .execute(context, hashMap, new ResponseRoute() {
                        @Override
                        public void onResponseJSON(JSONObject response) {
                        }
                    });

        }
    }


}
