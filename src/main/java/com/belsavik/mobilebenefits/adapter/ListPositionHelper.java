/*
 * Converts between ListView positions, which count header rows, and adapter positions, which do
 * not, and finds an item flagged with an input validation error.
 */
package com.belsavik.mobilebenefits.adapter;

import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Helps adjust non-header item click positions when there are headers in the list
 */
class ListPositionHelper {

    /**
     * Returns the key of the first flagged entry met while iterating the map, or -1 when the map
     * is empty or nothing is flagged.
     */
    static int findFirstErrorPosition(HashMap<Integer, ListItem> listItems) {
        for (Map.Entry<Integer, ListItem> listItem : listItems.entrySet()) {
            if (listItem.getValue().getHasInputValidationError()) {
                return listItem.getKey();
            }
        }
        return -1;
    }

    static int toListPosition(@NonNull AdapterView<?> parent, int adapterPosition) {
        // Adds the header count, so with two headers adapter position 0 is list position 2. The
        // parent must be a ListView or the cast throws.
        return adapterPosition + ((ListView) parent).getHeaderViewsCount();
    }

    static int toAdapterPosition(@NonNull AdapterView<?> parent, int listPosition) {
        return listPosition - ((ListView) parent).getHeaderViewsCount();
    }
}
