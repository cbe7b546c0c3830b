package com.belvidex.model.webRTC.api;

import java.util.HashMap;

import org.webrtc.IceCandidate;

public class CandidateHelper {

    /**
     * The candidate of a signalling message: "label" is the m-line index, "id" the media id and
     * "candidate" the candidate line.
     */
    public static IceCandidate toJavaCandidate(HashMap<String, String> data) {
        // Integer.parseInt throws NumberFormatException when "label" is missing or is not a
        // number.
        return new IceCandidate(data.get("id"), Integer.parseInt(data.get("label")), data.get("candidate"));
    }
}
