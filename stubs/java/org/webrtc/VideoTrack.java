// Stand-in for Android's org.webrtc.VideoTrack (the Android-only WebRTC library), handing its frames
// from webrtc-java's VideoTrack on to org.webrtc VideoSinks.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

import dev.onvoid.webrtc.media.video.VideoTrackSink;

public class VideoTrack extends MediaStreamTrack {

    private final Map<VideoSink, VideoTrackSink> sinks = new HashMap<>();

    VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack track) {
        super(track);
    }

    /**
     * Unlike Android's VideoTrack, a null sink is not refused, and adding a sink twice registers a
     * second wrapper.
     */
    public void addSink(final VideoSink sink) {
        VideoTrackSink javaSink = frame -> sink.onFrame(new VideoFrame(frame));
        synchronized (sinks) {
            sinks.put(sink, javaSink);
        }
        ((dev.onvoid.webrtc.media.video.VideoTrack) track).addSink(javaSink);
    }

    public void removeSink(VideoSink sink) {
        VideoTrackSink javaSink;
        synchronized (sinks) {
            javaSink = sinks.remove(sink);
        }
        if (javaSink != null)
            ((dev.onvoid.webrtc.media.video.VideoTrack) track).removeSink(javaSink);
    }
}
