// Stand-in for Android's org.webrtc.VideoFrame (the Android-only WebRTC library), wrapping
// webrtc-java's VideoFrame (an I420 picture).
package org.webrtc;

/**
 * No buffer, rotation or timestamp, unlike Android's VideoFrame.
 */
public class VideoFrame {

    final dev.onvoid.webrtc.media.video.VideoFrame frame;

    VideoFrame(dev.onvoid.webrtc.media.video.VideoFrame frame) {
        this.frame = frame;
    }
}
