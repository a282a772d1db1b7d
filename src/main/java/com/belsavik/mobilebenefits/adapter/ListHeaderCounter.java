package com.belsavik.mobilebenefits.adapter;

import android.widget.ListView;

/**
 * Interface for implementing header count control in a ListView adapter
 */
public interface ListHeaderCounter {
    /**
     * Number of header rows the adapter accounts for in the given ListView.
     */
    int getHeaderCount(ListView listView);
}
