/*
 * Builds the fund realignment list from a server-driven Screen, keeps a running total of the new
 * percentages and enables Next only when that total is exactly 100. bindScreen wires the
 * RecyclerView adapter and the Next button, then refreshViewBasedOnScreen rebuilds the rows and
 * the total from each "InvestmentsRealignBalance" list. Row taps go to the listener with the
 * fund's details and limits. A new value comes back through setNewPercentage, which writes it into
 * the screen's text field and refreshes. Next submits the screen as form data to its first submit
 * action. The screen and view fields are inherited.
 */
package com.belsavik.mobilebenefits.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.adapter.RealignAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.NumberFormatter;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.TextFieldInput;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;

public class InvestmentsRealignFragment extends ScreenBaseFragment {

    /**
     * Recreated on each bindScreen that gets past its checks, and cleared and refilled on every
     * refresh.
     */
    private RealignAdapter mInvestmentsRealignAdapter;

    private InvestmentsRealignListener mInvestmentsRealignListener;

    /**
     * Fields totalling 70 give 30; fields totalling 120 give -20, which is clamped to 0, so the
     * value passed on is never negative.
     */
    private int calculateRemainingValueAsIntWithMinimumOfZero() {
        int remainingValueAsInt = 100 - calculateTotalValueAsInt();
        // Ensure that value is not negative
        return Math.max(remainingValueAsInt, 0);
    }

    private void calculateTotalValueAndUpdateView() {
        int totalValue = calculateTotalValueAsInt();
        TextView totalValueTextView = view.findViewById(R.id.textview_investmentsrealign_totalvalue);
        totalValueTextView.setText(NumberFormatter.formatPercent(totalValue));

        MaterialButton nextButton = view.findViewById(R.id.button_investmentsrealign_next);
        // Enabled only at exactly 100: 60 and 40 enable it, while 60 and 30 or 60 and 50 leave it
        // disabled.
        nextButton.setEnabled(totalValue == 100);
    }

    /**
     * Sums the displayed value of the text item in every balance list that has one; lists without
     * a text item add nothing. A list with a blocked item is still counted if it also has a text
     * item.
     */
    private int calculateTotalValueAsInt() {
        int totalValue = 0;

        for (ScreenList availableFundsScreenList : ResourceQuery.getLists("InvestmentsRealignBalance", screen)) {
            ListItem investmentsRealignBalanceTextListItem = getInvestmentsRealignBalanceTextListItem(availableFundsScreenList);
            if (investmentsRealignBalanceTextListItem != null) {
                String textFieldInputDisplayString = investmentsRealignBalanceTextListItem.input.getDisplayString();
                int displayStringAsInt = convertTextFieldInputDisplayStringToNewPercentageInt(textFieldInputDisplayString);
                totalValue += displayStringAsInt;
            }
        }

        return totalValue;
    }

    /**
     * Turns the checked ParseException into an unchecked IllegalArgumentException, so one
     * unparseable display string aborts the total or the refresh that called it.
     */
    private int convertTextFieldInputDisplayStringToNewPercentageInt(String textFieldInputDisplayString) {
        try {
            return NumberFormatter.parseInteger(textFieldInputDisplayString);
        }
        catch(ParseException e) {
            throw new IllegalArgumentException("textFieldInputDisplayString could not be parsed as a newPercentage int", e);
        }
    }

    /**
     * Matches by substring, so content that carries extra text around the marker still matches.
     * The first match wins, and null means the list has no editable percentage.
     */
    private ListItem getInvestmentsRealignBalanceTextListItem(ScreenList screenList) {
        List<ListItem> listItems = screenList.listItems;
        for (ListItem listItem : listItems) {
            String listItemContent = listItem.content;
            if (listItemContent.contains("InvestmentsRealignBalanceText")) {
                return listItem;
            }
        }

        return null;
    }

    private void handleNextButtonClick() {
        // requireNonNull makes a screen without a submit action fail here instead of submitting to
        // a null URI.
        Uri uri = Objects.requireNonNull(ResourceHelper.getFirstSubmitAction(screen)).getUri();
        // The form is built from the screen itself, whose text fields setNewPercentage updates in
        // place.
        submitForm(screen.getScreenAsFormByteArray(), uri, LoadingState.Loading);
    }

