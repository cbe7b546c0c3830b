// Stand-in for Android's org.webrtc.MediaStream (the Android-only WebRTC library), wrapping
// webrtc-java's MediaStream.
package org.webrtc;

public class MediaStream {

    final dev.onvoid.webrtc.media.MediaStream stream;

    MediaStream(dev.onvoid.webrtc.media.MediaStream stream) {
        this.stream = stream;
    }
}
