package com.belsavik.mobilebenefits.adapter;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

/**
 * Common interface for adapters based on a ScreenList list
 */
public interface ScreenListCallback {
    /**
     * Receives the screen lists once they have been loaded.
     */
    void onScreenListsLoaded(List<ScreenList> screenLists);
}
