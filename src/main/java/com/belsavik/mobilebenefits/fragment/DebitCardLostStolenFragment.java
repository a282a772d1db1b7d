/*
 * Shows one debit card's lost/stolen details and, after the user confirms, reports the card
 * through an empty POST. onCreateView builds the screen in a loading state, reads the card id from
 * the host activity's intent extras and GETs the details. onCallback binds them, which reveals the
 * submit button and stores the confirmation text and monitoring flag that the later submit uses.
 * Submitting fetches credentials from IdpRegistry before posting, and the PostResponse inner class
 * routes the reply to a challenge screen, to logout, to an error dialog, or to a success toast
 * that finishes the activity.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.CustomAlertDialog;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.network.ResultCallback;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.AddressDto;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.LostStolenDetailsDto;

import java.util.Objects;

/**
 * Acts as the ResultCallback for the details GET only; the POST reply goes to a separate
 * PostResponse instance, so the two replies never share a handler.
 */
public class DebitCardLostStolenFragment extends BaseFragment implements ResultCallback<LostStolenDetailsDto> {
    private TextView selectedCardLabel;
    private TextView cardNameValue;
    private TextView cardNumberValue;
    private TextView statusLabel;
    private TextView statusValue;
    private TextView newStatusLabel;
    private TextView newStatusValue;
    private TextView addressMessage;
    private TextView shippingAddressLabel;
    private TextView shippingAddressValue;
    private TextView fraudMessage;
    private TextView issuanceFeeLabel;
    private TextView issuanceFeeValue;
    private RelativeLayout layoutAddyMesg;
    private RelativeLayout layoutShipAddy;
    private RelativeLayout layoutIssFee;
    private RelativeLayout layoutFraudMesg;
    private MaterialButton submitButton;
    /**
     * Card id read from the intent extras and used for both the details GET and the report URI; it
     * stays null when no id was passed.
     */
    private String cardId;

