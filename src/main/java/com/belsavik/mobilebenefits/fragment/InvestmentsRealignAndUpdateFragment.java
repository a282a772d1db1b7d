/*
 * Shows a form where the user sets new percentages for each fund and submits them. bindScreen
 * creates a new InvestmentsRealignAdapter for the RecyclerView and fills it in setupList, with one
 * row per complete "InvestmentsRealignAndUpdateElection" list. It then wires the submit button to
 * the first Submit action of the screen. The public setupTotalPercentage sums the percentages
 * entered in the rows, copies each entry into its fund's text field, and enables submit only for a
 * total of 100.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.InvestmentsRealignAndUpdateActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.adapter.InvestmentsRealignAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.listeners.ActionDialogListener;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.ArrayList;
import java.util.List;

public class InvestmentsRealignAndUpdateFragment extends ScreenBaseFragment {

    /**
     * This adapter is replaced on every bind that reaches the view setup, so rows from an earlier
     * screen are discarded rather than appended.
     */
    private InvestmentsRealignAdapter mInvestmentsRealignAndUpdateAdapter;

    /**
     * For each election list, four named items are looked up among that list's own items: the
     * name, the current, the value and the details item. A list that lacks any one of them is
     * skipped, so it produces no row.
     */
    private void setupList(Screen screen) {
        final List<ScreenList> listsUpdateElections = ResourceQuery.getLists("InvestmentsRealignAndUpdateElection", screen.lists);

        if (listsUpdateElections.isEmpty()) {
            final InvestmentsRealignAdapter.RealignItem realignItem = new InvestmentsRealignAdapter.RealignItem("test", null, null, null, null, null, null, null);
            mInvestmentsRealignAndUpdateAdapter.addItem(realignItem);
        } else {
            for (ScreenList screenListElection : listsUpdateElections) {
                // getListItems takes a list of names, so a one-name list is built for each lookup.
                final List<String> namesUpdateElectionName = new ArrayList<String>();
                namesUpdateElectionName.add("InvestmentsRealignAndUpdateElectionName");
                final List<ListItem> listItems = ResourceQuery.getListItems(namesUpdateElectionName, screenListElection.listItems);

                final List<String> namesUpdateElectionCurrent = new ArrayList<String>();
                namesUpdateElectionCurrent.add("InvestmentsRealignAndUpdateElectionCurrent");
                final List<ListItem> listItemsCurrent = ResourceQuery.getListItems(namesUpdateElectionCurrent, screenListElection.listItems);

                final List<String> namesUpdateElectionValue = new ArrayList<String>();
                namesUpdateElectionValue.add("InvestmentsRealignAndUpdateElectionValue");
                final List<ListItem> listItemsValue = ResourceQuery.getListItems(namesUpdateElectionValue, screenListElection.listItems);

                final List<String> namesUpdateElectionDetails = new ArrayList<String>();
                namesUpdateElectionDetails.add("InvestmentsRealignAndUpdateElectionDetails");
                final List<ListItem> listItemsDetails = ResourceQuery.getListItems(namesUpdateElectionDetails, screenListElection.listItems);

                if (listItems == null || listItems.isEmpty() || listItemsCurrent == null || listItemsCurrent.isEmpty() ||
                        listItemsValue == null || listItemsValue.isEmpty() || listItemsDetails == null || listItemsDetails.isEmpty()) {
                    continue;
                }

                final Line lineName = listItems.get(0).lines.get(0);
                final Line lineCurrentName = listItemsCurrent.get(0).lines.get(0);
                // The "Current" item's line supplies the name and value placed third and fifth in
                // the row, and the "Value" item's line supplies those placed fourth and sixth.
                final Line lineCurrentValue = listItemsValue.get(0).lines.get(0);

                final ListItem listItemDetails = listItemsDetails.get(0);
                final Line lineDetails = listItemDetails.lines.get(0);
                // The row's tap opens the details item, not the election list, as a TopLevel
                // navigation.
                final View.OnClickListener onClickListener = v -> {
                    ((InvestmentsRealignAndUpdateActivity) getActivity()).openListItem(listItemDetails, NavigationActivity.NavigationSource.TopLevel);
                };

                final InvestmentsRealignAdapter.RealignItem realignItem = new InvestmentsRealignAdapter.RealignItem(
                        lineName.name, lineName.value, lineCurrentName.name, lineCurrentValue.name,
                        lineCurrentName.value, lineCurrentValue.value, lineDetails.name, onClickListener);
                // The fund's percentage input in the screen, which the submitted form carries.
                for (ListItem listItem : screenListElection.listItems) {
                    // Every matching item overwrites the field, so if several items carry a text
                    // field the last one is kept.
                    if (listItem.input != null && listItem.input.textField != null) {
                        realignItem.percentageTextField = listItem.input.textField;
                    }
                }
                mInvestmentsRealignAndUpdateAdapter.addItem(realignItem);
            }
        }
    }

    /**
     * Each action whose behavior equals "Submit", ignoring case, gets its own
     * FragmentOnClickListenerSubmitForm stored on the action, but only the first drives the
     * button. With behaviors "Cancel", "submit" and "Submit", the second action is used. With no
     * Submit action the button keeps its layout text and has no listener.
     */
    private void setupSubmitButton(Screen screen) {
        final MaterialButton submitButton = view.findViewById(R.id.button_investmentsrealignandupdate_submit);
        ThemeColorizer.tintButton(submitButton);

        final List<Action> listActions = new ArrayList<Action>();
        for (Action action : screen.actions) {
            if (action.behavior.equalsIgnoreCase("Submit")) {
                final ActionDialogListener listener = new FragmentOnClickListenerSubmitForm();
                listener.setAction(action);
                action.onClickListener = listener;

                listActions.add(action);
            }
        }

        if (!listActions.isEmpty()) {
            // Use the first submit action for the button
            final Action actionSubmit = listActions.get(0);
            submitButton.setText(actionSubmit.name);
            submitButton.setOnClickListener(actionSubmit.onClickListener);
        }
    }

    /**
     * Reports whether Integer.parseInt accepts the text. Any exception counts as false, so null,
     * "abc" and out-of-range text such as "3000000000" are all rejected.
     */
    private boolean tryParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void bindScreen(Screen s) {
        if (s == null) {
            return; // Detect no data condition
        }
        // The screen is stored before the view check, so a Screen that arrives before onCreateView
        // stays in the field.
        screen = s;

        if (view == null) {
            return; // Detect case layout is not ready or valid
        }

        AnalyticsManager.getInstance().trackRawScreen(s.analyticsScreenName);

        // A new adapter is built here rather than in onCreateView, so each bind starts with an
        // empty list.
        mInvestmentsRealignAndUpdateAdapter = new InvestmentsRealignAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentsrealignandupdate_updateelections);
        final DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        // The same list keeps its divider across binds, so it is added only once.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(divider);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mInvestmentsRealignAndUpdateAdapter);

        setupList(s);
        setupSubmitButton(s);

        super.bindScreen(s);
    }

    @Override
    public ListView getListView() {
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> lists) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_investmentsrealignandupdate, container, false);
        bindScreen(); // Care that this is called here, otherwise the controls will not be ready at this time

        return view;
    }

    /**
     * Must run after bindScreen has created the adapter. For example, inputs 40, 35, "abc" and 25
     * total 100: "100%" is shown and submit is enabled. Inputs 40 and 50 show "90%", show the
     * underline and message, and disable submit. Negative entries such as "-10" are parsed and
     * reduce the total. Each row's entry is also written into its fund's text field of the
     * screen, so the submitted form carries it.
     */
    public void setupTotalPercentage() {
        final TextView textviewTotalPercentage = view.findViewById(R.id.textview_investmentsrealignandupdate_totalpercentage);
        final Button submitButton = view.findViewById(R.id.button_investmentsrealignandupdate_submit);
        final View viewTotalPercentageRedUnderline = view.findViewById(R.id.view_investmentsrealignandupdate_totalpercentageredunderline);

        final List<InvestmentsRealignAdapter.RealignItem> items = mInvestmentsRealignAndUpdateAdapter.items;
        // With no rows, the text shows the 100 percent string resource and the method returns,
        // leaving the submit button and the warning views as they were.
        if (items == null || items.isEmpty()) {
            textviewTotalPercentage.setText(R.string.investmentsrealignandupdate_100percent);
            return;
        }

        int total = 0;
        for (InvestmentsRealignAdapter.RealignItem item : mInvestmentsRealignAndUpdateAdapter.items) {
            final String percentage = item.desiredPercentage;
            if (item.percentageTextField != null) {
                // The raw entry is written even when it is empty or not a number, so the form
                // carries exactly what the user typed.
                item.percentageTextField.setValue(percentage);
            }
            // An entry that tryParseInt rejects adds nothing to the sum, while a parsed entry adds
            // its full value, including a negative one.
            if (tryParseInt(percentage)) {
                total += Integer.parseInt(percentage);
            }
        }

        final String totalDisplaying = total + "%";
        textviewTotalPercentage.setText(totalDisplaying);

        final TextView textviewTotalPercentageValue = view.findViewById(R.id.textview_investmentsrealignandupdate_equal100);
        // Only an exact total of 100 enables submit; totals of 99 and 101 both show the warning
        // views and disable it.
        if (total != 100) {
            viewTotalPercentageRedUnderline.setVisibility(View.VISIBLE);
            textviewTotalPercentageValue.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
        } else {
            viewTotalPercentageRedUnderline.setVisibility(View.GONE);
            textviewTotalPercentageValue.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        }
    }
}
