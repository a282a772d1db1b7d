/*
 * Shows realign rows in a RecyclerView that mixes two kinds: editable realign items and blocked
 * items. Both kinds sit in one Object list, and getItemViewType reports each item's layout
 * resource id. onCreateViewHolder uses that id both to inflate the row and to pick the matching
 * holder class. onBindViewHolder then dispatches on the holder type and casts the item, which
 * relies on the view type and the item at a position agreeing. Items enter only through
 * addRealignItem and addBlockedItem and are dropped all at once by clearItems.
 */
package com.belsavik.mobilebenefits.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.NumberFormatter;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter to display realign items
 */
public class RealignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds only RealignItem and BlockedRealignItem instances; the private addItem behind the two
     * typed adders keeps anything else out, and the view type lookup depends on that.
     */
    private List<Object> items = new ArrayList<>();

    private void addItem(Object item) {
        items.add(item);
        // Announces just the appended position, for example index 2 when a third item is added.
        notifyItemInserted(items.size() - 1);
    }

    public void clearItems() {
        items.clear();
        // Whole-list change notification, since every position is gone at once.
        notifyDataSetChanged();
    }

    public void addRealignItem(RealignItem item) {
        addItem(item);
    }

    public void addBlockedItem(BlockedRealignItem item) {
        addItem(item);
    }

    /**
     * The layout resource id doubles as the view type, so no separate mapping from type to layout
     * is needed.
     */
    @Override
    public int getItemViewType(int position) {
        final Object item = items.get(position);
        if (item instanceof RealignItem) {return R.layout.item_investmentsrealign;}
        if (item instanceof BlockedRealignItem) {return R.layout.item_investmentsrealignblocked;}
        // Reached only if an item of another class were in the list.
        throw new IllegalStateException("Unexpected position: " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is a layout id from getItemViewType, so it goes straight to the inflater.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        switch (viewType) {
            case R.layout.item_investmentsrealign: return new RealignViewHolder(view);
            case R.layout.item_investmentsrealignblocked: return new BlockedRealignViewHolder(view);
        }
        // Only the two layout ids handed out by getItemViewType are expected here.
        throw new IllegalStateException("Unexpected viewType: " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Object item = items.get(position);
        // The holder was created for this position's view type, so the cast to the matching item
        // class holds.
        if (holder instanceof RealignViewHolder) {
            ((RealignViewHolder)holder).bind((RealignItem)item);
        }
        else if (holder instanceof BlockedRealignViewHolder) {
            ((BlockedRealignViewHolder)holder).bind((BlockedRealignItem)item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Row for an item that cannot be realigned: it shows current values and a button that explains
     * why.
     */
    private static class BlockedRealignViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private TextView nameView;
        private TextView currentPercentView;
        private TextView currentLabelView;
        private MaterialButton blockButton;

        private BlockedRealignViewHolder(@NonNull View rowView) {
            super(rowView);
            this.rowView = rowView;
            nameView = rowView.findViewById(R.id.textview_investmentsrealignblockeditem_name);
            currentPercentView = rowView.findViewById(R.id.textview_investmentsrealignblockeditem_currentpercent);
            currentLabelView = rowView.findViewById(R.id.textview_investmentsrealignblockeditem_currentlabel);
            blockButton = rowView.findViewById(R.id.button_investmentsrealignblockeditem_blocked);
        }

        /**
         * The item is final because the button's lambda captures it; each bind sets a fresh
         * listener, so a reused holder shows the message of its current item.
         */
        private void bind(final BlockedRealignItem item) {
            nameView.setText(item.name);
            ThemeColorizer.tintTextView(nameView);

            currentPercentView.setText(item.currentPercent);
            ThemeColorizer.tintSecondaryText(currentPercentView);
            currentLabelView.setText(item.currentLabel);
            ThemeColorizer.tintSecondaryText(currentLabelView);

            ThemeColorizer.tintButton(blockButton);
            blockButton.setOnClickListener(view -> {
                // The dialog is built from the row's context, which the inflater took from the
                // RecyclerView.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(rowView.getContext());
                dialogBuilder.setTitle(R.string.investmentsrealignblockeditem_blockedpopuptitle);
                dialogBuilder.setMessage(item.blockedMessage);
                // The OK button has an empty listener because AlertDialog dismisses itself when a
                // dialog button is pressed.
                dialogBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {});
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            });
            // Separate from the button: a tap on the row body runs the item's own listener, while
            // the button only shows the dialog.
            rowView.setOnClickListener(item.clickListener);
        }
    }

    public static class BlockedRealignItem {
        private String name;
        private String currentPercent;
        private String currentLabel;
        /**
         * Text shown as the dialog body when the block button is pressed.
         */
        private String blockedMessage;
        private View.OnClickListener clickListener;

        public BlockedRealignItem(String name, String currentPercent, String currentLabel, String blockedMessage, View.OnClickListener clickListener) {
            this.name = name;
            this.currentPercent = currentPercent;
            this.currentLabel = currentLabel;
            this.blockedMessage = blockedMessage;
            this.clickListener = clickListener;
        }
    }

    /**
     * Row for an item that can be realigned, showing its current values next to the new
     * percentage.
     */
    private static class RealignViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private TextView nameView;
        private TextView currentPercentView;
        private TextView currentLabelView;
        private TextView newPercentView;

        private RealignViewHolder(@NonNull View rowView) {
            super(rowView);
            this.rowView = rowView;
            nameView = rowView.findViewById(R.id.textview_investmentsrealignitem_name);
            currentPercentView = rowView.findViewById(R.id.textview_investmentsrealignitem_currentpercent);
            currentLabelView = rowView.findViewById(R.id.textview_investmentsrealignitem_currentlabel);
            newPercentView = rowView.findViewById(R.id.textview_investmentsrealignitem_newpercentage);
        }

        private void bind(RealignItem item) {
            nameView.setText(item.name);
            ThemeColorizer.tintTextView(nameView);
            currentPercentView.setText(item.currentPercent);
            ThemeColorizer.tintSecondaryText(currentPercentView);
            currentLabelView.setText(item.currentLabel);
            ThemeColorizer.tintSecondaryText(currentLabelView);
            // newPercent is an int and becomes display text here, while the current percent
            // arrives already formatted.
            newPercentView.setText(NumberFormatter.formatPercent(item.newPercent));
            ThemeColorizer.tintSecondaryText(newPercentView);
            rowView.setOnClickListener(item.clickListener);
        }
    }

    public static class RealignItem {
        private String name;
        private String currentPercent;
        private String currentLabel;
        /**
         * Whole-number percent passed to NumberFormatter.formatPercent when bound.
         */
        private int newPercent;
        private View.OnClickListener clickListener;

        public RealignItem(String name, String currentPercent, String currentLabel, int newPercent, View.OnClickListener clickListener) {
            this.name = name;
            this.currentPercent = currentPercent;
            this.currentLabel = currentLabel;
            this.newPercent = newPercent;
            this.clickListener = clickListener;
        }
    }
}
