package com.belvidex.model.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap conversions: camera frames to pixels, frames to model inputs, bitmaps to and from text,
 * and round shapes for icons.
 */
public class ImageHelper {

    private static final int ROUNDED_CORNER_DP = 10;

    /**
     * Matrix that maps a srcWidth x srcHeight frame, turned by rotation degrees (a multiple of 90),
     * onto a dstWidth x dstHeight crop. With keepAspect the frame is scaled evenly until it covers
     * the crop, the overflow being cut; otherwise each axis is stretched to fit.
     */
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int rotation, boolean keepAspect) {
        Matrix matrix = new Matrix();

        if (rotation != 0) {
            // Turn around the frame's centre.
            matrix.postTranslate(-srcWidth / 2f, -srcHeight / 2f);
            matrix.postRotate(rotation);
        }

        // A quarter turn swaps the frame's width and height.
        boolean transpose = (Math.abs(rotation) + 90) % 180 == 0;
        int inWidth = transpose ? srcHeight : srcWidth;
        int inHeight = transpose ? srcWidth : srcHeight;

        // When the sizes already match nothing is scaled, and with no rotation the matrix stays
        // the identity.
        if (inWidth != dstWidth || inHeight != dstHeight) {
            float scaleX = dstWidth / (float) inWidth;
            float scaleY = dstHeight / (float) inHeight;
            if (keepAspect) {
                // The larger factor makes the frame cover the crop. For a 640 x 480 frame onto 300
                // x 300, max(0.469, 0.625) = 0.625 gives 400 x 300, and 100 px of width are cut.
                float scale = Math.max(scaleX, scaleY);
                matrix.postScale(scale, scale);
            } else {
                matrix.postScale(scaleX, scaleY);
            }
        }

        // An unrotated frame keeps its top-left corner at the origin, so the overflow is cut on
        // the right and bottom.
        if (rotation != 0) {
            matrix.postTranslate(dstWidth / 2f, dstHeight / 2f);
        }

        return matrix;
    }

    /**
     * NV21 (the camera preview format: a Y plane, then V and U interleaved at half resolution)
     * to opaque ARGB pixels, BT.601.
     */
    public static void convertYUV420SPToARGB8888(byte[] input, int width, int height, int[] output) {
        // input holds at least width * height * 3 / 2 bytes and output at least width * height
        // ints.
        int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            // One interleaved V/U row serves two Y rows.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = Math.max(0, (0xff & input[yp]) - 16);
                // Each V, U pair, V first, serves two neighbouring pixels.
                if ((i & 1) == 0) {
                    v = (0xff & input[uvp++]) - 128;
                    u = (0xff & input[uvp++]) - 128;
                }
                // The BT.601 factors times 1024: 1.164 -> 1192, 1.596 -> 1634, 0.813 -> 833, 0.391
                // -> 400, 2.018 -> 2066.
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Dropping the 10 fraction bits and placing each byte: r >> 10 << 16 = r << 6, g
                // >> 10 << 8 = g >> 2. For y = 235, 219 * 1192 = 261048, and 261048 >> 10 = 254.
                output[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    // Channels are computed times 1024; keeps them within 0..255 at that scale.
    private static int clamp(int value) {
        // 262143 = 2^18 - 1, just under 256 * 1024.
        return Math.max(0, Math.min(value, 262143));
    }

    /**
     * A bitmap as Base64 text of its JPEG, to travel in a text message.
     */
    public static String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Lossy at quality 90; Base64.DEFAULT breaks the text into lines, which decoding accepts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The bitmap written by bitMapToString, or null if the text is not one.
     */
    public static Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] bytes = Base64.decode(encodedString, Base64.DEFAULT);
            // Undecodable bytes give null; malformed Base64 throws and is caught below.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            ErrorHelper.logError("error string to bitmap", e.toString());
            return null;
        }
    }

    /**
     * The largest centred disc of the bitmap, transparent around it.
     */
    public static Bitmap transformCircle(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Centres the square on the bitmap: for 200 x 100, size 100 and the shift is -50 on x.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * The bitmap with its corners rounded by ROUNDED_CORNER_DP.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, Context context) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // dp to pixels: 10 dp at density 3 is 30 px.
        float radius = ROUNDED_CORNER_DP * context.getResources().getDisplayMetrics().density;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The paint's colour does not matter; only the shape's alpha is used by SRC_IN.
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        // Keeps the bitmap's pixels only where the rounded rectangle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * Decodes an image no larger than needed for width x height: the first stream is read for the
     * image's size only, the second (the same image) is decoded with the matching sample size.
     * Both streams are closed.
     */
    public static Bitmap inputStreamToBitMap(InputStream boundsStream, InputStream imageStream, Context context, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(boundsStream, null, options);

            // Halves the size while both sides stay at least as large as asked.
            int sampleSize = 1;
            // For a 4000 x 3000 image and 1000 x 750 asked: 2 (2000 x 1500), then 4 (1000 x 750),
            // and 8 would be too small. If the bounds can't be read, the sample size stays 1.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeStream(imageStream, null, options);
        } finally {
            // Closed also when decoding throws.
            boundsStream.close();
            imageStream.close();
        }
    }
}
