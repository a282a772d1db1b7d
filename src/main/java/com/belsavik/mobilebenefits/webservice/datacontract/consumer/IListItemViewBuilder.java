package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Builds the row view of a list item; chosen by the item's {@link ListItemViewBuilderType}.
 */
public interface IListItemViewBuilder
{
    FrameLayout buildView(ListItem listItem, int position, View recycledView, ViewGroup parent);
}
