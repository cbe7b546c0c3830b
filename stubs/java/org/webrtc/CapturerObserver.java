// Stand-in for Android's org.webrtc.CapturerObserver (the Android-only WebRTC library): a
// VideoCapturer hands its frames to the VideoSource through it.
package org.webrtc;

public interface CapturerObserver {

    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
