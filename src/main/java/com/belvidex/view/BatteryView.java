/*
 * Draws from the padded content area and recomputes every size from the view's current dimensions
 * on each draw, while setmLevel clamps the level and requests a redraw. The outline stroke, the
 * terminal and the fill are all scaled from that area.
 */
package com.belvidex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery icon of a camera row: an outline with its terminal on the right, filled from the left
 * to the level set with setmLevel (0 to 100), green above 50, orange above 20, red below.
 */
public class BatteryView extends View {

    private int mLevel = 0;

    /**
     * These objects are reused on every draw, so onDraw creates none.
     */
    private final Paint paintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintLevel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paintOutline.setStyle(Paint.Style.STROKE);
        paintOutline.setColor(Color.DKGRAY);
        paintLevel.setStyle(Paint.Style.FILL);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setmLevel(int level) {

        mLevel = Math.max(0, Math.min(100, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;

        // Example: a 50x20 content area gives a stroke of 2 and a terminal of 5. The edges are
        // inset by half the stroke so the centred stroke stays inside, which places the body from
        // paddingLeft+1 to paddingLeft+44.
        float stroke = Math.max(1, height / 10);
        float terminal = width / 10;
        float left = getPaddingLeft() + stroke / 2;
        float top = getPaddingTop() + stroke / 2;
        float right = getPaddingLeft() + width - terminal - stroke / 2;
        float bottom = getPaddingTop() + height - stroke / 2;

        // Body outline, then the terminal as a small block centred on the right side.
        paintOutline.setStrokeWidth(stroke);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, stroke, stroke, paintOutline);

        paintLevel.setColor(Color.DKGRAY);
        rect.set(right + stroke / 2, getPaddingTop() + height / 3, getPaddingLeft() + width, getPaddingTop() + height * 2 / 3);
        canvas.drawRect(rect, paintLevel);

        // A level of exactly 50 is orange, and exactly 20 is red.
        if (mLevel > 50) {
            paintLevel.setColor(Color.rgb(46, 125, 50));
        } else if (mLevel > 20) {
            paintLevel.setColor(Color.rgb(245, 124, 0));
        } else {
            paintLevel.setColor(Color.rgb(198, 40, 40));
        }

        // The stroke reaches half its width inside the body, so an inset of 1.5 strokes leaves a
        // stroke-wide gap around the fill. In the example, inner is 3, and a level of 50 ends the
        // fill at left + 3 + 37 × 0.5 = left + 21.5.
        float inner = stroke * 1.5f;
        float levelRight = left + inner + (right - left - 2 * inner) * mLevel / 100f;
        rect.set(left + inner, top + inner, levelRight, bottom - inner);
        if (mLevel > 0) canvas.drawRect(rect, paintLevel);
    }

}
