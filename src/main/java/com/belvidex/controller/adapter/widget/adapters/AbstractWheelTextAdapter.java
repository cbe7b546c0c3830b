package com.belvidex.controller.adapter.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the wheel adapters whose items are one line of text: subclasses give the count and the
 * text of each item, and this class builds (or reuses) a TextView for it.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    public static final int DEFAULT_TEXT_SIZE = 24;

    protected Context context;

    private int textSize = DEFAULT_TEXT_SIZE;

    private final DataSetObservable dataSetObservable = new DataSetObservable();

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * Text size in sp of the items made from now on.
     */
    public void setTextSize(int textSize) {
        // Rows already built take the new size only when getItem or getEmptyItem styles them
        // again.
        this.textSize = textSize;
    }

    /**
     * Returns the text of the item at index, or null outside the items.
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {

        // Outside the items no view is built and the caller gets null.
        if (index < 0 || index >= getItemsCount()) return null;

        // A recycled view is reused only when it is a TextView; any other view is replaced by a
        // new one.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        CharSequence text = getItemText(index);
        // A null text shows as an empty line, so the row keeps the height of the others.
        view.setText(text == null ? "" : text);
        configureTextView(view);
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {

        // An empty line of the same height keeps the first and last items in the centre.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText("");
        configureTextView(view);
        return view;
    }

    /**
     * Styles an item: one centred line in the chosen size. (Not setSingleLine: its horizontal
     * scrolling text is only brought into view in a window, and the wheel draws its rows off one.)
     */
    protected void configureTextView(TextView view) {
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(textSize);
        view.setMaxLines(1);
        // Padding is in pixels, 8 above and 8 below every row, empty rows included.
        view.setPadding(0, 8, 0, 8);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

}
