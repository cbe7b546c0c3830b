// Stand-in for com.wang.avi.AVLoadingIndicatorView (loading indicator library), which no registry
// serves. PresentationFragment inflates it from XML and calls show(): it becomes visible and a
// white dot pulses until the view goes away.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View
{
    private static final long PERIOD = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean animating = false;

    public AVLoadingIndicatorView(Context context)
    {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Attributes are ignored: one dot is drawn whatever indicator the XML names, unlike the
     * library.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE);
    }

    public void show()
    {
        setVisibility(VISIBLE);
        animating = true;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(!animating)
        {
            return;
        }
        // The radius grows and shrinks once per period, between a third and the whole half side.
        float phase = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
        float scale = 1f / 3 + (2f / 3) * (float) Math.abs(Math.sin(Math.PI * phase));
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setAlpha((int) (255 * scale));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * scale, paint);
        if(getVisibility() == VISIBLE && isAttachedToWindow())
        {
            postInvalidateOnAnimation();
        }
    }
}
