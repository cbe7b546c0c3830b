// Stand-in for Android's org.webrtc.AudioTrack (the Android-only WebRTC library), wrapping
// webrtc-java's AudioTrack. A received track plays on the factory's headless audio module.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track) {
        super(track);
    }
}
