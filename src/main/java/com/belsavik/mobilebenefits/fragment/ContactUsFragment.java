/*
 * Shows the contact information screen as a themed list. onCreateView inflates the layout and
 * starts binding. bindScreen(Screen) stores the screen and, once the view exists, tints the list,
 * fills a new adapter from the screen, attaches that adapter to the list and then hands off to the
 * base class. Only lists selected under "ContactInformation" are kept.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belsavik.mobilebenefits.adapter.ListItemAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.List;

public class ContactUsFragment extends ScreenBaseFragment
{
    //region Fragment lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_contactus, container, false);
        bindScreen();
        return view;
    }

    //endregion


    //region Bind screen

    @Override
    public void bindScreen(final Screen screen)
    {
        // A null screen leaves any screen stored earlier in place.
        if (screen == null)
            return;
        // The screen is stored before the view check, so it is kept even when this is called
        // before the layout has been inflated.
        this.screen = screen;
        if (null == view)
            return;

        ListView listView = getListView();
        ThemeColorizer.tintListView(listView);

        // The adapter is filled from the screen before it is handed to the list view, and the base
        // class runs only after both steps.
        bindScreenToBaseAdapter(screen);
        bindBaseAdapterToListView(listView);

        super.bindScreen(screen);
    }

    //endregion


    //region ScreenBaseFragment overrides

    @Override
    protected List<ScreenList> filterLists(List<ScreenList> lists)
    {
        // Narrows the screen's lists to those that ResourceQuery matches under the
        // "ContactInformation" key.
        return ResourceQuery.getLists("ContactInformation", lists);
    }

    @Override
    public ListView getListView()
    {
        // Only works once onCreateView has set view, since the lookup runs against the inflated
        // layout.
        return view.findViewById(R.id.listview_contactus);
    }

    @Override
    protected BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists)
    {
        // The screenLists argument is ignored; the adapter starts with only the activity.
        return new ListItemAdapter(getActivity());
    }

    //endregion
}
