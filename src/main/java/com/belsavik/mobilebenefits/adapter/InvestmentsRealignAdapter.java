/*
 * Shows a list of investment rows. Each row has read-only figures for the current election, a
 * themed button and an editable desired-percentage field. Rows are added through addItem, and the
 * RecyclerView then creates holders from one layout and binds them to items by position. Each
 * holder keeps the item it shows, and its text watcher writes every edit back into that item's
 * desiredPercentage. The item list, not the views, therefore holds the user's entries, and callers
 * read them from the public items list.
 */
package com.belsavik.mobilebenefits.adapter;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.TextFieldInput;

import java.util.ArrayList;
import java.util.List;

public class InvestmentsRealignAdapter extends RecyclerView.Adapter<InvestmentsRealignAdapter.RealignViewHolder>
{
    /**
     * Public and mutable: changes made here directly, rather than through addItem, are not
     * reported to the RecyclerView, so the caller must notify the adapter itself. Items are bound
     * by index, so list order is display order.
     */
    public List<RealignItem> items = new ArrayList<>();

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void addItem(RealignItem item)
    {
        items.add(item);
        // The new item is the last element, so its position is size - 1; e.g. adding to a list of
        // 3 reports an insert at position 3.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public void onBindViewHolder(RealignViewHolder holder, int position)
    {
        holder.bind(items.get(position));
    }

    @Override
    public RealignViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false so the row takes its layout params from the parent while the
        // RecyclerView attaches it itself.
        View itemView = inflater.inflate(R.layout.item_investmentsrealignandupdate, parent, false);

        return new RealignViewHolder(itemView);
    }

    static class RealignViewHolder extends RecyclerView.ViewHolder
    {
        private TextView nameView;
        private TextView symbolView;
        private TextView currentElectionPercentageView;
        private TextView currentElectionPercentageTitleView;
        private TextView currentElectionTotalValueView;
        private TextView currentElectionTotalValueTitleView;
        private MaterialButton viewMoreButton;
        private TextInputEditText desiredPercentageInput;
        /**
         * The item this holder is bound to; null until the first bind, and replaced on every
         * rebind when the holder is recycled.
         */
        private RealignItem item;

        private RealignViewHolder(View itemView)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.textview_investmentsrealignandupdate_name);
            symbolView = itemView.findViewById(R.id.textview_investmentsrealignandupdate_symbol);
            currentElectionPercentageView = itemView.findViewById(R.id.textview_investmentsrealignandupdate_currentelectionpercentageamount);
            currentElectionPercentageTitleView = itemView.findViewById(R.id.textview_investmentsrealignandupdate_currentelectionpercentagetitle);
            currentElectionTotalValueView = itemView.findViewById(R.id.textview_investmentsrealignandupdate_currentelectiontotalvalueamount);
            currentElectionTotalValueTitleView = itemView.findViewById(R.id.textview_investmentsrealignandupdate_currentelectiontotalvaluetitle);

            viewMoreButton = itemView.findViewById(R.id.button_investmentsrealignandupdate_currentelectionviewmore);
            desiredPercentageInput = itemView.findViewById(R.id.textinputedittext_investmentsrealignandupdate_desiredpercentage);
            // What is typed is kept on the item the holder shows, so it outlives the holder being
            // recycled for another item.
            desiredPercentageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the raw text, so a cleared field leaves an empty string rather than
                    // null.
                    item.desiredPercentage = s.toString();
                }
            });
        }

        /**
         * Copies the item's display strings into the views and tints each one, then reconfigures
         * the input and rewires the button. Everything is set again on each call because a
         * recycled holder still carries the previous item's state.
         */
        private void bind(RealignItem item)
        {
            nameView.setText(item.name);
            ThemeColorizer.tintTextView(nameView);

            symbolView.setText(item.symbol);
            ThemeColorizer.tintTertiaryText(symbolView);

            currentElectionPercentageView.setText(item.currentElectionPercentage);
            ThemeColorizer.tintSecondaryText(currentElectionPercentageView);

            currentElectionPercentageTitleView.setText(item.currentElectionPercentageTitle);
            ThemeColorizer.tintSecondaryText(currentElectionPercentageTitleView);

            currentElectionTotalValueView.setText(item.currentElectionTotalValue);
            ThemeColorizer.tintSecondaryText(currentElectionTotalValueView);

            currentElectionTotalValueTitleView.setText(item.currentElectionTotalValueTitle);
            ThemeColorizer.tintSecondaryText(currentElectionTotalValueTitleView);

            // Caps the entry at three characters, enough for 100. The filter also applies to
            // setText, so a longer stored value is cut when shown: "12.5" displays as "12.", and
            // the watcher then writes "12." back to the item.
            final int length = 3;
            // Asks for a number keyboard with no decimal or sign flags.
            final int inputType = InputType.TYPE_CLASS_NUMBER;

            List<InputFilter> formFilters = new ArrayList<>();

            formFilters.add(new InputFilter.LengthFilter(length));

            // setFilters replaces the view's filters, so repeated binds do not stack length
            // filters.
            InputFilter[] filters = formFilters.toArray(new InputFilter[0]);

            desiredPercentageInput.setFilters(filters);
            desiredPercentageInput.setInputType(inputType);
            // Shows the item's own entry, so a row scrolled away and back keeps what was typed.
            this.item = item;
            // setText fires the text watcher, which writes into this.item. Assigning item first
            // makes that write land on the item being shown, not on the previous item, or on null
            // at the first bind.
            desiredPercentageInput.setText(item.desiredPercentage);

            viewMoreButton.setText(item.buttonText);
            ThemeColorizer.tintButton(viewMoreButton);

            // Set on every bind so a recycled row never keeps the previous item's listener.
            viewMoreButton.setOnClickListener(item.buttonClickListener);

        }
    }

    /**
     * Display values for one row. desiredPercentage is the row's entry, kept as it is typed;
     * percentageTextField is the screen's input that the row's entry is written to.
     */
    public static class RealignItem
    {
        private String name;
        private String symbol;
        private String currentElectionPercentage;
        private String currentElectionPercentageTitle;
        private String currentElectionTotalValue;
        private String currentElectionTotalValueTitle;
        private String buttonText;
        private View.OnClickListener buttonClickListener;

        public String desiredPercentage;
        public TextFieldInput percentageTextField;

        /**
         * Parameter order differs from field order: the caller passes name, symbol, percentage
         * title, total-value title, percentage, total value, button text and listener, with both
         * titles ahead of both values.
         */
        public RealignItem(String name, String symbol, String currentElectionPercentageTitle, String currentElectionTotalValueTitle,
                           String currentElectionPercentage, String currentElectionTotalValue, String buttonText, View.OnClickListener buttonClickListener)
        {
            this.name = name;
            this.symbol = symbol;
            this.currentElectionPercentage = currentElectionPercentage;
            this.currentElectionPercentageTitle = currentElectionPercentageTitle;
            this.currentElectionTotalValue = currentElectionTotalValue;
            this.currentElectionTotalValueTitle = currentElectionTotalValueTitle;
            this.buttonClickListener = buttonClickListener;
            this.buttonText = buttonText;
            // The entry starts as the current election minus its percent sign, so "25%" becomes
            // "25". currentElectionPercentage must not be null here.
            this.desiredPercentage = currentElectionPercentage.replace("%", "");
        }

    }
}
