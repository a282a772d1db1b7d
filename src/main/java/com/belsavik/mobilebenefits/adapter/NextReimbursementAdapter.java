/*
 * Renders a list of ListItem rows in two layouts and sends taps to a screen. getItemViewType puts
 * an item in type 0 when its content equals the next-reimbursement key and in type 1 otherwise,
 * and getView picks the matching builder, which fills text from the item's first Line. isEnabled
 * lets only clickable items be tapped. onItemClick turns the item's content key into a ScreenType
 * and asks the ScreenActivity given to the constructor to open the item's URI.
 */
package com.belsavik.mobilebenefits.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

import java.util.List;

public class NextReimbursementAdapter extends ArrayAdapter<ListItem> implements AdapterView.OnItemClickListener {

    /**
     * Receives every tap: onItemClick calls its openUri.
     */
    private ScreenActivity screenActivity;

    public NextReimbursementAdapter(Context context, List<ListItem> listItems, ScreenActivity screenActivity) {
        // Both view builders inflate their own layouts, so getView here never uses the base
        // class's default inflation.
        super(context, R.layout.item_nextreimbursement, listItems);
        this.screenActivity = screenActivity;
    }

    /**
     * Returning false makes the list ask isEnabled for each row, which is how non-clickable items
     * become untappable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Reuses convertView when given; it is always a type 0 view because getItemViewType and
     * getViewTypeCount keep recycled views separated by type.
     */
    private View getNextReimbursementView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_nextreimbursement, null);
        }
        ListItem listItem = getItem(position);
        if (listItem != null) {
            List<Line> lines = listItem.lines;
            // Items with null or empty lines leave a recycled view's earlier text in place; only
            // the first Line is shown, its name as the plan name and its value as the amount.
            if (lines != null && !lines.isEmpty()) {
                TextView textView = convertView.findViewById(R.id.textview_nextreimbursement_planname);
                textView.setText(listItem.lines.get(0).name);
                // The plan name's tint depends on whether the item is clickable.
                ThemeColorizer.tintTextViewByState(textView, listItem.getIsClickable());
                textView = convertView.findViewById(R.id.textview_nextreimbursement_dollaramount);
                textView.setText(listItem.lines.get(0).value);
                ThemeColorizer.tintSecondaryText(textView);
            }
        }
        return convertView;
    }

    /**
     * Maps a content key to a screen type: next-reimbursement rows open an Account screen,
     * view-more rows an Html screen, and any other key a Generic screen.
     */
    private ScreenType getScreenType(String content) {
        switch (content) {
            case "MessageCenterMiddleScreenNextReimbursement":
                return ScreenType.Account;

            case "MessageCenterMiddleScreenViewMore":
                return ScreenType.Html;

            default:
                return ScreenType.Generic;
        }
    }

    /**
     * Type 0 is the next-reimbursement layout and type 1 the view-more layout; both stay below the
     * count of 2 from getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        ListItem item = getItem(position);
        if(!isNextReimbursement(item)) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItemViewType(position) == 0) {
            return getNextReimbursementView(position, convertView, parent);
        }
        return getViewMoreView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A null item, or one whose getIsClickable is false, cannot be tapped.
     */
    @Override
    public boolean isEnabled(int position) {
        ListItem listItem = getItem(position);
        return listItem != null && listItem.getIsClickable();
    }

    private boolean isNextReimbursement(ListItem item) {
        return "MessageCenterMiddleScreenNextReimbursement".equals(item.content);
    }


    /**
     * The raw list position goes through ListPositionHelper.toAdapterPosition before getItem, so
     * the index matches this adapter's own items; an item with content
     * "MessageCenterMiddleScreenViewMore" then opens its URI as an Html screen under its
     * screenTitle.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem item = getItem(ListPositionHelper.toAdapterPosition(parent, position));
        screenActivity.openUri(item.getUri(), item.screenTitle, getScreenType(item.content), NavigationActivity.NavigationSource.Other);
    }

    /**
     * Builds a type 1 row from item_nextreimbursementviewmore that shows only the first Line's
     * name, tinted through tintTextView.
     */
    private View getViewMoreView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_nextreimbursementviewmore, null);
        }
        ListItem listItem = getItem(position);
        if (listItem != null) {
            List<Line> lines = listItem.lines;
            if (lines != null && !lines.isEmpty()) {
                TextView textView = convertView.findViewById(R.id.textview_nextreimbursement_viewmore);
                textView.setText(listItem.lines.get(0).name);
                ThemeColorizer.tintTextView(textView);
            }
        }
        return convertView;
    }
}
