// Stand-in for Android's org.webrtc.AudioSource (the Android-only WebRTC library), wrapping
// webrtc-java's AudioTrackSource. A host JVM has no microphone: the factory's headless audio module
// captures silence for it.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {

    final AudioTrackSource source;

    AudioSource(AudioTrackSource source) {
        this.source = source;
    }

    /**
     * The native source goes with the factory.
     */
    public void dispose() {
    }
}
