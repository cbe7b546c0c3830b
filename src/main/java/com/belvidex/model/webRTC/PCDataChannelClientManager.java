/*
 * Rebuilds the client's data-channel connections with every camera device. A call first tears down
 * the connections for the previously known cameras, then reloads the camera list, shares it
 * through DeviceCams, and opens and registers one new connection per camera, each starting by
 * creating an offer.
 */
package com.belvidex.model.webRTC;

import com.belvidex.MainActivity;
import com.belvidex.model.devicecams.DeviceCam;
import com.belvidex.model.devicecams.DeviceCams;
import com.belvidex.model.helper.ErrorHelper;

import java.util.ArrayList;

/**
 * Class to gerer les Peer Connection Data Channel côté client
 */
public class PCDataChannelClientManager {
    MainActivity activity;
    /**
     * Static, so the list outlives any one manager instance and a new manager still tears down the
     * connections a previous one opened.
     */
    private static ArrayList<DeviceCam> listDeviceCams;

    public PCDataChannelClientManager(MainActivity activity) {
        this.activity = activity;
    }

    public void setPeerConnectionsDataChannels() {

        if(listDeviceCams != null) {
            // supprimer toutes les anciennes connexions PC
            for (DeviceCam deviceCam : listDeviceCams) {
                // The callback is cleared before closing, so events raised during teardown no
                // longer reach the old camera object.
                deviceCam.setCallback(null);
                if (activity.getPeerConnectionDataChannel(deviceCam.idUser) != null)
                    activity.getPeerConnectionDataChannel(deviceCam.idUser).close();
                // The lookup is repeated after close, so the entry is removed only if it is still
                // registered.
                if (activity.getPeerConnectionDataChannel(deviceCam.idUser) != null)
                    activity.removePeerConnectionDataChannel(deviceCam.idUser);
            }
        }

        // Reinitialise la liste des caméra du client
        listDeviceCams = DeviceCams.getDevices(activity);
        DeviceCams.listDeviceCams = listDeviceCams;

        ErrorHelper.logError("initializing datachannels");

        // créer de nouvelles connexions avec les caméras
        for (final DeviceCam deviceCam : listDeviceCams) {
            ErrorHelper.logError("new datachannels", deviceCam.idUser+"-"+(System.currentTimeMillis()));
            // The last argument is the current time minus the numeric id, e.g. 1000 − 400 = 600
            // for id "400"; a non-numeric idUser makes Long.parseLong throw NumberFormatException.
            PeerConnectionDataChannel pc = new PeerConnectionDataChannel(this.activity, deviceCam, deviceCam.idUser, deviceCam, (System.currentTimeMillis() - Long.parseLong(deviceCam.idUser)));
            this.activity.addPeerConnectionDataChannel(pc, deviceCam.idUser);
            pc.createOffer();
        }

    }


}
