// Stand-in for Android's org.webrtc.VideoSource (the Android-only WebRTC library): the frames its
// capturer hands over are pushed into webrtc-java's CustomVideoSource.
package org.webrtc;

import dev.onvoid.webrtc.media.video.CustomVideoSource;

public class VideoSource {

    final CustomVideoSource source;

    VideoSource(CustomVideoSource source) {
        this.source = source;
    }

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            // Start and stop are ignored, unlike Android, which updates the source state.
            @Override
            public void onCapturerStarted(boolean success) {
            }

            @Override
            public void onCapturerStopped() {
            }

            @Override
            public void onFrameCaptured(VideoFrame frame) {
                source.pushFrame(frame.frame);
            }
        };
    }

    public void dispose() {
        source.dispose();
    }
}