    private void refreshInvestmentsRealignAdapterBasedOnScreen() {
        // Cleared first so the refresh after each edit does not add duplicate rows.
        mInvestmentsRealignAdapter.clearItems();

        for (ScreenList availableFundsScreenList : ResourceQuery.getLists("InvestmentsRealignBalance", screen)) {
            ListItem investmentsRealignBalanceNameListItem = ResourceQuery.getFirstListItem("InvestmentsRealignBalanceName", availableFundsScreenList);
            String name = ResourceQuery.getFirstLineName(investmentsRealignBalanceNameListItem);
            String tickerSymbolValue = ResourceQuery.getFirstLineValue(investmentsRealignBalanceNameListItem);

            ListItem investmentsRealignBalanceDetailsListItem = ResourceQuery.getFirstListItem("InvestmentsRealignBalanceDetails", availableFundsScreenList);
            // Every balance list must have a details item; its URI, title and content feed both
            // row types.
            String detailsUri = Objects.requireNonNull(investmentsRealignBalanceDetailsListItem).uri;
            String detailsScreenTitle = investmentsRealignBalanceDetailsListItem.screenTitle;
            String detailsListItemContent = investmentsRealignBalanceDetailsListItem.content;
            String detailsLabel = ResourceQuery.getFirstLineName(investmentsRealignBalanceDetailsListItem);

            ListItem investmentsRealignBalanceValueListItem = ResourceQuery.getFirstListItem("InvestmentsRealignBalanceValue", availableFundsScreenList);
            String totalBalanceLabel = ResourceQuery.getFirstLineName(investmentsRealignBalanceValueListItem);
            String totalBalanceValue = ResourceQuery.getFirstLineValue(investmentsRealignBalanceValueListItem);

            ListItem investmentsRealignBalanceCurrentListItem = ResourceQuery.getFirstListItem("InvestmentsRealignBalanceCurrent", availableFundsScreenList);
            String currentLabel = ResourceQuery.getFirstLineName(investmentsRealignBalanceCurrentListItem);
            String current = ResourceQuery.getFirstLineValue(investmentsRealignBalanceCurrentListItem);

            ListItem investmentsRealignBalanceBlockedListItem = ResourceQuery.getFirstListItem("InvestmentsRealignBalanceBlocked", availableFundsScreenList);
            // A blocked item takes precedence: the row becomes a blocked row that opens the
            // details screen, and the text item is not read for this list.
            if (investmentsRealignBalanceBlockedListItem != null) {
                String blockedLabel = ResourceQuery.getFirstLineName(investmentsRealignBalanceBlockedListItem);
                View.OnClickListener onClickListener = v -> mInvestmentsRealignListener.onInvestmentsRealignBlockedItemSelected(detailsUri, detailsScreenTitle, detailsListItemContent);
                mInvestmentsRealignAdapter.addBlockedItem(
                        new RealignAdapter.BlockedRealignItem(
                                name,
                                current,
                                currentLabel,
                                blockedLabel,
                                onClickListener));
                continue;
            }

            ListItem investmentsRealignBalanceTextListItem = getInvestmentsRealignBalanceTextListItem(availableFundsScreenList);
            // Lists with neither a blocked item nor a text item produce no row.
            if (investmentsRealignBalanceTextListItem != null) {
                // This content string is the key later passed to setNewPercentage to find the same
                // item.
                String listItemContentWithId = investmentsRealignBalanceTextListItem.content;
                TextFieldInput textFieldInput = investmentsRealignBalanceTextListItem.input.textField;
                double minValue = textFieldInput.minValue;
                double maxValue = textFieldInput.maxValue;
                int maxLength = textFieldInput.maxLength;
                String newPercentageHint = textFieldInput.hint;
                String textFieldInputDisplayString = investmentsRealignBalanceTextListItem.input.getDisplayString();
                int newPercentage = convertTextFieldInputDisplayStringToNewPercentageInt(textFieldInputDisplayString);

                View.OnClickListener onClickListener =
                        v -> {
                            // Computed at tap time rather than while rows are built, so it
                            // reflects the latest total. The total includes this fund, so with
                            // this fund at 20 and the others at 60, 20 is passed.
                            int percentRemaining = calculateRemainingValueAsIntWithMinimumOfZero();
                            mInvestmentsRealignListener.onInvestmentsRealignItemSelected(
                                    name,
                                    listItemContentWithId,
                                    totalBalanceLabel,
                                    totalBalanceValue,
                                    tickerSymbolValue,
                                    detailsLabel,
                                    detailsUri,
                                    detailsScreenTitle,
                                    detailsListItemContent,
                                    percentRemaining,
                                    newPercentage,
                                    newPercentageHint,
                                    minValue,
                                    maxValue,
                                    maxLength);
                        };
                mInvestmentsRealignAdapter.addRealignItem(
                        new RealignAdapter.RealignItem(
                                name,
                                current,
                                currentLabel,
                                newPercentage,
                                onClickListener));
            }
        }
    }

