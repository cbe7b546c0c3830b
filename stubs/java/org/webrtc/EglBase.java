// Stand-in for Android's org.webrtc.EglBase (the Android-only WebRTC library). The renderers of this
// stand-in draw without EGL, so it only hands out a context to pass along.
package org.webrtc;

public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
