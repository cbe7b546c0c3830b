/*
 * Draws its rows from an off-screen LinearLayout that buildItems rebuilds around currentItem and
 * that is shifted by scrollingOffset, instead of using child views. onMeasure and onDraw rebuild
 * the rows when itemsDirty was set by an item change, a new adapter or the adapter's observer, or
 * when the width changed. Touch events drive doScroll while dragging and finishScrolling on
 * release; both move the wheel through setCurrentItem, so the changing listeners hear every step.
 * The row height is the average of the built rows, so rows are expected to be equal in height.
 */
package com.belvidex.controller.adapter.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belvidex.controller.adapter.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel: shows VISIBLE_ITEMS rows of its adapter around the current item, which sits in
 * the middle between two lines. Dragging turns the wheel one item per row height and it settles
 * on the nearest item when released; a tap without drag reports the item under the finger.
 */
public class WheelView extends View {

    /**
     * Odd, so the current item has the same number of rows above and below it; the wheel is this
     * many row heights tall.
     */
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;

    // Pixels the rows are shifted from their resting place while dragging; positive is down,
    // towards the previous items.
    private int scrollingOffset = 0;
    private boolean isScrollingPerformed = false;
    private float downY;
    private float lastTouchedY;
    private final int touchSlop;

    // The rows around the current item, laid out off screen and drawn onto the wheel.
    private final LinearLayout itemsLayout;
    private boolean itemsDirty = true;
    /**
     * Starts at 1 and never drops below it, because doScroll and the tap position divide by it.
     */
    private int itemHeight = 1;

    private final Paint paintCenter = new Paint();

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Item views or their count may have changed, so the rows are rebuilt and the size is
            // measured again.
            itemsDirty = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        paintCenter.setColor(Color.GRAY);
        paintCenter.setStrokeWidth(2);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {

        // The old adapter is unhooked, so its changes no longer mark this wheel dirty.
        if (this.viewAdapter != null) this.viewAdapter.unregisterDataSetObserver(dataObserver);
        this.viewAdapter = viewAdapter;
        if (viewAdapter != null) viewAdapter.registerDataSetObserver(dataObserver);

        itemsDirty = true;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves the wheel to index at once. An index outside the adapter's items is ignored.
     */
    public void setCurrentItem(int index) {

        // With a missing or empty adapter nothing moves.
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) return;

        // The offset is cleared even when the index does not change, which is why doScroll sets
        // its own offset after calling this.
        scrollingOffset = 0;
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            itemsDirty = true;
            // Listeners hear only real changes, with the old and the new index.
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    /**
     * Rebuilds the rows from current - VISIBLE_ITEMS / 2 - 1 to current + VISIBLE_ITEMS / 2 + 1
     * (one more on each side for the drag), with empty rows past either end, reusing the old
     * views.
     */
    private void buildItems(int width) {

        List<View> old = new ArrayList<>();
        for (int i = 0; i < itemsLayout.getChildCount(); i++) old.add(itemsLayout.getChildAt(i));
        itemsLayout.removeAllViews();

        // With five visible items half is 3, so seven rows are built, from current - 3 to current
        // + 3. The outer two are off screen until a drag shifts the rows.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = 0; i <= 2 * half; i++) {
            int index = currentItem - half + i;
            // Old views are handed back by row position as convertView, for the adapter to reuse.
            View convertView = i < old.size() ? old.get(i) : null;
            View view = null;
            if (viewAdapter != null && index >= 0 && index < viewAdapter.getItemsCount()) {
                view = viewAdapter.getItem(index, convertView, itemsLayout);
            }
            if (view == null && viewAdapter != null) view = viewAdapter.getEmptyItem(convertView, itemsLayout);
            // A plain view keeps the row count at seven even without an adapter.
            if (view == null) view = new View(getContext());
            itemsLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Measured at the wheel's width with free height, and laid out by hand because this layout
        // is never attached.
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());

        // Average row height: seven rows 350 pixels tall in all count as 50 each.
        itemHeight = Math.max(1, itemsLayout.getMeasuredHeight() / itemsLayout.getChildCount());
        itemsDirty = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified or zero width falls back to 100 pixels for the build.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) width = 100;
        buildItems(width);

        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (itemsDirty || itemsLayout.getWidth() != getWidth()) buildItems(getWidth());