    /**
     * Text for the confirmation dialog, set by bindDetails; the submit button that opens the
     * dialog stays hidden until then.
     */
    private String _confirmationMessage;
    /**
     * Copied from the details reply and passed to postEmpty, so the POST's monitoring follows what
     * the server sent with the details.
     */
    private boolean shouldMonitorTransactionOnSubmit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debitcardloststolen, container, false);

        selectedCardLabel = view.findViewById(R.id.textview_debitcardloststolen_selectedcardlabel);
        cardNameValue = view.findViewById(R.id.textview_debitcardloststolen_selectedcardname);
        cardNumberValue = view.findViewById(R.id.textview_debitcardloststolen_selectedcardnumber);
        statusLabel = view.findViewById(R.id.textview_debitcardloststolen_statuslabel);
        statusValue = view.findViewById(R.id.textview_debitcardloststolen_statusvalue);
        newStatusLabel = view.findViewById(R.id.textview_debitcardloststolen_newstatuslabel);
        newStatusValue = view.findViewById(R.id.textview_debitcardloststolen_newstatusvalue);
        addressMessage = view.findViewById(R.id.textview_debitcardloststolen_addressmessage);
        shippingAddressLabel = view.findViewById(R.id.textview_debitcardloststolen_shippingaddresslabel);
        shippingAddressValue = view.findViewById(R.id.textview_debitcardloststolen_shippingaddressvalue);
        issuanceFeeLabel = view.findViewById(R.id.textview_debitcardloststolen_issuancefeelabel);
        issuanceFeeValue = view.findViewById(R.id.textview_debitcardloststolen_issuancefeevalue);
        fraudMessage = view.findViewById(R.id.textview_debitcardloststolen_fraudmessagelabel);

        TextView titleView = view.findViewById(R.id.textview_debitcardloststolen_updatecardstatustitle);
        ThemeColorizer.tintTitleBar(titleView);

        layoutAddyMesg = view.findViewById(R.id.relativelayout_debitcardloststolen_addressmessage);
        layoutShipAddy = view.findViewById(R.id.relativelayout_debitcardloststolen_shippingaddress);
        layoutIssFee = view.findViewById(R.id.relativelayout_debitcardloststolen_issuancefee);
        layoutFraudMesg = view.findViewById(R.id.relativelayout_debitcardloststolen_fraudmessage);

        // tint text
        ThemeColorizer.tintPrimaryText(selectedCardLabel);
        ThemeColorizer.tintPrimaryText(cardNameValue);
        ThemeColorizer.tintPrimaryText(cardNumberValue);
        ThemeColorizer.tintPrimaryText(statusLabel);
        ThemeColorizer.tintPrimaryText(statusValue);
        ThemeColorizer.tintPrimaryText(newStatusLabel);
        ThemeColorizer.tintPrimaryText(newStatusValue);
        ThemeColorizer.tintPrimaryText(addressMessage);
        ThemeColorizer.tintPrimaryText(shippingAddressLabel);
        ThemeColorizer.tintPrimaryText(shippingAddressValue);
        ThemeColorizer.tintPrimaryText(issuanceFeeLabel);
        ThemeColorizer.tintPrimaryText(issuanceFeeValue);
        // The fraud message takes the error tint, while every other field takes the primary text
        // tint.
        ThemeColorizer.tintErrorText(fraudMessage);

        submitButton = view.findViewById(R.id.button_debitcardloststolen_submit);
        ThemeColorizer.tintRaisedButton(submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomAlertDialog dialog = new CustomAlertDialog();
                // _confirmationMessage is read when the button is clicked, not when the listener
                // is set, so it holds the value from the latest bindDetails.
                dialog.configure(getActivity().getString(R.string.debitcardloststolen_dialogtitle), _confirmationMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogBox, int i) {
                                // The dialog is dismissed before submitLostStolen starts the
                                // request.
                                dialog.dismiss();
                                DebitCardLostStolenFragment.this.submitLostStolen();
                            }
                        }, getActivity().getString(R.string.all_dialogyes), getActivity().getString(R.string.all_dialogno));
                ((NavigationActivity) getActivity()).showDialogFragment(dialog);
            };
        });

        // Must follow the findViewById calls above, since it changes those views; the fields and
        // the submit button stay hidden until bindDetails runs.
        bindLoading();

        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // DebitCardsFragment sets this key when a card is tapped. With no extras or no id,
                // no request is made and the screen stays in its loading state.
                cardId = extras.getString(DebitCardsFragment.DEBIT_CARD_ID);

                if (cardId != null) {
                    getLostStolenDetails(cardId);
                }
            }
        }

        return view;
    }

    @Override
    public void onCallback(ResultHolder<LostStolenDetailsDto> resultHolder) {
        // Data and failure are checked separately, so one reply can both fill the screen and show
        // an error dialog.
        if (resultHolder.data != null) {
            bindDetails(resultHolder.data);
        }

        if (resultHolder.isUnsuccessful()) {
            displayErrorDialog(resultHolder.loginResult);
        }
    }

    /**
     * Handles the POST result. The three transaction-monitoring statuses each take their own path,
     * any other unsuccessful result is shown like a block, and the rest counts as success.
     */
    class PostResponse implements ResultCallback<ConsumerLoginResult> {
        private void processResult(ConsumerLoginResult result) {
            // Strips the bold tags so the toast shows plain text: "Card <b>reported</b>" becomes
            // "Card reported". Any other tag passes through unchanged.
            String message = result.getMessage().replace("<b>", "").replace("</b>", "");

            // Casts to ScreenActivity, so the host activity must be one.
            ScreenActivity screenActivity = (ScreenActivity) getActivity();
            screenActivity.showToast(message);
            screenActivity.finishSuccessfully();
        }

        @Override
        public void onCallback(ResultHolder<ConsumerLoginResult> resultHolder) {
            // The answer can come after the user has left the screen; it is not shown then.
            if (resultHolder != null && getActivity() != null) {
                ConsumerLoginResult cLoginResult = resultHolder.loginResult;
                if (cLoginResult != null) {
                    // Statuses are matched as exact, case-sensitive strings. Calling equals on the
                    // literal also copes with a null status, which falls through to the failure or
                    // success branch.
                    String resultStatus = cLoginResult.getStatus();
                    if ("TransactionMonitoringChallenge".equals(resultStatus)) {
                        // Challenge: opens the returned link with monitoring, passing an empty
                        // Form and this card's report URI as permissionsUri.
                        NavigationActivity navigationActivity = (NavigationActivity) Objects.requireNonNull(getActivity());
                        Uri challengeUri = Uri.parse(resultHolder.loginResult.link.uri);
                        String challengeName = resultHolder.loginResult.link.screenTitle;
                        ScreenType screenType = ScreenType.Generic;
                        String permissionsUri = buildReportLostStolenUriWithCardId(cardId);
                        navigationActivity.openUriWithMonitoring(challengeUri, challengeName, screenType, new Form(), permissionsUri, false, NavigationActivity.NavigationSource.Other);
                    } else if ("TransactionMonitoringLogOut".equals(resultHolder.loginResult.getStatus())) {
                        // Logout: the server's message is shown as a short toast before the
                        // session is logged out.
                        Toast.makeText(getContext(), resultHolder.loginResult.getMessage(), Toast.LENGTH_SHORT).show();
                        NavigationActivity.logout(getContext());
                    } else if ("TransactionMonitoringBlock".equals(resultHolder.loginResult.getStatus()) || !cLoginResult.getIsSuccessful()) {
                        ErrorDialogFragment fragment = new ErrorDialogFragment();
                        fragment.showLoginResult(resultHolder.loginResult, true);
                        ((NavigationActivity) Objects.requireNonNull(getActivity())).showDialogFragment(fragment);
                    } else {
                        // Any other successful result, including one with a null status, shows a
                        // toast and the activity finishes.
                        processResult(resultHolder.loginResult);
                    }
                } else {
                    // A request that failed without a result leaves no answer from the server.
                    displayErrorDialog(ConsumerLoginResult.getConsumerLoginResultGenericError());
                }
            }
        }
    }

    /**
     * One instance serves every submit. It has no fields, so repeated submits carry nothing over.
     */
    private PostResponse _postResponseCallback = new PostResponse();

    private void bindDetails(LostStolenDetailsDto lostStolenDetails) {
        AnalyticsManager.getInstance().trackRawScreen(lostStolenDetails.analyticsScreenName);

        // Keeps only the last four characters after an "x": "1111222233334444" gives "x4444". The
        // number must have at least four characters, or substring throws.
        String maskedCardNumber = String.format("x%s",
                lostStolenDetails.debitCard.cardNumber.substring(lostStolenDetails.debitCard.cardNumber.length() - 4));
        // Replaces the loading text that bindLoading put in this label.
        selectedCardLabel.setText(getString(R.string.debitcardloststolen_selectedcardlabel));
        cardNameValue.setVisibility(View.VISIBLE);
        cardNameValue.setText(lostStolenDetails.debitCard.cardholderName);
        cardNumberValue.setVisibility(View.VISIBLE);
        cardNumberValue.setText(maskedCardNumber);
        statusLabel.setVisibility(View.VISIBLE);
        statusLabel.setText(getString(R.string.debitcardloststolen_statuslabel));
        statusValue.setVisibility(View.VISIBLE);
        statusValue.setText(lostStolenDetails.debitCard.cardStatus);
        newStatusLabel.setVisibility(View.VISIBLE);
        // The new status value gets no text here, so it keeps whatever text it already has.
        newStatusValue.setVisibility(View.VISIBLE);

        // shippingAddress must be non-null, since parseAddress reads its fields directly.
        String shippingAddress = parseAddress(lostStolenDetails.shippingAddress);

        // Each optional section toggles its container layout together with its label and value,
        // because bindLoading hides only the label and value views.
        if (!TextUtils.isEmpty(shippingAddress)) {
            layoutShipAddy.setVisibility(View.VISIBLE);
            shippingAddressLabel.setVisibility(View.VISIBLE);
            shippingAddressValue.setVisibility(View.VISIBLE);
            shippingAddressValue.setText(shippingAddress);
        } else {
            layoutShipAddy.setVisibility(View.GONE);
            shippingAddressLabel.setVisibility(View.GONE);
            shippingAddressValue.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(lostStolenDetails.issuanceFee)) {
            layoutIssFee.setVisibility(View.VISIBLE);
            issuanceFeeLabel.setVisibility(View.VISIBLE);
            issuanceFeeValue.setVisibility(View.VISIBLE);
            issuanceFeeValue.setText(lostStolenDetails.issuanceFee);
        } else {
            layoutIssFee.setVisibility(View.GONE);
            issuanceFeeLabel.setVisibility(View.GONE);
            issuanceFeeValue.setVisibility(View.GONE);
        }

        // The fraud message has no separate label; only its container and text are toggled.
        if (!TextUtils.isEmpty(lostStolenDetails.fraudMessage)) {
            layoutFraudMesg.setVisibility(View.VISIBLE);
            fraudMessage.setVisibility(View.VISIBLE);
            fraudMessage.setText(lostStolenDetails.fraudMessage);
        } else {
            layoutFraudMesg.setVisibility(View.GONE);
            fraudMessage.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(lostStolenDetails.addressMessage)) {
            layoutAddyMesg.setVisibility(View.VISIBLE);
            addressMessage.setVisibility(View.VISIBLE);
            addressMessage.setText(lostStolenDetails.addressMessage);
        } else {
            layoutAddyMesg.setVisibility(View.GONE);
            addressMessage.setVisibility(View.GONE);
        }

        // Revealed only now, in the same call that stores the confirmation text and flag below, so
        // no click can happen before they are set.
        submitButton.setVisibility(View.VISIBLE);

        // Kept for the submit path: the dialog text and the monitoring flag handed to postEmpty.
        _confirmationMessage = lostStolenDetails.confirmationMessage;
        shouldMonitorTransactionOnSubmit = lostStolenDetails.monitorTransaction;
    }

    /**
     * Puts the screen in its waiting state. The first label shows the loading text, and every
     * other label, value and message and the submit button are hidden. The section layouts are
     * left as they are.
     */
    private void bindLoading() {
        selectedCardLabel.setText(R.string.all_loading);

        statusLabel.setVisibility(View.GONE);
        newStatusLabel.setVisibility(View.GONE);
        shippingAddressLabel.setVisibility(View.GONE);
        issuanceFeeLabel.setVisibility(View.GONE);

        cardNameValue.setVisibility(View.GONE);
        cardNumberValue.setVisibility(View.GONE);
        statusValue.setVisibility(View.GONE);
        newStatusValue.setVisibility(View.GONE);
        shippingAddressValue.setVisibility(View.GONE);
        issuanceFeeValue.setVisibility(View.GONE);
        fraudMessage.setVisibility(View.GONE);
        addressMessage.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
    }

    /**
     * Appends cardId as the last path segment of the report lost/stolen URI.
     * Uri.withAppendedPath encodes it, so an id containing "/" stays one segment.
     */
    private String buildReportLostStolenUriWithCardId(String cardId){
        // Serves both as the POST target and as permissionsUri when a challenge is opened.
        return Uri.withAppendedPath(ServiceUris.getInstance().getReportLostStolenUri(), cardId).toString();
    }

    private void displayErrorDialog(ConsumerLoginResult loginResult) {
        // A token fetch can fail after the user has left the screen; there is no dialog then.
        if (getActivity() == null)
            return;
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.showLoginResult(loginResult);
        ((NavigationActivity) getActivity()).showDialogFragment(fragment);
    }

    /**
     * GETs the details for cardId from the lost/stolen details URI with the id appended. The
     * reply arrives in onCallback.
     */
    private void getLostStolenDetails(String cardId) {
        // Returns without a request when the fragment has no context, and the loading state stays
        // in place.
        if (getContext() == null)
            return;

        String uri = Uri.withAppendedPath(ServiceUris.getInstance().getLostStolenDetailsUri(), cardId).toString();
        // Credentials are fetched for this exact URI first. The callback shows the generic error
        // on a network failure; otherwise it issues the GET, whose reply reaches onCallback.
        IdpRegistry.getInstance().fetchEndpoint(getContext(), uri, (credentials, networkError) -> {
            if (networkError) {
                displayErrorDialog(ConsumerLoginResult.getConsumerLoginResultGenericError());
                return;
            }
            RestRequestTask.getWithCredentials(uri, LostStolenDetailsDto.class, false,
                    DebitCardLostStolenFragment.this, credentials);
        });
    }

    /**
     * Builds a multi-line address. Each non-empty address line is followed by a newline, then
     * comes "city,  state zip" with two spaces after the comma. For example, "1 Main St" and "Apt
     * 2" with Springfield, IL, 62701 give "1 Main St\nApt 2\nSpringfield,  IL 62701". A null city,
     * state or zip prints as "null".
     */
    private String parseAddress(AddressDto addressDetails) {
        StringBuilder address = new StringBuilder();

        if (!TextUtils.isEmpty(addressDetails.addressLine1)) {
            address.append(addressDetails.addressLine1);
            address.append("\n");
        }
        if (!TextUtils.isEmpty(addressDetails.addressLine2)) {
            address.append(addressDetails.addressLine2);
            address.append("\n");
        }
        if (!TextUtils.isEmpty(addressDetails.addressLine3)) {
            address.append(addressDetails.addressLine3);
            address.append("\n");
        }
        if (!TextUtils.isEmpty(addressDetails.addressLine4)) {
            address.append(addressDetails.addressLine4);
            address.append("\n");
        }
        address.append(String.format("%s,  %s %s", addressDetails.city, addressDetails.stateCode, addressDetails.zipCode));

        return address.toString();
    }


    /**
     * Runs only after the user confirms the dialog. It shows the SubmittingLostStolen loading
     * view, fetches credentials for the report URI and posts an empty body; the reply goes to
     * _postResponseCallback.
     */
    private void submitLostStolen() {
        if (getContext() == null)
            return;

        ((ScreenActivity)getActivity()).displayLoadingView(LoadingState.SubmittingLostStolen);
        String uri = buildReportLostStolenUriWithCardId(cardId);
        IdpRegistry.getInstance().fetchEndpoint(getContext(), uri, (credentials, networkError) -> {
            if (networkError) {
                displayErrorDialog(ConsumerLoginResult.getConsumerLoginResultGenericError());
                return;
            }

            // The POST has no body; the card is identified only by the id appended to the URI.
            RestRequestTask.postEmpty(uri, ConsumerLoginResult.class, false, shouldMonitorTransactionOnSubmit,
                    _postResponseCallback, credentials);
        });
    }
}
