/*
 * Shows one fund's balance, ticker, remaining percent and an editable new-percentage field, then
 * reports a valid whole-number percentage back to a listener. newInstance packs every display
 * value and limit into the fragment arguments, onCreate copies them into fields, and onCreateView
 * fills the layout from those fields. A TextWatcher revalidates on each edit, showing the error
 * and disabling Save when the text fails. The Save handler validates again before calling the
 * listener with the item's content key. The listener set through setListener is used without null
 * checks on resume and on both button clicks.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.NumberFormatter;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;

import java.text.ParseException;
import java.util.Objects;

public class InvestmentsRealignEnterNewPercentageFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them; a key
     * changed in one place but not the other leaves the matching field at its default.
     */
    private static final String ArgumentKey_NewPercentageHint = "ArgumentKey_NewPercentageHint";

    private static final String ArgumentKey_NewPercentageInitialValue = "ArgumentKey_NewPercentageInitialValue";

    private static final String ArgumentKey_TotalBalanceValue = "ArgumentKey_TotalBalanceValue";

    private static final String ArgumentKey_TotalBalanceLabel = "ArgumentKey_TotalBalanceLabel";

    private static final String ArgumentKey_FundName = "ArgumentKey_FundName";

    private static final String ArgumentKey_TickerSymbolValue = "ArgumentKey_TickerSymbolValue";

    private static final String ArgumentKey_DetailsButtonLabel = "ArgumentKey_DetailsButtonLabel";

    private static final String ArgumentKey_DetailsButtonUri = "ArgumentKey_DetailsButtonUri";

    private static final String ArgumentKey_DetailsButtonScreenTitle = "ArgumentKey_DetailsButtonScreenTitle";

    private static final String ArgumentKey_DetailsButtonListItemContent = "ArgumentKey_DetailsButtonListItemContent";

    private static final String ArgumentKey_PercentRemaining = "ArgumentKey_PercentRemaining";

    private static final String ArgumentKey_NewPercentageMinValue = "ArgumentKey_NewPercentageMinValue";

    private static final String ArgumentKey_NewPercentageMaxValue = "ArgumentKey_NewPercentageMaxValue";

    private static final String ArgumentKey_NewPercentageMaxLength = "ArgumentKey_NewPercentageMaxLength";

    private static final String ArgumentKey_ListItemContentWithId = "ArgumentKey_ListItemContentWithId";

    private String mFundName;

    /**
     * Content string of the list item being edited; it is never shown, only passed back on save so
     * the caller can find which item to update.
     */
    private String mListItemContentWithId;

    private String mTotalBalanceLabel;

    private String mTotalBalanceValue;

    private String mTickerSymbolValue;

    private String mDetailsButtonLabel;

    private String mDetailsButtonUri;

    private String mDetailsButtonScreenTitle;

    private String mDetailsButtonListItemContent;

    /**
     * Only displayed, formatted as a percent; it plays no part in validation.
     */
    private int mPercentRemaining;

    private int mNewPercentageInitialValue;

    private String mNewPercentageHint;

    /**
     * Inclusive bounds held as doubles; the parsed int is widened for comparison, so with min 0.0
     * and max 100.0 both "0" and "100" pass while "101" fails.
     */
    private double mNewPercentageMinValue;

    private double mNewPercentageMaxValue;

    /**
     * Passed to an InputFilter.LengthFilter, which caps how many characters the field accepts, not
     * the numeric value.
     */
    private int mNewPercentageMaxLength;

    /**
     * Receives the save, details and resume events; assigned only through setListener.
     */
    private InvestmentsRealignEnterNewPercentageListener mInvestmentsRealignEnterNewPercentageListener;

    private void handleSaveButtonClick() {
        // requireNonNull throws if the fragment has no view or the field's editable text is null.
        String newPercentageString = Objects.requireNonNull(((TextInputEditText) Objects.requireNonNull(getView()).findViewById(R.id.textinputedittext_investmentsrealignenternewpercentage_newpercentage)).getText()).toString();
        // Checked again here because the initial value set in onCreateView never passes through
        // the watcher, so Save can be tapped before any validation has run.
        if (!isNewPercentageValid(newPercentageString)) {
            updateViewToShowNewPercentageError();
            return;
        }

        int newPercentageNumber;
        try {
            // Parsed a second time to get the number, since isNewPercentageValid returns only a
            // boolean; the catch mirrors its failure path.
            newPercentageNumber = NumberFormatter.parseInteger(newPercentageString);
        } catch (ParseException e) {
            updateViewToShowNewPercentageError();
            return;
        }

        // Hands back the item key from the arguments together with the int, for example the key
        // and 40; the caller decides what happens next.
        mInvestmentsRealignEnterNewPercentageListener.onInvestmentsRealignEnterNewPercentageSaveButtonClick(mListItemContentWithId, newPercentageNumber);
    }

    /**
     * Returns false for text that parseInteger rejects or for a value outside [min, max]; e.g.
     * with min 5 and max 50, "4" is false, "5" and "50" are true, "51" is false.
     */
    private boolean isNewPercentageValid(String newPercentageString) {
        int newPercentageNumber;
        try {
            newPercentageNumber = NumberFormatter.parseInteger(newPercentageString);
        } catch (ParseException e) {
            return false;
        }

        if (newPercentageNumber < mNewPercentageMinValue) {
            return false;
        }

        if (newPercentageNumber > mNewPercentageMaxValue) {
            return false;
        }

        return true;
    }

    /**
     * Stores all values in a Bundle via setArguments, which Android keeps across fragment
     * recreation, so onCreate can read them back instead of relying on constructor state.
     */
    public static InvestmentsRealignEnterNewPercentageFragment newInstance(
            String fundName,
            String listItemContentWithId,
            String totalBalanceLabel,
            String totalBalanceValue,
            String tickerSymbolValue,
            String detailsButtonLabel,
            String detailsButtonUri,
            String detailsButtonScreenTitle,
            String detailsButtonListItemContent,
            int percentRemaining,
            int newPercentageInitialValue,
            String newPercentageHint,
            double newPercentageMinValue,
            double newPercentageMaxValue,
            int newPercentageMaxLength) {

        InvestmentsRealignEnterNewPercentageFragment fragment = new InvestmentsRealignEnterNewPercentageFragment();

        Bundle args = new Bundle();
        args.putString(ArgumentKey_FundName, fundName);
        args.putString(ArgumentKey_ListItemContentWithId, listItemContentWithId);
        args.putString(ArgumentKey_TotalBalanceLabel, totalBalanceLabel);
        args.putString(ArgumentKey_TotalBalanceValue, totalBalanceValue);
        args.putString(ArgumentKey_TickerSymbolValue, tickerSymbolValue);
        args.putString(ArgumentKey_DetailsButtonLabel, detailsButtonLabel);
        args.putString(ArgumentKey_DetailsButtonUri, detailsButtonUri);
        args.putString(ArgumentKey_DetailsButtonScreenTitle, detailsButtonScreenTitle);
        args.putString(ArgumentKey_DetailsButtonListItemContent, detailsButtonListItemContent);
        args.putInt(ArgumentKey_PercentRemaining, percentRemaining);
        args.putInt(ArgumentKey_NewPercentageInitialValue, newPercentageInitialValue);
        args.putString(ArgumentKey_NewPercentageHint, newPercentageHint);
        args.putDouble(ArgumentKey_NewPercentageMinValue, newPercentageMinValue);
        args.putDouble(ArgumentKey_NewPercentageMaxValue, newPercentageMaxValue);
        args.putInt(ArgumentKey_NewPercentageMaxLength, newPercentageMaxLength);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Clears the field error and re-enables Save; updateViewToShowNewPercentageError does the
     * reverse.
     */
    private void updateViewToHideNewPercentageError() {
        TextInputLayout textInputLayout = Objects.requireNonNull(getView()).findViewById(R.id.textinputlayout_investmentsrealignenternewpercentage_newpercentage);

        textInputLayout.setErrorEnabled(false);

        MaterialButton saveButton = Objects.requireNonNull(getView()).findViewById(R.id.button_investmentsrealignenternewpercentage_save);
        saveButton.setEnabled(true);
    }

    private void updateViewToShowNewPercentageError() {
        TextInputLayout textInputLayout = Objects.requireNonNull(getView()).findViewById(R.id.textinputlayout_investmentsrealignenternewpercentage_newpercentage);

        // Setting error text also turns on the layout's error display, which the hide method turns
        // off with setErrorEnabled(false).
        textInputLayout.setError(getString(R.string.investmentsrealignenternewpercentage_newpercentageerrortext));

        MaterialButton saveButton = Objects.requireNonNull(getView()).findViewById(R.id.button_investmentsrealignenternewpercentage_save);
        saveButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays at its Java default: null strings and zero numbers.
        if (getArguments() != null) {
            mFundName = getArguments().getString(ArgumentKey_FundName);
            mListItemContentWithId = getArguments().getString(ArgumentKey_ListItemContentWithId);
            mTotalBalanceLabel = getArguments().getString(ArgumentKey_TotalBalanceLabel);
            mTotalBalanceValue = getArguments().getString(ArgumentKey_TotalBalanceValue);
            mTickerSymbolValue = getArguments().getString(ArgumentKey_TickerSymbolValue);
            mDetailsButtonLabel = getArguments().getString(ArgumentKey_DetailsButtonLabel);
            mDetailsButtonUri = getArguments().getString(ArgumentKey_DetailsButtonUri);
            mDetailsButtonScreenTitle = getArguments().getString(ArgumentKey_DetailsButtonScreenTitle);
            mDetailsButtonListItemContent = getArguments().getString(ArgumentKey_DetailsButtonListItemContent);
            mPercentRemaining = getArguments().getInt(ArgumentKey_PercentRemaining);
            mNewPercentageInitialValue = getArguments().getInt(ArgumentKey_NewPercentageInitialValue);
            mNewPercentageHint = getArguments().getString(ArgumentKey_NewPercentageHint);
            mNewPercentageMinValue = getArguments().getDouble(ArgumentKey_NewPercentageMinValue);
            mNewPercentageMaxValue = getArguments().getDouble(ArgumentKey_NewPercentageMaxValue);
            mNewPercentageMaxLength = getArguments().getInt(ArgumentKey_NewPercentageMaxLength);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_investmentsrealignenternewpercentage, container, false);

        TextView totalBalanceLabelTextView = view.findViewById(R.id.textview_investmentsrealignenternewpercentage_totalbalancelabel);
        totalBalanceLabelTextView.setText(mTotalBalanceLabel);

        TextView totalBalanceValueTextView = view.findViewById(R.id.textview_investmentsrealignenternewpercentage_totalbalancevalue);
        totalBalanceValueTextView.setText(mTotalBalanceValue);

        TextView tickerSymbolValueTextView = view.findViewById(R.id.textview_investmentsrealignenternewpercentage_tickersymbolvalue);
        tickerSymbolValueTextView.setText(mTickerSymbolValue);

        MaterialButton detailsButton = view.findViewById(R.id.button_investmentsrealignenternewpercentage_details);
        detailsButton.setText(mDetailsButtonLabel);
        ThemeColorizer.tintButton(detailsButton);
        // The details tap passes the details URI, title and content straight to the listener.
        detailsButton.setOnClickListener(v ->
                mInvestmentsRealignEnterNewPercentageListener.onInvestmentsRealignEnterNewPercentageDetailsButtonClick(mDetailsButtonUri, mDetailsButtonScreenTitle, mDetailsButtonListItemContent));

        TextView percentRemainingTextView = view.findViewById(R.id.textview_investmentsrealignenternewpercentage_percentremaining);
        // For example mPercentRemaining 30 is formatted by formatPercent and inserted into the
        // remaining-format string.
        percentRemainingTextView.setText(getString(R.string.investmentsrealignenternewpercentage_remainingformat, NumberFormatter.formatPercent(mPercentRemaining)));

        TextInputLayout newPercentageTextInputLayout = view.findViewById(R.id.textinputlayout_investmentsrealignenternewpercentage_newpercentage);
        newPercentageTextInputLayout.setHint(mNewPercentageHint);

        TextInputEditText newPercentageTextInputEditText = view.findViewById(R.id.textinputedittext_investmentsrealignenternewpercentage_newpercentage);
        // The initial value is set before the watcher is attached, so this setText does not
        // trigger validation.
        newPercentageTextInputEditText.setText(NumberFormatter.formatInteger(mNewPercentageInitialValue));
        // setFilters replaces any filters from the layout with this single length cap.
        newPercentageTextInputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mNewPercentageMaxLength) });
        newPercentageTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including deletions, so clearing the field validates the
                // empty text.
                if (isNewPercentageValid(s.toString())) {
                    updateViewToHideNewPercentageError();
                } else {
                    updateViewToShowNewPercentageError();
                }
            }
        });

        MaterialButton saveButton = view.findViewById(R.id.button_investmentsrealignenternewpercentage_save);
        ThemeColorizer.tintRaisedButton(saveButton);
        saveButton.setOnClickListener(v -> handleSaveButtonClick());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the fund name each time the fragment resumes; the listener must already be set
        // or this throws NullPointerException.
        mInvestmentsRealignEnterNewPercentageListener.onInvestmentsRealignEnterNewPercentageResume(mFundName);
    }

    /*
     * interface
     */

    public interface InvestmentsRealignEnterNewPercentageListener {
        /**
         * Save delivers the item key and the validated percentage, details delivers what is needed
         * to open the details screen, and resume delivers the fund name.
         */
        void onInvestmentsRealignEnterNewPercentageSaveButtonClick(String listItemContentWithId, int newPercentage);
        void onInvestmentsRealignEnterNewPercentageDetailsButtonClick(String uri, String screenTitle, String listItemContent);
        void onInvestmentsRealignEnterNewPercentageResume(String fundName);
    }

    public void setListener(InvestmentsRealignEnterNewPercentageListener listener) {
        mInvestmentsRealignEnterNewPercentageListener = listener;
    }
}
