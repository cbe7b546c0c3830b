package com.belvidex.controller.adapter.widget.adapters;

import android.content.Context;

/**
 * Wheel adapter showing (increment * (minValue + index)) % modulo, e.g. increment 5, modulo 60,
 * value 13 gives 5.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	
	public static final int DEFAULT_MAX_VALUE = 9;

    private static final int DEFAULT_MIN_VALUE = 0;

    // Values
    private int minValue;
    private int maxValue;
    private int modulo;

    // format
    private String format;
    private int increment = 1;

    /**
     * Constructor
     * @param context the current context
     */
    public NumericWheelAdapter(Context context) {
        this(context, DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }
    
    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue) {
        // Passes 1000 as max, but modulo is then reset to 1000 after the chained constructor set
        // it to 24.
        this(context, minValue, 1000, null);
        this.modulo = 1000;
        this.increment = 1;
    }

    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string
     */
    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);
        
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        // Defaults to 24 so values wrap like hours; maxValue is not used in getItemText.
        this.modulo = 24;
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, int increment, int modulo) {
        this(context, minValue, maxValue, format);
        this.increment = increment;
        this.modulo = modulo;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            int value = minValue + index;
            // The multiplication can overflow int for large values before the modulo is applied; a
            // negative result shows as negative.
            return format != null ? String.format(format, increment*value%modulo) : Integer.toString(increment*value%modulo);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // Fixed count regardless of minValue and maxValue, so the wheel repeats the modulo cycle.
        return 1000;
    }
}
