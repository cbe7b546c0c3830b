package com.belvidex.model.webRTC.api;

import android.content.Context;

import java.nio.ByteBuffer;

import org.webrtc.PeerConnection;

/**
 * What a PeerConnectionDataChannel reports about its link to one remote user: the viewer's DeviceCam
 * and the camera's Client receive it.
 */
public interface PeerConnectionEvents {

    void onIceConnected(String idUser);

    /**
     * Each event names the remote user it concerns, so one listener can serve several links.
     */
    void onIceConnectionChanged(PeerConnection.IceConnectionState state, String idUser, Context context);

    void onDataChannelConnected(String idUser);

    /**
     * One message of the data channel, as SendDataChannelData framed it.
     */
    void onReceivedDataChannel(ByteBuffer buffer, String idUser);

    void onVideoReceived(String identifiant, String path);

    void onVideoProgress(String identifiant, int percent);
}
