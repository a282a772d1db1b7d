/*
 * Holds a growing list of QuickLinkItem entries and shows each one as an icon and label row in a
 * RecyclerView. Callers build each item with an icon resource, a description, a label and a click
 * listener, then append it with addItem, which notifies the single inserted position.
 * onBindViewHolder hands the item at the bound position to its holder's bind.
 */
package com.belsavik.mobilebenefits.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;

import java.util.ArrayList;
import java.util.List;

public class QuickLinksAdapter extends RecyclerView.Adapter<QuickLinksAdapter.QuickLinkViewHolder> {

    static class QuickLinkViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private ImageView iconView;
        private TextView labelView;

        private QuickLinkViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iconView = itemView.findViewById(R.id.imageview_quicklinks);
            labelView = itemView.findViewById(R.id.textview_quicklinks);
        }

        /**
         * Every view field is reset on each bind, including the click listener, so a recycled row
         * never keeps a previous item's action; a null listener leaves the row with no action.
         */
        private void bind(QuickLinkItem item) {
            iconView.setImageResource(item.iconResId);
            iconView.setContentDescription(item.iconDescription);
            // Tinting is applied after the image resource is set, so the new drawable is the one
            // tinted.
            ThemeColorizer.tintImageView(iconView);
            labelView.setText(item.label);
            ThemeColorizer.tintTextView(labelView);
            itemView.setOnClickListener(item.onClickListener);
        }
    }

    /**
     * Its fields are set only in the constructor and read only by the holder's bind.
     */
    public static class QuickLinkItem {

        private int iconResId;
        private String iconDescription;
        private String label;
        private View.OnClickListener onClickListener;

        public QuickLinkItem(int iconResId, String iconDescription, String label, View.OnClickListener onClickListener) {
            this.iconResId = iconResId;
            this.iconDescription = iconDescription;
            this.label = label;
            this.onClickListener = onClickListener;
        }
    }

    private List<QuickLinkItem> items;

    public QuickLinksAdapter() {
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends at the end and notifies just that index; for example, adding to a list of 3 items
     * inserts at position 3.
     */
    public void addItem(QuickLinkItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public void onBindViewHolder(QuickLinkViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public QuickLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuickLinkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quicklinks, parent, false));
    }
}
