// Stand-in for Android's org.webrtc.PeerConnectionFactory (the Android-only WebRTC library), handing
// on to webrtc-java's dev.onvoid.webrtc.PeerConnectionFactory. A host JVM has no sound device, so
// each factory gets a headless audio module: it captures silence and plays into nothing.
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import dev.onvoid.webrtc.media.video.CustomVideoSource;

public class PeerConnectionFactory {

    private final HeadlessAudioDeviceModule audioModule = new HeadlessAudioDeviceModule();
    final dev.onvoid.webrtc.PeerConnectionFactory factory =
            new dev.onvoid.webrtc.PeerConnectionFactory(audioModule);

    /**
     * webrtc-java loads its native library by itself, so there is nothing left to set up.
     */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return PeerConnection.create(this, rtcConfig, observer);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        // isScreencast is ignored here; Android hands it to the native source.
        return new VideoSource(new CustomVideoSource());
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(factory.createVideoTrack(id, source.source));
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        // The constraints are ignored here; Android hands them to the native source.
        return new AudioSource(factory.createAudioSource(new AudioOptions()));
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(factory.createAudioTrack(id, source.source));
    }

    public void dispose() {
        factory.dispose();
        audioModule.dispose();
    }

    public static class InitializationOptions {

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
    }

    public static class Builder {

        public Builder setOptions(Options options) {
            // The options are dropped here; Android's builder passes them to the native factory.
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }
}
