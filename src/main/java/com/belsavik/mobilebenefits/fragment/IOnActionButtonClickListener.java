package com.belsavik.mobilebenefits.fragment;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

/**
 * Implemented by the activity that hosts a ResourceDetailFragment; receives the list item behind
 * the fragment's action button.
 */
public interface IOnActionButtonClickListener {
    void onActionButtonClick(ListItem listItem);
}
