/*
 * Lists claims in a ListView, marks those that still need a receipt and lets only those be tapped.
 * getView builds each row from a ListItem: the first line is the title and the other non-empty
 * lines are joined beneath it. A reason line is shown only when the item's content marks it as
 * needing a receipt. isEnabled applies the same test, so other rows cannot be clicked.
 * onItemClick, when used as the list's item click listener, maps the tapped list position back to
 * an adapter position and asks the screen activity to open the item.
 */
package com.belsavik.mobilebenefits.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

import java.util.List;

/**
 * Adapter for the list of claims requiring receipts
 */
public class ClaimsRequiringReceiptsAdapter extends ArrayAdapter<ListItem> implements AdapterView.OnItemClickListener {

    /**
     * Activity that opens a tapped item, kept apart from the adapter's context.
     */
    private ScreenActivity activity;

    public ClaimsRequiringReceiptsAdapter(Context context, List<ListItem> items, ScreenActivity activity) {
        super(context, R.layout.item_claimsrequiringreceipts, items);
        this.activity = activity;
    }

    private boolean isClaimRequiringReceipt(ListItem item) {
        // Exact, case-sensitive match; a null content gives false instead of an error because the
        // literal is the receiver.
        return "ClaimRequiringReceipt".equals(item.content);
    }

    @Override
    public boolean areAllItemsEnabled(){
        // Returning false makes the ListView ask isEnabled for each row instead of treating every
        // row as enabled.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ListItem item = getItem(position);
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.item_claimsrequiringreceipts, null);
        }
        if (item != null) {
            TextView textViewReason = rowView.findViewById(R.id.textview_claimsrequiringreceipts_reason);
            if (!isClaimRequiringReceipt(item)) {
                textViewReason.setVisibility(View.GONE);
            }
            else {
                textViewReason.setVisibility(View.VISIBLE);
            }
            ThemeColorizer.tintErrorText(textViewReason);

            TextView titlelineView = rowView.findViewById(R.id.textview_claimsrequiringreceipts_titleline);
            titlelineView.setText(item.lines.get(0).name);
            ThemeColorizer.tintTextView(titlelineView);

            StringBuilder fields = new StringBuilder();
            // Starts at 1 to skip the title, drops null or empty lines and joins the rest with
            // newlines, so lines ["Claim", "", "Visit", null, "Due"] give the text "Visit\nDue".
            for (int i = 1; i < item.lines.size(); i++) {
                String fieldValue = item.lines.get(i).name;
                if (fieldValue == null || fieldValue.isEmpty()) continue;
                if (fields.length() > 0) fields.append("\n");
                fields.append(fieldValue);
            }
            TextView fieldsTextView = rowView.findViewById(R.id.textview_claimsrequiringreceipts_lines);
            fieldsTextView.setText(fields.toString());
            ThemeColorizer.tintTertiaryText(fieldsTextView);
        }
        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        ListItem item = getItem(position);
        return isClaimRequiringReceipt(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ListView's position counts header rows but getItem does not; with one header, list
        // position 3 is adapter position 2.
        int adapterPosition = ListPositionHelper.toAdapterPosition(parent, position);
        ListItem item = getItem(adapterPosition);
        activity.openListItem(item, NavigationActivity.NavigationSource.Other);
    }
}
