// Stand-in for Android's org.webrtc.Camera1Capturer (the Android-only WebRTC library): opens the
// android.hardware.Camera and hands its NV21 preview callback data, converted to I420 by
// webrtc-java, on to the capturer observer.
package org.webrtc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import dev.onvoid.webrtc.media.FourCC;
import dev.onvoid.webrtc.media.video.NativeI420Buffer;
import dev.onvoid.webrtc.media.video.VideoBufferConverter;

public class Camera1Capturer implements CameraVideoCapturer {

    private final int cameraId;
    private CapturerObserver capturerObserver;
    private Camera camera;

    /**
     * The events handler and the texture flag are ignored here, so no camera opening, error or
     * first-frame events are reported, unlike Android, whose capturer reports them to the handler.
     */
    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        // Names are "Camera <id>, Facing <side>", as Camera1Enumerator makes them.
        cameraId = Integer.parseInt(cameraName.split("[ ,]")[1]);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            final Camera.Size size = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    onFrame(data, size.width, size.height);
                }
            });
            camera.startPreview();
            capturerObserver.onCapturerStarted(true);
        } catch (RuntimeException e) {
            Log.e("org.webrtc.Camera1Capturer", "camera could not be opened", e);
            capturerObserver.onCapturerStarted(false);
        }
    }

    private void onFrame(byte[] data, int width, int height) {
        if (data == null || data.length < width * height * 3 / 2)
            return;
        NativeI420Buffer buffer = NativeI420Buffer.allocate(width, height);
        try {
            VideoBufferConverter.convertToI420(data, buffer, FourCC.NV21);
            dev.onvoid.webrtc.media.video.VideoFrame frame = new dev.onvoid.webrtc.media.video.VideoFrame(buffer, System.nanoTime());
            capturerObserver.onFrameCaptured(new VideoFrame(frame));
            frame.release();
        } catch (Exception e) {
            Log.e("org.webrtc.Camera1Capturer", "frame not converted", e);
            buffer.release();
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (camera == null)
            return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        capturerObserver.onCapturerStopped();
    }

    /**
     * Empty here, unlike Android's capturer, which stops capture on dispose; here the camera stays
     * open until stopCapture.
     */
    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
