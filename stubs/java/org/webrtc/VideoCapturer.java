// Stand-in for Android's org.webrtc.VideoCapturer (the Android-only WebRTC library).
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
