// Stand-in for Android's org.webrtc.MediaStreamTrack (the Android-only WebRTC library), wrapping
// webrtc-java's MediaStreamTrack.
package org.webrtc;

public class MediaStreamTrack {

    final dev.onvoid.webrtc.media.MediaStreamTrack track;

    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        this.track = track;
    }

    static MediaStreamTrack wrap(dev.onvoid.webrtc.media.MediaStreamTrack track) {
        if (track instanceof dev.onvoid.webrtc.media.video.VideoTrack)
            return new VideoTrack((dev.onvoid.webrtc.media.video.VideoTrack) track);
        return new AudioTrack((dev.onvoid.webrtc.media.audio.AudioTrack) track);
    }

    /**
     * Always returns true here, unlike Android, which returns the native call's result.
     */
    public boolean setEnabled(boolean enable) {
        track.setEnabled(enable);
        return true;
    }
}
