/*
 * Lists investment portfolios in a RecyclerView as rows of name, amount and symbol, with a click
 * action on each row. Items are appended through addItem, which reports the single new position.
 * The RecyclerView creates holders from the portfolio dashboard layout and binds each one from the
 * item list by position. The adapter has no way to remove or replace items once added.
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
 * Recyclerview adapter for investment portfolios dashboard
 */
public class InvestmentPortfolioAdapter extends RecyclerView.Adapter<InvestmentPortfolioAdapter.PortfolioViewHolder> {
    /**
     * Only addItem writes here, keeping getItemCount in line with the notified inserts.
     */
    private List<PortfolioItem> items = new ArrayList<>();

    @Override
    public InvestmentPortfolioAdapter.PortfolioViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_investmentsdashboardportfolio, viewGroup, false);
        return new PortfolioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PortfolioViewHolder viewHolder, int i) {
        viewHolder.bind(items.get(i));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(PortfolioItem item) {
        items.add(item);
        // Size minus one is the index just filled; on an empty list the first item reports
        // position 0.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Unchanged after construction; the amount is display text rather than a number, so no
     * arithmetic is done on it here.
     */
    public static class PortfolioItem {
        private String name;
        private String amount;
        private String symbol;
        private View.OnClickListener clickListener;

        public PortfolioItem(String name, String amount, String symbol, View.OnClickListener clickListener) {
            this.name = name;
            this.amount = amount;
            this.symbol = symbol;
            this.clickListener = clickListener;
        }
    }

    static class PortfolioViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private TextView nameView;
        private TextView amountView;
        private TextView symbolView;

        private PortfolioViewHolder(@NonNull View itemView) {
            super(itemView);
            rowView = itemView;
            nameView = itemView.findViewById(R.id.textview_investmentsdashboardportfolio_name);
            amountView = itemView.findViewById(R.id.textview_investmentsdashboardportfolio_amount);
            symbolView = itemView.findViewById(R.id.textview_investmentsdashboardportfolio_symbol);
        }

        /**
         * Overwrites each text and the listener every time because the RecyclerView reuses holders
         * across positions.
         */
        private void bind(PortfolioItem item) {
            nameView.setText(item.name);
            ThemeColorizer.tintTextView(nameView);
            amountView.setText(item.amount);
            ThemeColorizer.tintSecondaryText(amountView);
            symbolView.setText(item.symbol);
            ThemeColorizer.tintTertiaryText(symbolView);
            // The whole row is the click target; a null listener replaces one left from an earlier
            // binding.
            rowView.setOnClickListener(item.clickListener);
        }
    }
}
