/*
 * Two Robolectric shadows. One records which camera is previewing so that frames can be fed to it.
 * The other gives YuvImage a working JPEG encode by converting NV21 to ARGB in plain Java and then
 * compressing the resulting Bitmap.
 */
package com.belvidex;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.OutputStream;

/**
 * The host's part of a phone's hardware that Robolectric leaves out, for the start example and the
 * tests (registered in robolectric.properties).
 */
public class PhoneHardware {

    /** Robolectric's camera, remembering the one whose preview started last, for Start's frames. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {

        public static Camera previewing;

        @RealObject
        private Camera camera;

        @Implementation
        protected void startPreview() {
            super.startPreview();
            previewing = camera;
        }

        @Implementation
        protected void release() {
            super.release();
            // previewing is cleared only if the released camera is the recorded one, so releasing
            // an older camera keeps a newer preview.
            if (previewing == camera) previewing = null;
        }
    }

    /** The phone's JPEG encoder for the camera's NV21 pictures (Robolectric has none). */
    @Implements(YuvImage.class)
    public static class PhoneYuvImage {

        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            byte[] yuv = image.getYuvData();
            int width = image.getWidth();
            int[] argb = new int[rectangle.width() * rectangle.height()];
            for (int y = rectangle.top; y < rectangle.bottom; y++) {
                for (int x = rectangle.left; x < rectangle.right; x++) {
                    // NV21's interleaved V,U plane follows the width × height luma bytes, with one
                    // pair per 2x2 block. For width 320, height 240, x 5 and y 3, this gives 76800
                    // + 320 + 4 = 77124.
                    int chroma = width * image.getHeight() + (y / 2) * width + (x / 2) * 2;
                    int luma = yuv[y * width + x] & 255, v = (yuv[chroma] & 255) - 128, u = (yuv[chroma + 1] & 255) - 128;
                    // BT.601 conversion with V and U centred on zero; results outside 0..255 are
                    // clamped.
                    int r = clamp(luma + 1.402 * v), g = clamp(luma - 0.344 * u - 0.714 * v), b = clamp(luma + 1.772 * u);
                    argb[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xff000000 | r << 16 | g << 8 | b;
                }
            }
            return Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(double value) {
            // Truncates after clamping: 300.7 gives 255, -12 gives 0, and 100.9 gives 100.
            return (int) Math.max(0, Math.min(255, value));
        }
    }
}
