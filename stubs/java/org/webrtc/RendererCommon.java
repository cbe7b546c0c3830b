// Stand-in for Android's org.webrtc.RendererCommon (the Android-only WebRTC library).
package org.webrtc;

public class RendererCommon {

    public interface RendererEvents {
    }
}
