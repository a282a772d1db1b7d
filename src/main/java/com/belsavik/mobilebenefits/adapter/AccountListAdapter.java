/*
 * Shows a growing list of account rows in a RecyclerView, each with a name, an amount, an optional
 * sub-line and a click action for the whole row. Callers build AccountItem values and append them
 * with addItem. The RecyclerView then asks onCreateViewHolder for rows inflated from the account
 * layout and onBindViewHolder to fill a reused holder from the item at that position. The shown
 * code only appends items, so a position keeps its item once handed out.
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
 * Simple recyclerview adapter for an account list.
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {
    /**
     * Backing store read by getItemCount and onBindViewHolder; it changes only through addItem, so
     * the insert notification always matches the list.
     */
    private List<AccountItem> items = new ArrayList<>();

    @Override
    public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_account, viewGroup, false);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountViewHolder accountViewHolder, int i) {
        accountViewHolder.bind(items.get(i));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(AccountItem item) {
        items.add(item);
        // The new item sits at the last index: with three items already present, the list grows to
        // four and position 3 is reported inserted.
        notifyItemInserted(items.size() - 1);
    }

    static class AccountViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private TextView nameView;
        private TextView amountView;
        private TextView subnameView;

        private AccountViewHolder(@NonNull View itemView) {
            super(itemView);
            rowView = itemView;
            nameView = itemView.findViewById(R.id.textview_account_name);
            amountView = itemView.findViewById(R.id.textview_account_amount);
            subnameView = itemView.findViewById(R.id.textview_account_subname);
        }

        /**
         * Every view is set on each bind because holders are reused for other rows, and anything
         * left unset would keep the previous row's values.
         */
        private void bind(AccountItem item) {
            nameView.setText(item.name);
            ThemeColorizer.tintPrimaryText(nameView);
            amountView.setText(item.amount);
            ThemeColorizer.tintSecondaryText(amountView);
            subnameView.setText(item.subname);
            ThemeColorizer.tintTertiaryText(subnameView);
            // Hides the sub-line for null or empty text so the row collapses instead of leaving a
            // blank gap; the one-argument constructor therefore always gives a hidden sub-line.
            subnameView.setVisibility(item.subname == null || item.subname.isEmpty() ? View.GONE : View.VISIBLE);
            rowView.setOnClickListener(item.clickListener);
        }
    }

    public static class AccountItem {
        private String name;
        private String amount;
        private String subname;
        private View.OnClickListener clickListener;

        /**
         * Name-only row: amount, sub-line and click listener are all null.
         */
        public AccountItem(String name) {
            this(name, null, null, null);
        }

        public AccountItem(String name, String amount, String subname, View.OnClickListener clickListener) {
            this.name = name;
            this.amount = amount;
            this.subname = subname;
            this.clickListener = clickListener;
        }
    }
}
