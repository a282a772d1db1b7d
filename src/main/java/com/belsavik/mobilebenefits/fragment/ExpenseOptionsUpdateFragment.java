/*
 * Shows the server-supplied Screen for updating expense options as a list, with a back button only
 * inside HomeActivity. It fills in ScreenBaseFragment's hooks by giving its own list view and
 * adapter choice. bindScreen stores the latest non-null Screen and waits for the inflated view,
 * then tints the list and binds it through the base helpers.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.adapter.ListItemAdapter;
import com.belsavik.mobilebenefits.adapter.ScreenListAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

public class ExpenseOptionsUpdateFragment extends ScreenBaseFragment {
	@Override
	public ListView getListView() {
		return getView(R.id.listview_expenseoptionsupdate);
	}
	
	@Override
	protected BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
		// Example: one list whose title is null gives ListItemAdapter; a titled list or two lists
		// give ScreenListAdapter. The size test short-circuits, so an empty list never reaches
		// get(0).
		if (1 == screenLists.size() && screenLists.get(0).title == null)
			return new ListItemAdapter(getActivity());
		else
			return new ScreenListAdapter(getActivity());
	}

	@Override
	public void bindScreen(Screen screen) {
		if (this.screen == null && screen == null)
			return;
		
		// A null argument keeps any screen stored earlier.
		if (screen != null)
			this.screen = screen;
		
		// If called before the view is inflated, the screen is only stored for later.
		if (view == null)
			return;
		
		ListView listView = getListView();
		ThemeColorizer.tintListView(listView);
		bindScreenToBaseAdapter(screen);
		bindBaseAdapterToListView(listView);
		super.bindScreen(screen);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The field is set before bindScreen() so that bindScreen(Screen) does not return early on
		// a null view.
		view = inflater.inflate(R.layout.fragment_expenseoptionsupdate, container, false);
		bindScreen();
		MaterialButton backButton = view.findViewById(R.id.button_expenseoptionsupdate_back);

        ThemeColorizer.tintRaisedButton(backButton);

		// In any other host activity the back button is hidden instead of being given a listener.
		if (getActivity() instanceof HomeActivity) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		} else {
			backButton.setVisibility(View.GONE);
		}
		return view;
	}
}
