package com.belvidex.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.belvidex.model.helper.ImageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The frame conversions that detection and the camera link rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHelperTest {

    /**
     * NV21 stores the width*height luma bytes first, then one V,U pair per 2x2 block. Here that is
     * 8 luma bytes, then 128,128 for the white block and V 240, U 90 for the red one.
     */
    @Test
    public void nv21FramesBecomeTheirColours() {
        // A 4x2 frame: the left 2x2 block white, the right one red (BT.601: Y 81, U 90, V 240).
        byte[] nv21 = {(byte) 235, (byte) 235, 81, 81, (byte) 235, (byte) 235, 81, 81,
                (byte) 128, (byte) 128, (byte) 240, 90};
        // One ARGB int per pixel, width*height = 4*2.
        int[] argb = new int[8];
        ImageHelper.convertYUV420SPToARGB8888(nv21, 4, 2, argb);
        // Indices are row*4 + column, so 0,1,4,5 are the left 2x2 block.
        for (int i : new int[]{0, 1, 4, 5}) assertColour(255, 255, 255, argb[i]);
        for (int i : new int[]{2, 3, 6, 7}) assertColour(255, 0, 0, argb[i]);
    }

    @Test
    public void theCropMatrixTurnsAndScalesTheFrame() {
        // A quarter turn of the 320x240 frame fills a 240x320 picture.
        float[] corners = {0, 0, 320, 240};
        // The quarter turn maps (0,0) to (240,0) and (320,240) to (0,320), so the turned frame
        // fills 240x320 exactly.
        ImageHelper.getTransformationMatrix(320, 240, 240, 320, 90, false).mapPoints(corners);
        assertArrayEquals(new float[]{240, 0, 0, 320}, corners, 0.01f);
        // Without turning, each side is stretched to the model's square; keeping the aspect, the
        // frame covers the square and its overflow is cut.
        float[] far = {320, 240};
        ImageHelper.getTransformationMatrix(320, 240, 224, 224, 0, false).mapPoints(far);
        assertArrayEquals(new float[]{224, 224}, far, 0.01f);
        Matrix keep = ImageHelper.getTransformationMatrix(320, 240, 224, 224, 0, true);
        float[] side = {320, 240};
        keep.mapPoints(side);
        // Keeping the aspect uses the larger of the two scales, 224/320 and 224/240, on both
        // sides. The 240 side becomes 224 and the 320 side about 298.7, past the square.
        assertArrayEquals(new float[]{320 * 224 / 240f, 224}, side, 0.01f);
    }

    @Test
    public void aBitmapTravelsAsText() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        Bitmap back = ImageHelper.StringToBitMap(ImageHelper.bitMapToString(bitmap));
        assertEquals(8, back.getWidth());
        assertColour(30, 120, 200, back.getPixel(4, 4));
        // A string that does not decode to a picture gives null rather than throwing.
        assertNull(ImageHelper.StringToBitMap("not a picture"));
    }

    /**
     * The tolerance of 4 per channel absorbs rounding in the YUV to RGB conversion.
     */
    private static void assertColour(int r, int g, int b, int argb) {
        assertEquals(0xff, Color.alpha(argb));
        assertEquals(r, Color.red(argb), 4);
        assertEquals(g, Color.green(argb), 4);
        assertEquals(b, Color.blue(argb), 4);
    }
}
