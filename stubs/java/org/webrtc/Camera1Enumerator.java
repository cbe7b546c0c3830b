// Stand-in for Android's org.webrtc.Camera1Enumerator (the Android-only WebRTC library): names the
// android.hardware.Camera devices and makes capturers for them.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator {

    /**
     * captureToTexture is ignored here, unlike Android, which captures to a texture when it is
     * true.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int index = 0; index < names.length; index++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            names[index] = "Camera " + index + ", Facing "
                    + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        }
        return names;
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler, false);
    }
}
