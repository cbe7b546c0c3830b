// Stand-in for Android's org.webrtc.CameraVideoCapturer (the Android-only WebRTC library).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * No callbacks here, unlike Android's handler, so nothing is ever reported to it.
     */
    interface CameraEventsHandler {
    }
}
