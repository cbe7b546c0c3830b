// Stand-in for Android's org.webrtc.SurfaceViewRenderer (the Android-only WebRTC library): a plain
// view that turns each frame it receives, converted from I420 by webrtc-java, into a bitmap and
// draws the latest one fitted to its size.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import dev.onvoid.webrtc.media.FourCC;
import dev.onvoid.webrtc.media.video.VideoBufferConverter;
import dev.onvoid.webrtc.media.video.VideoFrameBuffer;

public class SurfaceViewRenderer extends View implements VideoSink {

    private final Object lock = new Object();
    private boolean initialized = false;
    private Bitmap picture;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The renderer events are ignored here, unlike Android, which reports the first frame and
     * resolution changes to them.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            initialized = true;
        }
    }

    public void release() {
        synchronized (lock) {
            initialized = false;
            picture = null;
        }
        postInvalidate();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // The frame's rotation is not applied here, unlike Android's renderer, which draws the
        // frame turned by its rotation.
        VideoFrameBuffer buffer = frame.frame.buffer;
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        // libyuv's ARGB is B, G, R, A in memory: little-endian ints of Android's ARGB colours.
        byte[] bytes = new byte[width * height * 4];
        try {
            VideoBufferConverter.convertFromI420(buffer, bytes, FourCC.ARGB);
        } catch (Exception e) {
            return;
        }
        int[] colors = new int[width * height];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(colors);
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        synchronized (lock) {
            if (!initialized)
                return;
            picture = bitmap;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap;
        synchronized (lock) {
            bitmap = picture;
        }
        if (bitmap == null)
            return;
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + width, top + height), null);
    }
}