        int half = VISIBLE_ITEMS / 2 + 1;
        // Example: a height of 250 and an itemHeight of 50 give centerTop 100. The translation 100
        // - 150 = -50 puts row 0 above the top and row 3, the current item, between the lines at
        // 100 and 150.
        int centerTop = (getHeight() - itemHeight) / 2;

        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.translate(0, centerTop - half * itemHeight + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();

        canvas.drawLine(0, centerTop, getWidth(), centerTop, paintCenter);
        canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, paintCenter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false lets a disabled or empty wheel pass the gesture on; returning true below
        // keeps the rest of the gesture coming to this view.
        if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) return false;

        float y = event.getY();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downY = y;
                lastTouchedY = y;
                // Stops a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE:
                // A drag begins only once the finger moves past the touch slop from the down
                // point, so small jitter still counts as a tap.
                if (!isScrollingPerformed && Math.abs(y - downY) > touchSlop) {
                    isScrollingPerformed = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                if (isScrollingPerformed) {
                    doScroll((int) (y - lastTouchedY));
                    lastTouchedY = y;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!isScrollingPerformed) {
                    // Counted in rows from the middle: with height 250, itemHeight 50 and a tap at
                    // y 230, (230 - 125) / 50 = 2.1 rounds to 2, the item two below the current
                    // one.
                    int index = currentItem + Math.round((y - getHeight() / 2f) / itemHeight);
                    if (index >= 0 && index < viewAdapter.getItemsCount()) {
                        for (OnWheelClickedListener listener : clickingListeners) {
                            listener.onItemClicked(this, index);
                        }
                    }
                } else {
                    finishScrolling();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (isScrollingPerformed) finishScrolling();
                break;
        }

        return true;
    }

    /**
     * Shifts the rows by delta pixels; every whole row passed makes the next (or previous) item
     * the current one. The wheel stops at the first and last items.
     */
    private void doScroll(int delta) {

        int offset = scrollingOffset + delta;
        // Integer division truncates toward zero, so an item is passed only once the offset
        // reaches a full row height in either direction.
        int count = offset / itemHeight;
        // A positive offset, from dragging down, lowers the index.
        int position = currentItem - count;
        int itemsCount = viewAdapter.getItemsCount();

        // Past either end the wheel stays on that end with no offset.
        if (position < 0) {
            position = 0;
            offset = 0;
            count = 0;
        } else if (position >= itemsCount) {
            position = itemsCount - 1;
            offset = 0;
            count = 0;
        }

        setCurrentItem(position);
        // Example with itemHeight 50: an offset of 30 plus a delta of 45 gives 75 and count 1, so
        // the previous item becomes current and 25 pixels remain.
        scrollingOffset = offset - count * itemHeight;

        // Past the first or last item the rows do not move further.
        if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == itemsCount - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
        }
        invalidate();
    }

    /**
     * Settles on the item nearest to the middle and tells the scrolling listeners.
     */
    private void finishScrolling() {

        int position = currentItem;
        // More than half a row in either direction moves one item: an offset of 30 with itemHeight
        // 50 passes 25 and settles on the previous item.
        if (scrollingOffset > itemHeight / 2) position--;
        else if (scrollingOffset < -itemHeight / 2) position++;

        // Clamped to the items; the count is above zero here because touches are ignored on an
        // empty adapter.
        setCurrentItem(Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, position)));
        scrollingOffset = 0;
        isScrollingPerformed = false;
        invalidate();

        // Listeners hear the end only after the wheel has settled.
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingFinished(this);
        }
    }

}
