/*
 * Routes one incoming signaling message, a map keyed as in the *VA senders, to a
 * PeerConnectionVideoAudio. The "web-rtc" value is mapped to a numeric kind, and the second switch
 * picks the handler. Each handler parses "identifiant" as a long and acts only when the target is
 * non-null and its identifiant matches.
 */
package com.belvidex.model.webRTC;

import com.belvidex.model.helper.ErrorHelper;
import com.belvidex.model.webRTC.api.CandidateHelper;

import java.util.HashMap;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class PeerConnectionVideoAudioCallback {

    public void parse(HashMap<String, String> data, PeerConnectionVideoAudio peerConnectionVideoAudio) {
        // A missing "web-rtc" key makes the switch on a null String throw NullPointerException. An
        // unknown value leaves kind at -1, and nothing happens.
        String type = data.get("web-rtc");
        int kind = -1;
        switch (type) {
            case "candidate":
                kind = 0;
                break;
            case "remove-candidate":
                kind = 1;
                break;
            case "answer":
                kind = 2;
                break;
            case "offer":
                kind = 3;
                break;
            case "leave":
                kind = 4;
                break;
        }

        switch (kind) {
            case 0:
                dealWithCandidate(peerConnectionVideoAudio, data);
                break;
            case 1:
                dealWithRemoveCandidate(peerConnectionVideoAudio, data);
                break;
            case 2:
                dealWithAnswer(peerConnectionVideoAudio, data);
                break;
            case 3:
                dealWithOffer(peerConnectionVideoAudio, data);
                break;
            case 4:
                dealWithLeave(peerConnectionVideoAudio, data);
                break;
        }

    }

    public void dealWithCandidate(
            PeerConnectionVideoAudio peerConnectionVideoAudio, HashMap<String, String> data
    ) {
        // Long.parseLong throws NumberFormatException when "identifiant" is missing or not
        // numeric, before the target is checked.
        long identifiant = Long.parseLong(data.get("identifiant"));
        if (peerConnectionVideoAudio != null && peerConnectionVideoAudio.identifiant == identifiant) {
            peerConnectionVideoAudio.addRemoteIceCandidate(CandidateHelper.toJavaCandidate(data));
        }
    }

    public void dealWithLeave(
            PeerConnectionVideoAudio peerConnectionVideoAudio, HashMap<String, String> data
    ) {
        long identifiant = Long.parseLong(data.get("identifiant"));
        if (peerConnectionVideoAudio != null && peerConnectionVideoAudio.identifiant == identifiant) {
            peerConnectionVideoAudio.close();
        }
    }

    public void dealWithRemoveCandidate(
            PeerConnectionVideoAudio peerConnectionVideoAudio, HashMap<String, String> data
    ) {

        long identifiant = Long.parseLong(data.get("identifiant"));
        // The candidate is built from the map before the identifiant check, so it is discarded
        // when the ids differ.
        IceCandidate iceCandidate = CandidateHelper.toJavaCandidate(data);
        if (peerConnectionVideoAudio != null && peerConnectionVideoAudio.identifiant == identifiant) {
            peerConnectionVideoAudio.removeRemoteIceCandidates(new IceCandidate[]{iceCandidate});
        }
    }

    public void dealWithAnswer(
            PeerConnectionVideoAudio peerConnectionVideoAudio, HashMap<String, String> data
    ) {
        long identifiant = Long.parseLong(data.get("identifiant"));
        SessionDescription sessionDescription = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm("answer"), data.get("sdp")
        );
        if (peerConnectionVideoAudio != null) {
            // Logs the incoming identifiant next to the target's so that a mismatch is visible.
            ErrorHelper.logError(identifiant + "", peerConnectionVideoAudio.identifiant);
        }
        if (peerConnectionVideoAudio != null && peerConnectionVideoAudio.identifiant == identifiant) {
            peerConnectionVideoAudio.setRemoteDescription(sessionDescription);
        }
    }

    public void dealWithOffer(
            PeerConnectionVideoAudio peerConnectionVideoAudio, HashMap<String, String> data
    ) {

        String id_user_cible = data.get("id_user_cible");
        long identifiant = Long.parseLong(data.get("identifiant"));

        ErrorHelper.logError("received new offer", id_user_cible + "-" + identifiant);
        // Only the remote description is applied here; id_user_cible is used just for the log
        // line.
        SessionDescription sessionDescription = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm("offer"), data.get("sdp")
        );
        if (peerConnectionVideoAudio != null && peerConnectionVideoAudio.identifiant == identifiant) {
            peerConnectionVideoAudio.setRemoteDescription(sessionDescription);
        }
    }


}