    /**
     * Rows are rebuilt before the total is recomputed; both read the same screen data.
     */
    private void refreshViewBasedOnScreen() {
        refreshInvestmentsRealignAdapterBasedOnScreen();
        calculateTotalValueAndUpdateView();
    }

    private void setupNextButton() {
        MaterialButton nextButton = view.findViewById(R.id.button_investmentsrealign_next);
        ThemeColorizer.tintRaisedButton(nextButton);
        nextButton.setOnClickListener(v -> handleNextButtonClick());
    }

    /*
     * override
     */

    @Override
    public void bindScreen(Screen screen) {
        // A null screen is ignored and the previous one is kept.
        if (screen == null) {
            return;
        }
        // Stored before the view check, so a screen bound before onCreateView is kept.
        this.screen = screen;

        if (this.view == null) {
            return;
        }

        AnalyticsManager.getInstance().trackRawScreen(screen.analyticsScreenName);

        TextView availableFundsTitleTextView = view.findViewById(R.id.textview_investmentsrealign_availablefundstitle);
        ThemeColorizer.tintTitleBar(availableFundsTitleTextView);

        MaterialCardView availableFundsMaterialCardView = view.findViewById(R.id.cardview_investmentsrealign_availablefunds);
        ThemeColorizer.tintCard(availableFundsMaterialCardView);

        // Without a context the adapter, list and Next button are not set up, and no refresh runs.
        if (getContext() == null) {
            return;
        }

        mInvestmentsRealignAdapter = new RealignAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        RecyclerView availableFundsRecyclerView = view.findViewById(R.id.recyclerview_investmentsrealign_availablefunds);
        availableFundsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        availableFundsRecyclerView.setLayoutManager(linearLayoutManager);
        availableFundsRecyclerView.setAdapter(mInvestmentsRealignAdapter);

        setupNextButton();
        refreshViewBasedOnScreen();
        // The base class binding runs last, after this screen's list and total are in place.
        super.bindScreen(screen);
    }

    /**
     * Returns null because the fund list is a RecyclerView set up in bindScreen rather than a
     * ListView.
     */
    @Override
    public ListView getListView() {
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.view = inflater.inflate(R.layout.fragment_investmentsrealign, container, false);
        // Runs after this.view is assigned, because bindScreen(Screen) stops early while view is
        // null.
        bindScreen();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener must be set before the fragment resumes or this throws
        // NullPointerException.
        mInvestmentsRealignListener.onInvestmentsRealignResume();
    }

    /*
     * public
     */

    public void setNewPercentage(String listItemContent, int newPercentage) {
        // Finds the item by its content key, such as the listItemContentWithId returned from the
        // edit screen; requireNonNull throws if no item matches.
        ListItem investmentsRealignBalanceTextListItem = Objects.requireNonNull(ResourceQuery.getFirstListItem(listItemContent, screen));
        // For example 40 is stored as formatInteger(40), and the refresh then rebuilds the rows
        // and the total from the new value.
        investmentsRealignBalanceTextListItem.input.textField.setValue(NumberFormatter.formatInteger(newPercentage));
        refreshViewBasedOnScreen();
    }

    /*
     * interface
     */

    public interface InvestmentsRealignListener {
        /**
         * Parameters follow the same order as
         * InvestmentsRealignEnterNewPercentageFragment.newInstance, with name in the fundName
         * position.
         */
        void onInvestmentsRealignItemSelected(
                String name,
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
                int newPercentageMaxLength);
        /**
         * Blocked rows only offer the details screen.
         */
        void onInvestmentsRealignBlockedItemSelected(String detailsUri, String detailsScreenTitle, String detailsListItemContent);
        void onInvestmentsRealignResume();
    }

    public void setListener(InvestmentsRealignListener listener) {
        mInvestmentsRealignListener = listener;
    }
}
