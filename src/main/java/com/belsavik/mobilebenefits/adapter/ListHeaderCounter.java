package com.belsavik.mobilebenefits.adapter;

import android.widget.ListView;

/**
 * Implemented by ListView adapters that can find the row with the first input validation error
 */
public interface ListHeaderCounter {
    /**
     * List position of the first item with an input validation error in the given ListView, or -1
     * if there is none.
     */
    int getFirstErrorPosition(ListView listView);
}
