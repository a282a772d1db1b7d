/*
 * Shows the details of one debit card. The card id comes from the host activity's intent extras.
 * onCreateView looks up and tints every view, shows a loading state, then resolves an endpoint
 * through IdpRegistry and sends an authenticated GET for the card. The result arrives in
 * onCallback, which fills the fields or shows a "none" state, and shows an error dialog when the
 * request failed. The report-lost/stolen button opens another screen and passes the same card id
 * on. Every bind method assumes onCreateView has already assigned the view fields.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.network.ResultCallback;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.DebitCardDto;

import java.util.HashMap;

public class DebitCardDetailsFragment extends BaseFragment implements ResultCallback<DebitCardDto>
{
    //region Member Fields

    private TextView textSelectedCardLabel;
    private TextView textStatusLabel;
    private TextView textMailDateLabel;
    private TextView textEffDateLabel;
    private TextView textExpDateLabel;
    private TextView textNoActionsLabel;
    private TextView textCardNameValue;
    private TextView textCardNumberValue;
    private TextView textStatusValue;
    private TextView textMailDateValue;
    private TextView textEffDateValue;
    private TextView textExpDateValue;

    private MaterialButton lostStolenButton;

    /**
     * Set only from the intent extras in onCreateView. While it is null, no request is made and
     * the lost/stolen button does nothing.
     */
    private String cardId;

    //endregion


    //region Fragment lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // All view fields are assigned here. The bind methods and onCallback dereference them
        // without null checks, so they rely on this having run first.
        View view = inflater.inflate(R.layout.fragment_debitcarddetails, container, false);

        textSelectedCardLabel = view.findViewById(R.id.textview_debitcarddetails_selectedcardlabel);
        textStatusLabel = view.findViewById(R.id.textview_debitcarddetails_statuslabel);
        textMailDateLabel = view.findViewById(R.id.textview_debitcarddetails_maildatelabel);
        textEffDateLabel = view.findViewById(R.id.textview_debitcarddetails_effectivedatelabel);
        textExpDateLabel = view.findViewById(R.id.textview_debitcarddetails_expirationdatelabel);
        textNoActionsLabel = view.findViewById(R.id.textview_debitcarddetails_noactionsavailable);
        textCardNameValue = view.findViewById(R.id.textview_debitcarddetails_selectedcardname);
        textCardNumberValue = view.findViewById(R.id.textview_debitcarddetails_selectedcardnumber);
        textStatusValue = view.findViewById(R.id.textview_debitcarddetails_statusvalue);
        textMailDateValue = view.findViewById(R.id.textview_debitcarddetails_maildatevalue);
        textEffDateValue = view.findViewById(R.id.textview_debitcarddetails_effectivedatevalue);
        textExpDateValue = view.findViewById(R.id.textview_debitcarddetails_expirationdatevalue);

        TextView textActions = view.findViewById(R.id.textview_debitcarddetails_actions);

        ThemeColorizer.tintTitleBar(textActions);
        ThemeColorizer.tintPrimaryText(textSelectedCardLabel);
        ThemeColorizer.tintPrimaryText(textStatusLabel);
        ThemeColorizer.tintPrimaryText(textMailDateLabel);
        ThemeColorizer.tintPrimaryText(textEffDateLabel);
        ThemeColorizer.tintPrimaryText(textExpDateLabel);
        ThemeColorizer.tintPrimaryText(textNoActionsLabel);
        ThemeColorizer.tintPrimaryText(textCardNameValue);
        ThemeColorizer.tintPrimaryText(textCardNumberValue);
        ThemeColorizer.tintPrimaryText(textStatusValue);
        ThemeColorizer.tintPrimaryText(textMailDateValue);
        ThemeColorizer.tintPrimaryText(textEffDateValue);
        ThemeColorizer.tintPrimaryText(textExpDateValue);

        // The button stays hidden until a card that allows reporting is bound, because
        // bindClearAllCardFields sets it to GONE.
        lostStolenButton = view.findViewById(R.id.button_debitcarddetails_reportloststolen);
        ThemeColorizer.tintRaisedButton(lostStolenButton);
        lostStolenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onActionLostStolenClick();
            }
        });

        // The loading state is shown before the request starts. If no card id is found, the screen
        // stays in this state.
        bindLoadingDebitCardFields();

        Activity activity = getActivity();
        if (activity != null)
        {
            // The id is read from the activity's intent, not from fragment arguments, under the
            // key that DebitCardsFragment defines.
            Bundle bundle = activity.getIntent().getExtras();
            if (bundle != null)
            {
                cardId = bundle.getString(DebitCardsFragment.DEBIT_CARD_ID);
                if (cardId != null)
                    getDebitCard(cardId);
            }
        }

        return view;
    }

    //endregion


    //region Bind methods

    private void bindClearAllCardFields()
    {
        // Clears text only. Label and value views hidden by an earlier bind keep their GONE
        // visibility, because nothing here makes them visible again.
        textSelectedCardLabel.setText("");
        textStatusLabel.setText("");
        textMailDateLabel.setText("");
        textEffDateLabel.setText("");
        textExpDateLabel.setText("");

        textCardNameValue.setText("");
        textCardNumberValue.setText("");
        textStatusValue.setText("");
        textMailDateValue.setText("");
        textEffDateValue.setText("");
        textExpDateValue.setText("");

        lostStolenButton.setVisibility(View.GONE);
        textNoActionsLabel.setVisibility(View.GONE);
    }

    private void bindLoadingDebitCardFields()
    {
        // Clearing first removes values left from an earlier bind, so only the loading text
        // remains.
        bindClearAllCardFields();
        textSelectedCardLabel.setText(R.string.all_loading);
    }

    private void bindNoDebitCardFields()
    {
        bindClearAllCardFields();
        textSelectedCardLabel.setText(R.string.debitcarddetails_none);
    }

    private void bindDebitCardFields(DebitCardDto dto)
    {
        // Each bound card is reported under the screen name carried in its own data.
        AnalyticsManager.getInstance().trackRawScreen(dto.analyticsScreenName);

        // Only the last four digits of the card number are shown
        String cardNumber = dto.cardNumber;
        // Keeps the last four characters behind an "x", so "1234567890123456" becomes "x3456". The
        // card number must be non-null and at least four characters long, or substring throws.
        cardNumber = String.format("x%s", cardNumber.substring(cardNumber.length() - 4));
        textSelectedCardLabel.setText(getString(R.string.debitcarddetails_selectedcardlabel));
        textCardNameValue.setText(dto.cardholderName);
        textCardNumberValue.setText(cardNumber);

        // Each optional field follows the same rule. A non-null value sets both label and value; a
        // null value hides both views so no empty row appears.
        if (dto.cardStatus != null)
        {
            textStatusLabel.setText(getString(R.string.debitcarddetails_statuslabel));
            textStatusValue.setText(dto.cardStatus);
        }
        else
        {
            textStatusLabel.setVisibility(View.GONE);
            textStatusValue.setVisibility(View.GONE);
        }
        if (dto.mailDate != null)
        {
            textMailDateLabel.setText(getString(R.string.debitcarddetails_maildatelabel));
            textMailDateValue.setText(dto.mailDate);
        }
        else
        {
            textMailDateLabel.setVisibility(View.GONE);
            textMailDateValue.setVisibility(View.GONE);
        }
        if (dto.effectiveDate != null)
        {
            textEffDateLabel.setText(getString(R.string.debitcarddetails_effectivedatelabel));
            textEffDateValue.setText(dto.effectiveDate);
        }
        else
        {
            textEffDateLabel.setVisibility(View.GONE);
            textEffDateValue.setVisibility(View.GONE);
        }
        if (dto.expirationDate != null)
        {
            textExpDateLabel.setText(getString(R.string.debitcarddetails_expirationdatelabel));
            textExpDateValue.setText(dto.expirationDate);
        }
        else
        {
            textExpDateLabel.setVisibility(View.GONE);
            textExpDateValue.setVisibility(View.GONE);
        }

        // Exactly one of the button or the "no actions" label is visible after a card is bound.
        if (dto.canReportLostStolen)
        {
            lostStolenButton.setVisibility(View.VISIBLE);
            textNoActionsLabel.setVisibility(View.GONE);
        }
        else
        {
            lostStolenButton.setVisibility(View.GONE);
            textNoActionsLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host activity must be a NavigationActivity, or the cast fails.
     * A token fetch can fail after the user has left the screen; there is no dialog then.
     */
    private void displayErrorDialog(ConsumerLoginResult loginResult)
    {
        if (getActivity() == null)
            return;
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.showLoginResult(loginResult);
        ((NavigationActivity)getActivity()).showDialogFragment(fragment);
    }

    //endregion


    //region Network calls

    private void getDebitCard(String cardId)
    {
        // Without a context there is no request, and the screen stays in its loading state.
        if (getContext() == null)
            return;
        // The card id is appended to the debit-cards URI as a path segment, so a base ending in
        // "debitcards" and an id of "42" give "debitcards/42". Uri.withAppendedPath encodes the
        // segment.
        final String debitCardUrl = Uri.withAppendedPath(ServiceUris.getInstance().getDebitCardsUri(), cardId).toString();
        // The endpoint lookup and the later request use the same URL. An error shows a generic
        // login-error dialog and no request is sent. Otherwise the request passes this fragment as
        // its callback, so the result comes back through onCallback.
        IdpRegistry.getInstance().fetchEndpoint(getContext(), debitCardUrl, (endpoint, error) ->
        {
            if (error)
                displayErrorDialog(ConsumerLoginResult.getConsumerLoginResultGenericError());
            else
                RestRequestTask.getWithCredentials(debitCardUrl, DebitCardDto.class, false, this, endpoint);
        });
    }

    //endregion


    //region Button clicks callbacks

    private void onActionLostStolenClick()
    {
        // With no card id from the intent, the click is ignored.
        if (cardId != null)
        {
            // The id is forwarded under the key it was read from, so the next screen can read it
            // the same way.
            HashMap<String, String> extras = new HashMap<String, String>();
            // The host activity must be a ScreenActivity for the cast. The new screen opens with
            // no URI, a title from resources and the lost/stolen screen type.
            extras.put(DebitCardsFragment.DEBIT_CARD_ID, cardId);
            ((ScreenActivity)getActivity()).
                openUriWithExtras(null, getString(R.string.all_debitcardloststolentitle), ScreenType.DebitCardLostStolen,
                    extras, NavigationActivity.NavigationSource.Other);
        }
    }

    //endregion


    //region ResultCallback callback

    @Override
    public void onCallback(ResultHolder<DebitCardDto> response)
    {
        // Binding depends only on whether data arrived. The error check below is separate, so a
        // failed response with no data shows both the "none" state and the dialog.
        DebitCardDto dto = response.data;
        if (dto != null)
            bindDebitCardFields(dto);
        else
            bindNoDebitCardFields();
        // The dialog shows the login result carried by the response. displayErrorDialog skips it
        // when the fragment is no longer attached.
        if (response.isUnsuccessful())
            displayErrorDialog(response.loginResult);
    }

    //endregion
}
