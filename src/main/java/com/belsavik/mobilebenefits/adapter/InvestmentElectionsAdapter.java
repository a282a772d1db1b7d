/*
 * Shows investment election rows in a RecyclerView, each with a name, a percentage, a symbol and a
 * row click action. Callers append ElectionItem values through addItem. The RecyclerView inflates
 * rows from the elections dashboard layout in onCreateViewHolder and fills them in
 * onBindViewHolder from the item at the same position. The percentage arrives as ready-made text,
 * so any formatting happens before the item is built.
 */
package com.belsavik.mobilebenefits.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Recyclerview adapter for investment elections dashboard
 */
public class InvestmentElectionsAdapter extends RecyclerView.Adapter<InvestmentElectionsAdapter.ElectionViewHolder> {
    /**
     * Grows only through addItem; its size is the item count the RecyclerView sees.
     */
    private List<ElectionItem> items = new ArrayList<>();

    @NonNull
    @Override
    public InvestmentElectionsAdapter.ElectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_investmentsdashboardelections, parent, false);
        return new ElectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ElectionViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Plain holder of display strings and the listener; the view holder reads its private fields
     * directly, which the enclosing class allows.
     */
    public static class ElectionItem {
        private String name;
        private String percentage;
        private String symbol;
        private View.OnClickListener clickListener;

        public ElectionItem(String name, String percentage, String symbol, View.OnClickListener clickListener) {
            this.name = name;
            this.percentage = percentage;
            this.symbol = symbol;
            this.clickListener = clickListener;
        }
    }

    static class ElectionViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private TextView nameView;
        private TextView percentageView;
        private TextView symbolView;

        private ElectionViewHolder(@NonNull View itemView) {
            super(itemView);
            rowView = itemView;
            nameView = itemView.findViewById(R.id.textview_investmentsdashboardelections_name);
            percentageView = itemView.findViewById(R.id.textview_investmentsdashboardelections_percentage);
            symbolView = itemView.findViewById(R.id.textview_investmentsdashboardelections_symbol);
        }

        /**
         * All three texts and the listener are reassigned on every bind so a reused holder shows
         * nothing from its previous row.
         */
        private void bind(ElectionItem item) {
            nameView.setText(item.name);
            // The name uses the general text tint, while percentage and symbol get the secondary
            // and tertiary tints.
            ThemeColorizer.tintTextView(nameView);
            percentageView.setText(item.percentage);
            ThemeColorizer.tintSecondaryText(percentageView);
            symbolView.setText(item.symbol);
            ThemeColorizer.tintTertiaryText(symbolView);
            rowView.setOnClickListener(item.clickListener);
        }
    }

    public void addItem(ElectionItem item) {
        items.add(item);
        // Notifies only the last position, for example index 4 after a fifth item is added, so
        // earlier rows are left as they are.
        notifyItemInserted(items.size() - 1);
    }
}
