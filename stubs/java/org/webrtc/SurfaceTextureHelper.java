// Stand-in for Android's org.webrtc.SurfaceTextureHelper (the Android-only WebRTC library). Camera
// frames reach this stand-in as preview callback data, so no texture is needed.
package org.webrtc;

public class SurfaceTextureHelper {

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
