/*
 * Loads HSA transaction accounts from a web service and lets the user pick a transfer pair on one
 * of two tabs. On the distribution tab (index 0), a fixed funded account sends to an account
 * chosen in a spinner; on the contribution tab (index 1), an account chosen in a spinner sends to
 * a fixed funded account. onCreateView either starts the fetch or restores a saved DTO; the fetch
 * gets credentials through IdpRegistry and then runs a RestRequestTask that answers in onCallback.
 * bindView picks a tab and binds it, and every selection reruns validation, which sets the error
 * text, confirmation text and Next button. Next fills a transfer URL template and opens it in
 * NavigationActivity, and the DTO, tab and spinner positions survive recreation through the saved
 * state bundle.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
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
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.FundedAccountDto;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaContributionAccountDto;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaDistributionAccountDto;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaTransactionAccountsDto;

import java.util.List;

public class HsaTransactionAccountsFragment extends BaseFragment implements ResultCallback<HsaTransactionAccountsDto>
{
	/**
	 * Optional argument holding a URI string that overrides the default accounts endpoint;
	 * getHsaTransactionAccounts reads it with Uri.parse.
	 */
	public static final String HSA_TRANSACTION_ACCOUNTS_URI_KEY = "HsaTransactionAccountsUri";
	private static final String ACCOUNTS_DTO_KEY = "accountsDto";
	private static final String CURRENT_TAB_INDEX_KEY = "tabIndex";
	private static final String FROM_SPINNER_POSITION_KEY = "fromSelectionPosition";
	private static final String TO_SPINNER_POSITION_KEY = "toSelectionPosition";
	/**
	 * setErrorMessage matches this message type ignoring case, and only this type gets the error
	 * tint; the screen-level messages are always shown with it.
	 */
	private static final String ERROR_MESSAGE_TYPE = "ERROR";

	private TabHost tabHost;
	private Spinner fromContributionAccountSpinner;
	private TextView toContributionAccountTextView;
	private TextView fromDistributionAccountTextView;
	private Spinner toDistributionAccountSpinner;
	private TextView loadingText;
	private TextView errorMessageText;
	private TextView confirmationMessageText;
	private MaterialButton nextButton;
	/**
	 * Text colors captured from errorMessageText in onCreateView after its primary tint; they are
	 * restored whenever a message whose type is not ERROR is shown, so an earlier error tint does
	 * not linger.
	 */
	private ColorStateList defaultTextViewColors;

	/**
	 * Null until onCallback receives data or onCreateView restores it from the bundle. The bind
	 * and validate methods read it directly, so they run only after one of those two paths. It is
	 * written to the saved state as a Serializable, possibly null.
	 */
	private HsaTransactionAccountsDto transactionAccountsDto;

	private void bindAccounts()
	{
		// The tab is told apart by the id of its content view: the contribution grid selects the
		// contribution binding, and any other view, in practice the distribution grid, selects
		// distribution.
		View currentView = tabHost.getCurrentView();

		if (currentView.getId() == R.id.gridlayout_hsatransactionaccounts_contribution)
		{
			bindAccountsForContribution();
		}
		else
		{
			bindAccountsForDistribution();
		}
	}

	/**
	 * Source accounts go into the spinner and the funded account into the text view, whose tag
	 * later supplies the destination. A null or empty source list leaves the spinner without an
	 * adapter, so no selection callback will come and validation runs at once. Otherwise
	 * validation is left to the selection listener, which is attached after bindSpinner because
	 * bindSpinner removes any listener before swapping the adapter.
	 */
	private void bindAccountsForContribution()
	{
		bindSpinner(fromContributionAccountSpinner, transactionAccountsDto.contributionFromAccounts);
		bindTextView(toContributionAccountTextView, transactionAccountsDto.fundedAccounts);

		if (fromContributionAccountSpinner.getAdapter() == null)
		{
			validateForContribution();
		}
		else
		{
			fromContributionAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					validateForContribution();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		}

		confirmationMessageText.setText("");

		// The Next listener is replaced on every bind, so it always submits for the tab bound
		// last.
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				submitForContribution();
			}
		});
	}

	private void bindAccountsForDistribution()
	{
		bindTextView(fromDistributionAccountTextView, transactionAccountsDto.fundedAccounts);
		bindSpinner(toDistributionAccountSpinner, transactionAccountsDto.distributionToAccounts);

		if (toDistributionAccountSpinner.getAdapter() == null)
		{
			validateForDistribution();
		}
		else
		{
			toDistributionAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					validateForDistribution();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		}

		confirmationMessageText.setText("");

		nextButton.setOnClickListener(view -> submitForDistribution());
	}

	/**
	 * Shows a non-empty list in the spinner through a new ArrayAdapter, using each element's
	 * toString for the rows. A null or empty list sets the adapter to null, which the callers test
	 * to decide whether to validate at once. The old listener is removed first so the new
	 * adapter's selection does not reach a handler bound to earlier data.
	 */
	private <T> void bindSpinner(Spinner spinner, List<T> list)
	{
		if (list != null && list.size() > 0)
		{
			spinner.setOnItemSelectedListener(null);

			ArrayAdapter<T> adapter = new ArrayAdapter<T>(getActivity(), R.layout.item_hsatransactionaccountsspinner, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			// A two-element list starts on its second element; for example, [A, B] selects B. Any
			// other size keeps the spinner's default selection, position 0 for a new adapter.
			if (list.size() == 2)
			{
				spinner.setSelection(1);
			}
		}
		else
		{
			spinner.setAdapter(null);
		}
	}

	/**
	 * Shows one item of the list as text and stores that item as the view's tag, or null for a
	 * null or empty list. Validation and submission later cast the tag back to FundedAccountDto.
	 */
	private <T> void bindTextView(TextView textView, List<T> list)
	{
		T item = null;

		if (list != null && list.size() > 0)
		{
			// Same index rule as bindSpinner: size 2 picks index 1 and any other size picks index
			// 0, so a list of size 1 or 3 shows its first item.
			item = list.get(list.size() == 2 ? 1 : 0);
			textView.setText(item.toString());
		}
		else
		{
			textView.setText(null);
		}

		textView.setTag(item);
	}

	/**
	 * Records the DTO's analytics screen name, swaps the loading text for the tab host, selects a
	 * tab and binds it. A null currentTab means a fresh load, while a restored bundle passes the
	 * saved index.
	 */
	private void bindView(Integer currentTab)
	{
		AnalyticsManager.getInstance().trackRawScreen(transactionAccountsDto.analyticsScreenName);

		loadingText.setVisibility(View.GONE);
		tabHost.setVisibility(View.VISIBLE);

		if (currentTab != null)
		{
			tabHost.setCurrentTab(currentTab);
		}
		else
		{
			// Without a saved tab, distribution (0) is chosen when it is allowed, else
			// contribution (1). For example, a contribution-only DTO opens on 1, and a DTO
			// allowing neither also opens on 1.
			tabHost.setCurrentTab(transactionAccountsDto.isHSADistributionAllowed ? 0 : 1);
		}

		// Tabs can only be switched when both transfer kinds are allowed; otherwise the tab strip
		// is hidden and the user stays on the tab picked above.
		if (transactionAccountsDto.isHSAContributionAllowed && transactionAccountsDto.isHSADistributionAllowed)
		{
			// The change listener is attached after setCurrentTab, so selecting the first tab does
			// not call it and the explicit calls below do the first bind. Later tab switches
			// recolor the titles and rebind.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId)
				{
					setupTabTextColors();
					bindAccounts();
				}
			});
		}
		else
		{
			tabHost.getTabWidget().setVisibility(View.GONE);
		}

		setupTabTextColors();
		bindAccounts();
	}

	/**
	 * Builds an error dialog from the login result of a failed request and shows it through the
	 * host, which must be a NavigationActivity for the cast to succeed.
	 */
	private void displayConsumerLoginResultErrorDialog(ConsumerLoginResult consumerLoginResult)
	{
		ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
		errorDialogFragment.showLoginResult(consumerLoginResult, true);
		((NavigationActivity) getActivity()).showDialogFragment(errorDialogFragment);
	}

	private void displayDefaultErrorDialog()
	{
		// A token fetch can fail after the user has left the screen; there is no dialog then.
		if (getActivity() == null)
		{
			return;
		}
		ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
		errorDialogFragment.showGenericError();
		((NavigationActivity) getActivity()).showDialogFragment(errorDialogFragment);
	}

	private void getHsaTransactionAccounts()
	{
		// A detached fragment has no context to fetch credentials with, so nothing is requested.
		if (getContext() == null)
		{
			return;
		}

		Uri uri;

		// A URI passed in the arguments wins; otherwise the HSA transaction accounts URI is used.
		if (getArguments() != null && getArguments().containsKey(HSA_TRANSACTION_ACCOUNTS_URI_KEY))
		{
			uri = Uri.parse(getArguments().getString(HSA_TRANSACTION_ACCOUNTS_URI_KEY));
		}
		else
		{
			uri = ServiceUris.getInstance().getHsaTransactionAccountsUri();
		}

		// The same string goes to both the credential fetch and the request.
		String uriString = uri.toString();

		// The callback receives credentials and an error flag. On error the generic dialog
		// appears; otherwise the request is issued with those credentials, and this fragment, as
		// the ResultCallback, gets the result in onCallback.
		IdpRegistry.getInstance().fetchEndpoint(getContext(), uriString, (credentials, hasError) ->
		{
			if (hasError)
			{
				displayDefaultErrorDialog();
			}
			else
			{
				RestRequestTask.getWithCredentials(uriString, HsaTransactionAccountsDto.class, false, HsaTransactionAccountsFragment.this, credentials);
			}
		});
	}

	/**
	 * Index 0 is the distribution tab and 1 the contribution tab, following the addTab order in
	 * onCreateView.
	 */
	private TextView getTabTitleTextView(int index)
	{
		return tabHost.getTabWidget().getChildTabViewAt(index).findViewById(android.R.id.title);
	}

	/**
	 * Resets the text, then shows a non-empty message with the error tint when the type equals
	 * ERROR ignoring case, and with defaultTextViewColors otherwise. A null or empty message hides
	 * the view. Validation later checks this view's visibility to learn whether a message is
	 * already displayed.
	 */
	private void setErrorMessage(String message, String type)
	{
		errorMessageText.setText(null);

		boolean messageExists = message != null && !message.isEmpty();

		if (messageExists)
		{
			errorMessageText.setText(message);

			if (type != null && type.equalsIgnoreCase(ERROR_MESSAGE_TYPE))
			{
				ThemeColorizer.tintErrorText(errorMessageText);
			}
			else
			{
				errorMessageText.setTextColor(defaultTextViewColors);
			}

			errorMessageText.setVisibility(View.VISIBLE);
		}
		else
		{
			errorMessageText.setVisibility(View.GONE);
		}
	}

	private void setNextButtonEnabled(boolean enabled)
	{
		setNextButtonEnabled(enabled, "");
	}

	/**
	 * The confirmation message is visible only while Next is enabled; disabling the button hides
	 * it along with whatever text was set.
	 */
	private void setNextButtonEnabled(boolean enabled, String message)
	{
		confirmationMessageText.setText(message);
		confirmationMessageText.setVisibility(enabled ? View.VISIBLE : View.GONE);
		nextButton.setEnabled(enabled);
	}

	private void setupTabTextColors()
	{
		TextView titleTextView = getTabTitleTextView(tabHost.getCurrentTab());
		ThemeColorizer.tintActionText(titleTextView);

		// XOR with 1 yields the other of the two tabs (0 becomes 1 and 1 becomes 0), which then
		// gets the disabled tint.
		titleTextView = getTabTitleTextView(tabHost.getCurrentTab() ^ 1);
		ThemeColorizer.tintDisabledText(titleTextView);
	}

	/**
	 * Reads the source from the spinner and the destination from the text view's tag. It then
	 * fills the funded account's contribution form URL with the source type and id followed by the
	 * destination type and id, and opens the result in the host under the HSA transaction title.
	 */
	private void submitForContribution()
	{
		HsaContributionAccountDto fromAccount = (HsaContributionAccountDto) fromContributionAccountSpinner.getSelectedItem();
		FundedAccountDto toAccount = (FundedAccountDto) toContributionAccountTextView.getTag();

		Uri uri = ServiceUris.getInstance().fillTransferTemplate(toAccount.contributionFormUrl, fromAccount.accountType, fromAccount.accountId, toAccount.accountType, toAccount.accountId);
		((NavigationActivity) getActivity()).openUri(uri, getString(R.string.all_hsatransactiontitle), ScreenType.Generic, NavigationActivity.NavigationSource.Other);
	}

	private void submitForDistribution()
	{
		FundedAccountDto fromAccount = (FundedAccountDto) fromDistributionAccountTextView.getTag();
		HsaDistributionAccountDto toAccount = (HsaDistributionAccountDto) toDistributionAccountSpinner.getSelectedItem();

		String accountUrl = fromAccount.distributionFormUrl;

		// A non-empty form URL on the chosen destination overrides the funded account's
		// distribution form URL; a null or empty one keeps the funded account's URL.
		if (toAccount.formUrl != null && !toAccount.formUrl.isEmpty())
		{
			accountUrl = toAccount.formUrl;
		}

		Uri uri = ServiceUris.getInstance().fillTransferTemplate(accountUrl, fromAccount.accountType, fromAccount.accountId, toAccount.accountType, toAccount.accountId);
		((NavigationActivity) getActivity()).openUri(uri, getString(R.string.all_hsatransactiontitle), ScreenType.Generic, NavigationActivity.NavigationSource.Other);
	}

	/**
	 * Recomputes the contribution tab in layers. Messages are cleared first. If the funded account
	 * refuses contributions, its own message is shown and Next is disabled; otherwise the selected
	 * source's error message and isUsable flag decide. Last, a screen-level contribution message
	 * is shown as ERROR and disables Next, but only when no earlier message left the error view
	 * visible. For example, a usable source with a null error message and success text S enables
	 * Next and shows S, unless the DTO carries a contribution message, which then appears and
	 * disables Next.
	 */
	private void validateForContribution()
	{
		setErrorMessage(null, null);

		FundedAccountDto toAccount = (FundedAccountDto) toContributionAccountTextView.getTag();

		if (toAccount != null)
		{
			if (!toAccount.isHSAContributionAllowed)
			{
				setErrorMessage(toAccount.contributionErrorMessage, toAccount.contributionErrorMessageType);
				setNextButtonEnabled(false);
			}
			else
			{
				HsaContributionAccountDto fromAccount = (HsaContributionAccountDto) fromContributionAccountSpinner.getSelectedItem();

				if (fromAccount != null)
				{
					setErrorMessage(fromAccount.errorMessage, fromAccount.errorMessageType);
					setNextButtonEnabled(fromAccount.isUsable, fromAccount.successMessage);
				}
				else
				{
					setNextButtonEnabled(false);
				}
			}
		}

		if (transactionAccountsDto.hsaContributionErrorMessage != null && errorMessageText.getVisibility() != View.VISIBLE)
		{
			setErrorMessage(transactionAccountsDto.hsaContributionErrorMessage, ERROR_MESSAGE_TYPE);
			setNextButtonEnabled(false);
		}
	}

	/**
	 * Mirrors validateForContribution for the distribution tab: the funded account is the source
	 * and must allow distributions, the spinner selection is the destination, and the DTO's
	 * distribution message is the last fallback.
	 */
	private void validateForDistribution()
	{
		setErrorMessage(null, null);

		FundedAccountDto fromAccount = (FundedAccountDto) fromDistributionAccountTextView.getTag();

		if (fromAccount != null)
		{
			if (!fromAccount.isHSADistributionAllowed)
			{
				setErrorMessage(fromAccount.distributionErrorMessage, fromAccount.distributionErrorMessageType);
				setNextButtonEnabled(false);
			}
			else
			{
				HsaDistributionAccountDto toAccount = (HsaDistributionAccountDto) toDistributionAccountSpinner.getSelectedItem();

				if (toAccount != null)
				{
					setErrorMessage(toAccount.errorMessage, toAccount.errorMessageType);
					setNextButtonEnabled(toAccount.isUsable, toAccount.successMessage);
				}
				else
				{
					setNextButtonEnabled(false);
				}
			}
		}

		if (transactionAccountsDto.hsaDistributionErrorMessage != null && errorMessageText.getVisibility() != View.VISIBLE)
		{
			setErrorMessage(transactionAccountsDto.hsaDistributionErrorMessage, ERROR_MESSAGE_TYPE);
			setNextButtonEnabled(false);
		}
	}

	/**
	 * Hides the loading text in every case. Data takes priority: when present it is stored and
	 * bound with the default tab. Without data, an unsuccessful result shows the login result
	 * dialog and any other outcome shows the generic dialog.
	 */
	@Override
	public void onCallback(ResultHolder<HsaTransactionAccountsDto> resultHolder)
	{
		loadingText.setVisibility(View.GONE);

		if (resultHolder.data != null)
		{
			transactionAccountsDto = resultHolder.data;
			bindView(null);
		}
		else if (resultHolder.isUnsuccessful())
		{
			displayConsumerLoginResultErrorDialog(resultHolder.loginResult);
		}
		else
		{
			displayDefaultErrorDialog();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_hsatransactionaccounts, container, false);

		loadingText = rootView.findViewById(R.id.textview_hsatransactionaccounts_loading);

		tabHost = rootView.findViewById(R.id.tabhost_hsatransactionaccounts);
		// setup must run before addTab because this TabHost is not hosted in a TabActivity.
		// Distribution is added first, so the tab indexes are 0 and 1, which bindView and
		// setupTabTextColors rely on.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.hsatransactionaccounts_distributiontitle)).setIndicator(getString(R.string.hsatransactionaccounts_distributiontitle)).setContent(R.id.gridlayout_hsatransactionaccounts_distribution));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.hsatransactionaccounts_contributiontitle)).setIndicator(getString(R.string.hsatransactionaccounts_contributiontitle)).setContent(R.id.gridlayout_hsatransactionaccounts_contribution));

		fromContributionAccountSpinner = rootView.findViewById(R.id.spinner_hsatransactionaccounts_contributionfromaccount);
		toContributionAccountTextView = rootView.findViewById(R.id.textview_hsatransactionaccounts_contributiontoaccount);

		fromDistributionAccountTextView = rootView.findViewById(R.id.textview_hsatransactionaccounts_distributionfromaccount);
		toDistributionAccountSpinner = rootView.findViewById(R.id.spinner_hsatransactionaccounts_distributiontoaccount);

		errorMessageText = rootView.findViewById(R.id.textview_hsatransactionaccounts_errormessage);
		confirmationMessageText = rootView.findViewById(R.id.textview_hsatransactionaccounts_confirmationmessage);
		nextButton = rootView.findViewById(R.id.button_hsatransactionaccounts_next);

		// The tab title views exist once both tabs are added, so the titles can be colored before
		// any data arrives.
		setupTabTextColors();
		ThemeColorizer.tintDrawable(tabHost.getTabWidget().getChildTabViewAt(0).getBackground());
		ThemeColorizer.tintDrawable(tabHost.getTabWidget().getChildTabViewAt(1).getBackground());
		ThemeColorizer.tintTitleBar(rootView.findViewById(R.id.textview_hsatransactionaccounts_title));
		ThemeColorizer.tintPrimaryText(rootView.findViewById(R.id.textview_hsatransactionaccounts_distributionfromlabel));
		ThemeColorizer.tintPrimaryText(fromDistributionAccountTextView);
		ThemeColorizer.tintPrimaryText(rootView.findViewById(R.id.textview_hsatransactionaccounts_distributiontolabel));
		ThemeColorizer.tintPrimaryText(rootView.findViewById(R.id.textview_hsatransactionaccounts_contributionfromlabel));
		ThemeColorizer.tintPrimaryText(rootView.findViewById(R.id.textview_hsatransactionaccounts_contributiontolabel));
		ThemeColorizer.tintPrimaryText(toContributionAccountTextView);
		ThemeColorizer.tintPrimaryText(confirmationMessageText);
		ThemeColorizer.tintPrimaryText(errorMessageText);
		ThemeColorizer.tintRaisedButton(nextButton);

		loadingText.setVisibility(View.VISIBLE);
		ThemeColorizer.tintPrimaryText(loadingText);
		tabHost.setVisibility(View.GONE);
		// Automatic state saving is off for both spinners; their positions are saved under their
		// own keys and reapplied after bindView has given them adapters.
		fromContributionAccountSpinner.setSaveEnabled(false);
		toDistributionAccountSpinner.setSaveEnabled(false);
		errorMessageText.setVisibility(View.GONE);
		confirmationMessageText.setVisibility(View.GONE);
		defaultTextViewColors = errorMessageText.getTextColors();

		// Accounts still loading when the state was saved were saved as null, so they are loaded
		// again.
		if (savedInstanceState == null || savedInstanceState.getSerializable(ACCOUNTS_DTO_KEY) == null)
		{
			getHsaTransactionAccounts();
		}
		else
		{
			transactionAccountsDto = (HsaTransactionAccountsDto) savedInstanceState.getSerializable(ACCOUNTS_DTO_KEY);
			bindView(savedInstanceState.getInt(CURRENT_TAB_INDEX_KEY));
			// Restoring after bindView overrides the second-item default that bindSpinner applies
			// to two-element lists.
			fromContributionAccountSpinner.setSelection(savedInstanceState.getInt(FROM_SPINNER_POSITION_KEY));
			toDistributionAccountSpinner.setSelection(savedInstanceState.getInt(TO_SPINNER_POSITION_KEY));
		}

		return rootView;
	}

	/**
	 * Saves the tab index, both spinner positions and the DTO. A spinner position is
	 * AdapterView.INVALID_POSITION (-1) when that spinner has no selection, and the DTO is still
	 * null if loading had not finished.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_TAB_INDEX_KEY, tabHost.getCurrentTab());
		outState.putInt(FROM_SPINNER_POSITION_KEY, fromContributionAccountSpinner.getSelectedItemPosition());
		outState.putInt(TO_SPINNER_POSITION_KEY, toDistributionAccountSpinner.getSelectedItemPosition());
		outState.putSerializable(ACCOUNTS_DTO_KEY, transactionAccountsDto);
	}
}
