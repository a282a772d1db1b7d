/*
 * Shows a Screen as a list and picks the adapter from the shape of the screen's lists. bindScreen
 * stores the screen and, once onCreateView has inflated the view, tints the list, sets the heading
 * and hands the screen to the inherited adapter binding; getNewBaseAdapter supplies the adapter
 * for that binding. A back button in the layout forwards to the activity's onBackPressed.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.adapter.ListItemAdapter;
import com.belsavik.mobilebenefits.adapter.ScreenListAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

public class ScreenFragment extends ScreenBaseFragment {
    
    @Override
    public void bindScreen(Screen screen) {
        // A null screen leaves the earlier screen in place; a non-null screen is stored even
        // before the view exists.
        if (screen == null) {
            return;
        }
        this.screen = screen;
        if (view == null) return;
        ListView listView = getListView();
        ThemeColorizer.tintListView(listView);
        setHeading();
        bindScreenToBaseAdapter(screen);
        bindBaseAdapterToListView(listView);
        super.bindScreen(screen);
    }
    
    @Override
    public ListView getListView() {
        return getView(R.id.listview_screen);
    }
    
    @Override
    protected BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        // A single untitled list gets a plain ListItemAdapter with no section header; any other
        // case, including several lists or none, uses the sectioned ScreenListAdapter.
        if (1 == screenLists.size() && screenLists.get(0).title == null) {
            return new ListItemAdapter(getActivity());
        } else {
            return new ScreenListAdapter(getActivity());
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view must be assigned before bindScreen runs, because bindScreen(Screen) returns early
        // while view is null.
        view = inflater.inflate(R.layout.fragment_screen, container, false);
        bindScreen();
        MaterialButton backButton = view.findViewById(R.id.button_screen_back);
        ThemeColorizer.tintRaisedButton(backButton);
        backButton.setOnClickListener(v -> getActivity().onBackPressed());
        return view;
    }
    
}
