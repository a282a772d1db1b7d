/*
 * Fills a RecyclerView with chart entry rows, each made of an icon, an optional title, an optional
 * subtitle and a row click action. Callers append ChartItem values through addItem, which notifies
 * the RecyclerView of the one new position. The RecyclerView creates holders from the charts
 * layout and binds them from the item list by position. Title and subtitle are independent: a null
 * one is hidden, so a row can show the icon alone.
 */
package com.belsavik.mobilebenefits.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Recyclerview adapter for the investments charts list
 */
public class ChartListAdapter extends RecyclerView.Adapter<ChartListAdapter.ChartViewHolder> {
    /**
     * Only addItem writes to this list, which keeps getItemCount and the insert notifications in
     * step.
     */
    private List<ChartItem> items = new ArrayList<>();

    @Override
    public ChartViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_charts, viewGroup, false);
        return new ChartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChartViewHolder viewHolder, int i) {
        viewHolder.bind(items.get(i));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(ChartItem item) {
        items.add(item);
        // Reports just the appended position (size minus one), so existing rows are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    class ChartViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;

        ChartViewHolder(@NonNull View itemView) {
            super(itemView);
            rowView = itemView;
            iconView = itemView.findViewById(R.id.imageview_chart_icon);
            titleView = itemView.findViewById(R.id.textview_chart_title);
            subtitleView = itemView.findViewById(R.id.textview_chart_subtitle);
        }

        void bind(ChartItem item) {
            // The icon comes from a drawable resource id, and its description is set with it so
            // accessibility services have text for the image.
            iconView.setImageResource(item.iconResId);
            iconView.setContentDescription(item.iconDescription);
            ThemeColorizer.tintImageView(iconView);

            // Both branches set visibility explicitly because a reused holder may have hidden this
            // view for an earlier item with no title.
            if (item.title != null) {
                titleView.setText(item.title);
                titleView.setVisibility(View.VISIBLE);
                // Tinting runs only when the title is shown; a hidden title keeps whatever tint it
                // had before.
                ThemeColorizer.tintTextView(titleView);
            }
            else {
                titleView.setVisibility(View.GONE);
            }

            if (item.subtitle != null) {
                subtitleView.setText(item.subtitle);
                subtitleView.setVisibility(View.VISIBLE);
                ThemeColorizer.tintTertiaryText(subtitleView);
            }
            else {
                subtitleView.setVisibility(View.GONE);
            }
            // A null listener is passed through as is, replacing any listener from the row this
            // holder showed before.
            rowView.setOnClickListener(item.clickListener);
        }
    }

    public static class ChartItem {
        /**
         * Drawable resource id handed to setImageResource.
         */
        int iconResId;
        String iconDescription;
        String title;
        String subtitle;
        View.OnClickListener clickListener;

        public ChartItem(int iconResId, String iconDescription, String title, String subtitle, View.OnClickListener clickListener) {
            this.iconResId = iconResId;
            this.iconDescription = iconDescription;
            this.title = title;
            this.subtitle = subtitle;
            this.clickListener = clickListener;
        }
    }
}
