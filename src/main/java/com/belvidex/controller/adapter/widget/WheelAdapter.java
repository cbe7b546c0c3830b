package com.belvidex.controller.adapter.widget;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {

	/**
	 * Returns items count
	 * @return the items count
	 */
	int getItemsCount();
	
	/**
	 * Returns an item
	 * @param index the item index 
	 * @return the wheel item text or null
	 */
	String getItem(int index);
	
	/**
	 * Returns maximum item length.
	 * @return the maximum item length
	 */
	int getMaximumLength();
}
