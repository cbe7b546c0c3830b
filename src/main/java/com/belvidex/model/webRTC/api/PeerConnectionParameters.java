package com.belvidex.model.webRTC.api;

import java.util.ArrayList;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

/**
 * Settings shared by every peer connection of the app.
 */
public class PeerConnectionParameters {

    /**
     * No field trial is switched on.
     */
    public static String getFieldTrials() {
        return "";
    }

    /**
     * No STUN or TURN server: the peers reach each other through their host candidates.
     */
    public static PeerConnection.RTCConfiguration getRTCConfig() {
        return new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
    }

    public static MediaConstraints getPCConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        // DTLS-SRTP keys the media encryption through the DTLS handshake.
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return constraints;
    }

    /**
     * Offers and answers receive sound and video only for a video call.
     */
    public static MediaConstraints getMediaDefaultConstraints(boolean videoCall) {
        MediaConstraints constraints = new MediaConstraints();
        // "true" or "false", so an offer without a video call asks for no sound or video and
        // carries only the data channel.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(videoCall)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(videoCall)));
        return constraints;
    }
}
