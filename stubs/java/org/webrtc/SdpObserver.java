// Stand-in for Android's org.webrtc.SdpObserver (the Android-only WebRTC library): PeerConnection
// hands webrtc-java's session description callbacks on to it.
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
