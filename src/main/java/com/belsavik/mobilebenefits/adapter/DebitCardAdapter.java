/*
 * Renders debit cards in a list from an array, each row pairing fixed labels for cardholder, card
 * number and status with that card's values. The array is passed to the ArrayAdapter superclass
 * for counting and also kept in a field, from which getView reads the card for each position.
 * Every label and value gets the primary text tint, and the card number is cut to its last four
 * characters before display.
 */
package com.belsavik.mobilebenefits.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.DebitCardDto;

public class DebitCardAdapter extends ArrayAdapter<DebitCardDto> {

    /**
     * Read by getView by position; it is the same array given to the superclass, so its positions
     * line up with getCount.
     */
    private DebitCardDto[] debitCards;
    /**
     * Used to get the inflater and to look up the label strings.
     */
    private Context context;

    public DebitCardAdapter(Context context, DebitCardDto[] debitCardDtos) {
        super(context, R.layout.item_debitcards, debitCardDtos);
        this.debitCards = debitCardDtos;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false resolves the row's layout parameters against
        // the list without adding the row to it; the list adds the returned view itself.
        View rowView = inflater.inflate(R.layout.item_debitcards, parent, false);

        DebitCardDto debitCard = debitCards[position];

        TextView textViewCardholderLabel = rowView.findViewById(R.id.textview_debitcards_cardholderlabel);
        textViewCardholderLabel.setText(context.getString(R.string.debitcards_cardholderlabel));
        ThemeColorizer.tintPrimaryText(textViewCardholderLabel);

        TextView textViewCardNumberLabel = rowView.findViewById(R.id.textview_debitcards_cardnumberlabel);
        textViewCardNumberLabel.setText(context.getString(R.string.debitcards_cardnumberlabel));
        ThemeColorizer.tintPrimaryText(textViewCardNumberLabel);

        TextView textViewStatusLabel = rowView.findViewById(R.id.textview_debitcards_statuslabel);
        textViewStatusLabel.setText(context.getString(R.string.debitcards_statuslabel));
        ThemeColorizer.tintPrimaryText(textViewStatusLabel);

        TextView textViewCardholderValue = rowView.findViewById(R.id.textview_debitcards_cardholdervalue);
        textViewCardholderValue.setText(debitCard.cardholderName);
        ThemeColorizer.tintPrimaryText(textViewCardholderValue);

        TextView textViewCardNumberValue = rowView.findViewById(R.id.textview_debitcards_cardnumbervalue);
        String number = debitCard.cardNumber;
        // Shows only the last four characters after an "x", so card number "4111111111111234" is
        // displayed as "x1234". The number must be non-null and at least four characters long, or
        // substring throws.
        textViewCardNumberValue.setText(String.format("x%s", number.substring(number.length() - 4)));
        ThemeColorizer.tintPrimaryText(textViewCardNumberValue);

        TextView textViewStatusValue = rowView.findViewById(R.id.textview_debitcards_statusvalue);
        textViewStatusValue.setText(debitCard.cardStatus);
        ThemeColorizer.tintPrimaryText(textViewStatusValue);

        return rowView;
    }

}
