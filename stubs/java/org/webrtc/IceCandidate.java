// Stand-in for Android's org.webrtc.IceCandidate (the Android-only WebRTC library), converted to and
// from webrtc-java's RTCIceCandidate.
package org.webrtc;

import dev.onvoid.webrtc.RTCIceCandidate;

public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    RTCIceCandidate toJava() {
        return new RTCIceCandidate(sdpMid, sdpMLineIndex, sdp);
    }

    static IceCandidate fromJava(RTCIceCandidate candidate) {
        return new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
    }
}
