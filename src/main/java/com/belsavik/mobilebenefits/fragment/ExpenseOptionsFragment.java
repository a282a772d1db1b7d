/*
 * Shows the server-supplied Screen for expense options as a list, with a back button only when
 * hosted in HomeActivity. It plugs into ScreenBaseFragment by naming its list view and choosing
 * the adapter. Its bindScreen keeps the latest non-null Screen, waits until the view exists, then
 * tints the list and binds the screen through the base helpers.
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

public class ExpenseOptionsFragment extends ScreenBaseFragment {
	@Override
	public ListView getListView() {
		return getView(R.id.listview_expenseoptions);
	}

	@Override
	protected BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
		// A single list with a null title gets the flat ListItemAdapter, while one titled list,
		// several lists or none get ScreenListAdapter. The size check runs first, so get(0) is
		// never called on an empty list.
		if (1 == screenLists.size() && screenLists.get(0).title == null)
			return new ListItemAdapter(getActivity());
		else	
			return new ScreenListAdapter(getActivity());
	}

	@Override
	public void bindScreen(Screen screen) {
		if (this.screen == null && screen == null)
			return;
		
		// A null argument never clears a screen already stored.
		if (screen != null)
			this.screen = screen;
		
		// Before onCreateView has run there is nothing to bind to; the screen is only stored.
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
		// Assigned to the field before bindScreen() runs, because bindScreen(Screen) returns early
		// while view is null.
		view = inflater.inflate(R.layout.fragment_expenseoptions, container, false);
		bindScreen();
		MaterialButton backButton = view.findViewById(R.id.button_expenseoptions_back);

		ThemeColorizer.tintRaisedButton(backButton);

		// Outside HomeActivity the back button is hidden rather than wired to onBackPressed.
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
