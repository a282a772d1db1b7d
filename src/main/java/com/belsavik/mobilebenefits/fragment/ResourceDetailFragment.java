/*
 * Shows a screen's detail lists in a ListView under a title, with an optional action button taken
 * from the screen's action lists. bindScreen always stores the screen, but it binds only once the
 * view exists, so onCreateView binds again after inflating. Lists are matched by the content names
 * from the two helper methods: detail names filter the adapter's lists and pick the title, and
 * action names pick the button. The hosting activity must implement IOnActionButtonClickListener,
 * or onAttach throws.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.adapter.ListItemAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.ArrayList;
import java.util.List;

public class ResourceDetailFragment extends ScreenBaseFragment {

    /**
     * Set in onAttach from the hosting activity; the action button forwards its clicks to it.
     */
    private IOnActionButtonClickListener onActionButtonClickListener;

    /**
     * Content names that mark an action list; only the first matching list on the screen is used.
     */
    private ArrayList<String> getActionContentsList() {
        ArrayList<String> contentsList = new ArrayList<>();
        contentsList.add("PayeesActions");
        contentsList.add("DashboardActions");
        contentsList.add("ExpensesActions");

        return contentsList;
    }

    /**
     * Content names that mark a detail list; they decide both which lists the adapter shows and
     * which list gives the title.
     */
    private ArrayList<String> getDetailContentsList() {
        ArrayList<String> contentsList = new ArrayList<>();
        contentsList.add("PayeesList");
        contentsList.add("DashboardExpenses");
        contentsList.add("DashboardExpensesEmpty");
        contentsList.add("Expenses");
        contentsList.add("MessageCenterMiddleScreen");

        return contentsList;
    }

    /**
     * Hides the button when no action list exists or it has no items; otherwise the first item's
     * first line gives the text and content description, and a click hands that item to the
     * listener.
     */
    private void setActionButton(Screen screen) {
        ScreenList actionList = ResourceQuery.getFirstList(getActionContentsList(), screen.lists);
        final MaterialButton actionButton = view.findViewById(R.id.button_resourcedetail_action);
        ThemeColorizer.tintRaisedButton(actionButton);
        if (actionList == null || actionList.listItems == null || actionList.listItems.isEmpty()) {
            actionButton.setVisibility(View.GONE);
        } else {
            final ListItem actionListItem = actionList.listItems.get(0);
            actionButton.setText(actionListItem.lines.get(0).name);
            actionButton.setContentDescription(actionListItem.lines.get(0).name);
            actionButton.setOnClickListener(v -> onActionButtonClickListener.onActionButtonClick(actionListItem));
        }
    }

    /**
     * The title comes from the first detail list, and is set to null when the screen has none.
     */
    private void setDetailTitle(Screen screen){
        ScreenList detailList = ResourceQuery.getFirstList(getDetailContentsList(), screen.lists);
        TextView resourceDetailTitle = view.findViewById(R.id.textview_resourcedetail_label);
        ThemeColorizer.tintTitleBar(resourceDetailTitle);
        resourceDetailTitle.setText(detailList != null ? detailList.title : null);
    }

    @Override
    public void bindScreen(Screen screen) {
        // The screen is stored before the view check, so a screen that arrives before onCreateView
        // is bound once the view is inflated.
        if (screen == null) return;

        this.screen = screen;

        if (view == null) return;

        ListView listView = getListView();
        ThemeColorizer.tintListView(listView);

        bindScreenToBaseAdapter(screen);
        bindBaseAdapterToListView(listView);

        setActionButton(screen);
        setDetailTitle(screen);

        super.bindScreen(screen);
    }

    @Override
    protected List<ScreenList> filterLists(List<ScreenList> lists) {
        // Only lists whose content matches a detail name reach the adapter.
        return ResourceQuery.getLists(getDetailContentsList(), lists);
    }

    @Override
    public ListView getListView() {
        return getView(R.id.listview_resourcedetail);
    }

    @Override
    protected BaseAdapter getNewBaseAdapter(List<ScreenList> lists) {
        return new ListItemAdapter(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof IOnActionButtonClickListener) {
            onActionButtonClickListener = (IOnActionButtonClickListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet IOnActionButtonClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_resourcedetail, container, false);

        bindScreen();

        return view;
    }
}
