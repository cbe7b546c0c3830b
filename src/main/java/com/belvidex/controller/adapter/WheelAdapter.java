/*
 * Wheel adapter over a string array that draws items at text size 20, keeping a current value
 * fixed at construction and the index of the item most recently requested.
 */
package com.belvidex.controller.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvidex.controller.adapter.widget.adapters.ArrayWheelAdapter;

public class WheelAdapter extends ArrayWheelAdapter<String> {

    int currentValue;
    int currentItem;

    public WheelAdapter(Context context, String[] items, int currentValue) {
        super(context, items);
        this.currentValue = currentValue;
        setTextSize(20);
    }

    @Override
    protected void configureTextView(TextView view) {
        super.configureTextView(view);
        if (currentItem == currentValue) {
            view.setTypeface(Typeface.SANS_SERIF);
        } else {
            view.setTypeface(Typeface.SANS_SERIF);
        }
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // Records the index before delegating, so currentItem always holds the last requested
        // item.
        currentItem = index;
        return super.getItem(index, cachedView, parent);
    }

}
