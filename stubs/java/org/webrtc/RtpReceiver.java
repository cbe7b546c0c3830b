// Stand-in for Android's org.webrtc.RtpReceiver (the Android-only WebRTC library), wrapping
// webrtc-java's RTCRtpReceiver.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpReceiver;

public class RtpReceiver {

    final RTCRtpReceiver receiver;

    RtpReceiver(RTCRtpReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * The received track: a VideoTrack or an AudioTrack.
     */
    public MediaStreamTrack track() {
        // A new wrapper on every call, unlike Android, which returns one cached track.
        return MediaStreamTrack.wrap(receiver.getTrack());
    }
}
