/*
 * Shows the claims that require a receipt as a list. bindScreen(Screen) reads the list named
 * ClaimsRequiringReceipts from a copy of the screen's lists. When that list is missing or holds
 * the NoClaimsRequiringReceipts item, it uses a single locally created placeholder item instead.
 * It then attaches a new adapter to the list view, as both its data and its item click handler.
 * The screen is stored even when no view exists yet; onCreateView inflates the layout and then
 * calls bindScreen().
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.adapter.ClaimsRequiringReceiptsAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows the claims that require a receipt.
 */
public class ClaimsRequiringReceiptsFragment extends ScreenBaseFragment {
    private ClaimsRequiringReceiptsAdapter claimsRequiringReceiptsAdapter;

    @Override
    public void bindScreen(Screen screen) {
        this.screen = screen;

        // Until onCreateView assigns view there is nothing to fill, but the screen stored above is
        // kept.
        if (view == null) {
            return;
        }

        List<ListItem> listItems = null;

        if (screen != null) {
            // Work on a copy of the screen's lists.
            List<ScreenList> cloneLists = screen.getClonedLists();

            ScreenList claimsList = ResourceQuery.getFirstList("ClaimsRequiringReceipts", cloneLists);
            if (claimsList != null) {
                listItems = claimsList.listItems;
            }
        }

        boolean hasNoClaimsRequiringReceiptsItem = false;
        // Without a list, or when the list holds the placeholder item, show a locally created placeholder item instead
        if (listItems == null || ResourceQuery.getFirstListItemByContent("NoClaimsRequiringReceipts", listItems) != null) {
            hasNoClaimsRequiringReceiptsItem = true;
        }

        // Example: a list holding two real claims plus the NoClaimsRequiringReceipts item becomes
        // a one-item list with the claimsrequiringreceipts_none text, so the two claims are
        // dropped too.
        if (hasNoClaimsRequiringReceiptsItem) {
            ListItem listItem = ListItem.createNoClaimsRequireReceiptsListItem(getString(R.string.claimsrequiringreceipts_none));
            listItems = new ArrayList<>();
            listItems.add(listItem);
        }

        // The cast needs the host to be a ScreenActivity; the activity is also passed as the
        // adapter's third argument.
        ScreenActivity activity = (ScreenActivity) getActivity();

        // The adapter is built anew from the listItems of each bind that has an activity.
        if (activity != null) {
            claimsRequiringReceiptsAdapter = new ClaimsRequiringReceiptsAdapter(activity, listItems, activity);
        }

        // This checks the field, so when getActivity() is null, any adapter from an earlier bind
        // is reattached with its earlier items.
        if (claimsRequiringReceiptsAdapter != null) {


            ListView listView = view.findViewById(R.id.listview_claimsrequiringreceipts);
            ThemeColorizer.tintListView(listView);

            listView.setAdapter(claimsRequiringReceiptsAdapter);
            listView.setOnItemClickListener(claimsRequiringReceiptsAdapter);
        }

        // set the theme colors for title
        TextView textViewTitle = view.findViewById(R.id.textview_claimsrequiringreceipts_title);
        ThemeColorizer.tintCardHeader(textViewTitle);
    }

    /**
     * Returns null; this fragment finds its list view and builds its adapter inside
     * bindScreen(Screen) instead.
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
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // view is assigned before bindScreen() runs, since bindScreen(Screen) returns early while
        // view is null.
        view = inflater.inflate(R.layout.fragment_claimsrequiringreceipts, container, false);

        bindScreen();

        return view;
    }

}
