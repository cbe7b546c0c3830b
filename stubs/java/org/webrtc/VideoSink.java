// Stand-in for Android's org.webrtc.VideoSink (the Android-only WebRTC library): receives the frames
// of a VideoTrack.
package org.webrtc;

public interface VideoSink {

    void onFrame(VideoFrame frame);
}
