/*
 * Handles an incoming offer on the device side by replacing any older connection with the same
 * client by a new one. An offer whose generation value is lower than the existing connection's
 * identifiant is ignored. Otherwise the old connection is closed, and the client's callback is
 * wired to forward speaker, video and call-end events to the VideoCallFragment on the UI thread.
 * It also sends battery and alerts once the channel is up and handles alert acknowledgements. The
 * new connection then takes the offer as its remote description and is registered under the
 * client's id.
 */
package com.belvidex.model.webRTC;

import com.belvidex.MainActivity;
import com.belvidex.controller.VideoCallFragment;
import com.belvidex.model.alert.Alerts;
import com.belvidex.model.clients.Client;
import com.belvidex.model.clients.Clients;
import com.belvidex.model.helper.BatteryHelper;
import com.belvidex.model.helper.ErrorHelper;

import java.util.HashMap;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Class to gerer les Peer Connection cotés appareil
 */
public class PCDataChannelDeviceManager {
    MainActivity activity;

    public PCDataChannelDeviceManager(MainActivity activity) {
        this.activity = activity;
    }

    public void onNewOffer(SessionDescription sdp, final String idUserCible, final long dateGeneration) {

        // supprimer l'ancienne connexion avec ce client s'il existe
        if(this.activity.getPeerConnectionDataChannel(idUserCible) != null) {
            // Strictly greater only: with an existing identifiant of 500, an offer dated 400 is
            // dropped, while one dated 500 replaces the old connection.
            if(this.activity.getPeerConnectionDataChannel(idUserCible).identifiant > dateGeneration)
                return;
            this.activity.getPeerConnectionDataChannel(idUserCible).close();
        }

        Client client = Clients.getClient(idUserCible, activity);
        // Each callback fetches the connection through the activity at the moment it runs, so it
        // acts on whatever connection is registered for idUserCible then.
        client.setCallback(new Client.Callback() {
            @Override
            public void enableSpeaker () {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // UI actions apply only when the shown fragment is a VideoCallFragment;
                        // otherwise the event is silently dropped.
                        if (activity.getCurrentFragment() instanceof VideoCallFragment)
                            ((VideoCallFragment)activity.getCurrentFragment()).enableSpeaker();
                    }
                });
            }

            @Override
            public void disableSpeaker () {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.getCurrentFragment() instanceof VideoCallFragment)
                            ((VideoCallFragment)activity.getCurrentFragment()).disableSpeaker();
                    }
                });
            }

            @Override
            public void startVideo() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.getCurrentFragment() instanceof VideoCallFragment)
                            ((VideoCallFragment)activity.getCurrentFragment()).startVideo();
                    }
                });
            }

            @Override
            public void onIceConnectionChanged(PeerConnection.IceConnectionState newState) {

            }

            @Override
            public void onIceConnected() {
            }

            @Override
            public void onDataChannelConnected(String idUser) {

                // envoyer le pourcentage de la batterie
                ErrorHelper.logError("data channel connected", idUserCible+"-"+activity.getPeerConnectionDataChannel(idUserCible).identifiant);
                // The battery level is sent as a map with type "battery" and the percentage as a
                // string, e.g. {"type":"battery","value":"87"}.
                int percent = BatteryHelper.getBatteryPercentage(activity);
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "battery");
                map.put("value", String.valueOf(percent));
                SendDataChannelData.send(map, activity.getPeerConnectionDataChannel(idUserCible));

                // envoyer les alerts quand le data channel est connecté uniquement
                Alerts.sendAlerts(activity.getPeerConnectionDataChannel(idUserCible), activity);

            }

            @Override
            public void onAlertReceived(HashMap<String, String> data) {
                // receive alert informant the alert received
                if (Alerts.getAlert(data.get("identifiant"), activity) != null)
                    Alerts.getAlert(data.get("identifiant"), activity).delete(activity);
            }

            @Override
            public void onWebRTCMessage(final HashMap<String, String> data) {
                // Message handling is posted to the UI thread because the activity updates views
                // with it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.newWEBRTCMessageForDevice(data);
                    }
                });

            }

            @Override
            public void videoCallEnd() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.getCurrentFragment() instanceof VideoCallFragment)
                                    ((VideoCallFragment)activity.getCurrentFragment()).videoCallEnd();
                            }
                        });
                    }
                });
            }
        });
        // dateGeneration becomes the connection's identifiant, which later offers are compared
        // against.
        PeerConnectionDataChannel pc = new PeerConnectionDataChannel(activity, client, idUserCible, client, dateGeneration);
        pc.setRemoteDescription(sdp);
        // Registration comes after setRemoteDescription, replacing the entry whose connection was
        // closed above.
        this.activity.addPeerConnectionDataChannel(pc, idUserCible);

    }
}
