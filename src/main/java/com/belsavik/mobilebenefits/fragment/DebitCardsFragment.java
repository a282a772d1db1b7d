/*
 * Lists the user's debit cards and opens the details screen for the card tapped. onCreateView
 * starts in a loading state and calls getDebitCards, which fetches credentials and GETs the card
 * collection. onCallback then shows either the list or the no-cards text, and adds an error dialog
 * when the result is unsuccessful. A tap looks up the card in the adapter built from that reply
 * and passes its id under DEBIT_CARD_ID.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.adapter.DebitCardAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.network.ResultCallback;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.DebitCardCollectionDto;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.DebitCardDto;

import java.util.HashMap;
import java.util.List;

public class DebitCardsFragment extends BaseFragment implements ResultCallback<DebitCardCollectionDto> {
	
	/**
	 * Extras key for the tapped card's id; DebitCardLostStolenFragment reads the same key from its
	 * intent.
	 */
	public static final String DEBIT_CARD_ID = "debit_card_id";
	
	/**
	 * Null until a non-empty list arrives, and onDebitCardClick ignores taps until then.
	 */
	private DebitCardAdapter _adapter;
	private ListView cardsList;
	private TextView loadingText;
	private TextView noCardsText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_debitcards, container, false);

		cardsList = view.findViewById(R.id.listview_debitcards);
		loadingText = view.findViewById(R.id.textview_debitcards_loading);
		noCardsText = view.findViewById(R.id.textview_debitcards_none);
		
		// Only the loading text shows until the reply arrives.
		cardsList.setVisibility(View.GONE);
        noCardsText.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);

        ThemeColorizer.tintPrimaryText(loadingText);
        ThemeColorizer.tintPrimaryText(noCardsText);

        cardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onDebitCardClick(position);
			}
		});
		getDebitCards();
		return view;
	}

	@Override
	public void onCallback(ResultHolder<DebitCardCollectionDto> resultHolder) {
		if (resultHolder.data != null)
			AnalyticsManager.getInstance().trackRawScreen(resultHolder.data.analyticsScreenName);

		// A null data object, a null list and an empty list all lead to the no-cards text.
		if (resultHolder.data != null && resultHolder.data.debitCards != null && resultHolder.data.debitCards.size() > 0)
		{
			updateDisplayDebitCards(resultHolder.data.debitCards);
		}
		else
		{
			updateDisplayNoDebitCards();
		}

		// Checked after the display update, so a failed reply with no data shows both the no-cards
		// text and the dialog.
		if (resultHolder.isUnsuccessful()) {
			displayErrorDialog(resultHolder.loginResult);
		}
	}

	private void displayErrorDialog(ConsumerLoginResult loginResult) {
		// A token fetch can fail after the user has left the screen; there is no dialog then.
		if (getActivity() == null)
			return;
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		fragment.showLoginResult(loginResult);
		((NavigationActivity) getActivity()).showDialogFragment(fragment);
	}

	private void getDebitCards() {
		if (getContext() == null)
			return;

		String uri = ServiceUris.getInstance().getDebitCardsUri().toString();
		// On a network error only the dialog appears and the loading text stays, because
		// onCallback is never reached.
		IdpRegistry.getInstance().fetchEndpoint(getContext(), uri, (credentials, networkError) -> {
			if (networkError) {
				displayErrorDialog(ConsumerLoginResult.getConsumerLoginResultGenericError());
				return;
			}
			RestRequestTask.getWithCredentials(uri, DebitCardCollectionDto.class, false,
					DebitCardsFragment.this, credentials);
		});
	}

	private void onDebitCardClick(int index) {
		if (_adapter != null) {
			// The list position indexes straight into the adapter, because the array keeps the
			// reply's order.
			DebitCardDto dto = _adapter.getItem(index);
			HashMap<String, String> extras = new HashMap<>();
			// The details screen opens with no URI; the card id travels only in the extras map.
			extras.put(DEBIT_CARD_ID, dto.cardId);
			((ScreenActivity) getActivity()).openUriWithExtras(null,
					getString(R.string.all_debitcarddetailstitle), ScreenType.DebitCardDetails, extras
					, NavigationActivity.NavigationSource.Other);
		}
	}
	
	private void updateDisplayDebitCards(List<DebitCardDto> cards) {
		// Copies the list into an array, the form DebitCardAdapter takes.
		DebitCardDto[] items = cards.toArray(new DebitCardDto[cards.size()]);
		_adapter = new DebitCardAdapter(getActivity(), items);
		loadingText.setVisibility(View.GONE);
		noCardsText.setVisibility(View.GONE);
		cardsList.setVisibility(View.VISIBLE);
		cardsList.setAdapter(_adapter);
	}
	
	private void updateDisplayNoDebitCards() {
		loadingText.setVisibility(View.GONE);
		cardsList.setVisibility(View.GONE);
		noCardsText.setVisibility(View.VISIBLE);
	}
}
