/*
 * Builds the profile screen: it inflates the layout, then for each text view and button decides
 * once, at view creation, whether to hide it, based on shared singletons (login session, service
 * URIs, fingerprint state, analytics opt-in, startup state). Most buttons pass navigation to the
 * host through ScreenActivity.openUri with a URI or null, a title, a screen type or null, and
 * NavigationSource.Other. Click handlers re-read the singletons when tapped, so they follow
 * current state even though visibility and labels do not. The host saved in onAttach must be a
 * ScreenActivity for those taps to work.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.FingerprintAuthDialogFragment;
import com.belsavik.mobilebenefits.helper.ExternalLinkHelper;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.screenresponse.CipherAuthHandler;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.LoginPreferences;
import com.belsavik.mobilebenefits.support.LoginSession;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.support.fingerprint.FingerprintGate;

public class ProfileFragment extends BaseFragment {
    /**
     * Host saved in onAttach and cast to ScreenActivity inside the click handlers, so a tap on a
     * host of another type throws ClassCastException.
     */
    private Activity _activity;

    @Override
    public String getAnalyticsScreenKey() {
        return "Profile";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        TextView consumerFullName = view.findViewById(R.id.textview_profile_consumerfullname);
        // TextUtils.isEmpty treats null and "" alike, so a missing name hides the view instead of
        // showing a blank line.
        if (TextUtils.isEmpty(LoginSession.getInstance().getConsumerFullName())) {
            consumerFullName.setVisibility(View.GONE);
        } else {
            ThemeColorizer.tintPrimaryText(consumerFullName);
            consumerFullName.setText(LoginSession.getInstance().getConsumerFullName());
        }

        TextView lastLoginMessage = view.findViewById(R.id.textview_profile_lastlogindisplaymessage);
        // The same null-or-empty rule as the name: the message is shown only when the session has
        // one.
        if (TextUtils.isEmpty(LoginSession.getInstance().getLastLoginDisplayMessage())) {
            lastLoginMessage.setVisibility(View.GONE);
        } else {
            ThemeColorizer.tintPrimaryText(lastLoginMessage);
            lastLoginMessage.setText(LoginSession.getInstance().getLastLoginDisplayMessage());
        }

        MaterialButton changeUserPassButton = view.findViewById(R.id.button_profile_changeuserpass);
        // The URI is checked here for visibility and read again on tap, which is the value
        // actually opened; no screen type is passed, so the host opens it by URI alone.
        if (ServiceUris.getInstance().getLoginInformationUri() == null) {
            changeUserPassButton.setVisibility(View.GONE);
        } else {
            ThemeColorizer.tintRaisedButton(changeUserPassButton);
            changeUserPassButton.setOnClickListener(v -> ((ScreenActivity)_activity).openUri(
                ServiceUris.getInstance().getLoginInformationUri(),
                getString(R.string.all_changeuserpasstitle),
                null,
                NavigationActivity.NavigationSource.Other
            ));
        }

        MaterialButton debitCardButton = view.findViewById(R.id.button_profile_debitcard);
        // Shown based on the debit cards URI, but the tap passes no URI and opens by screen type
        // alone.
        if (ServiceUris.getInstance().getDebitCardsUri() == null) {
            debitCardButton.setVisibility(View.GONE);
        } else {
            ThemeColorizer.tintRaisedButton(debitCardButton);
            debitCardButton.setOnClickListener(v -> ((ScreenActivity)_activity).openUri(
                null,
                getString(R.string.all_debitcardstitle),
                ScreenType.DebitCardList,
                NavigationActivity.NavigationSource.Other
            ));
        }

        MaterialButton documentsButton = view.findViewById(R.id.button_profile_documents);
        // Visibility is keyed to the versioned service URI, while the tap opens the lookup URI.
        if (ServiceUris.getInstance().getVersionedServiceUri() == null) {
            documentsButton.setVisibility(View.GONE);
        } else {
            ThemeColorizer.tintRaisedButton(documentsButton);
            documentsButton.setOnClickListener(v -> ((ScreenActivity)_activity).openUri(
                ServiceUris.getInstance().getLookupUri(),
                getString(R.string.all_documentstitle),
                null,
                NavigationActivity.NavigationSource.Other
            ));
        }

        MaterialButton contactUsButton = view.findViewById(R.id.button_profile_contactus);
        // Unlike the other buttons, this one passes both a URI and a screen type (ContactUs) to
        // the host.
        if (ServiceUris.getInstance().getVersionedServiceUri() == null) {
            contactUsButton.setVisibility(View.GONE);
        } else {
            ThemeColorizer.tintRaisedButton(contactUsButton);
            contactUsButton.setOnClickListener(v -> ((ScreenActivity)_activity).openUri(
                ServiceUris.getInstance().getVersionedServiceUri(),
                getString(R.string.all_contactustitle),
                ScreenType.ContactUs,
                NavigationActivity.NavigationSource.Other
            ));
        }

        MaterialButton switchFingerprintLoginButton = view.findViewById(R.id.button_profile_switchfingerprintlogin);
        // Hidden when the fingerprint gate reports it unavailable for this context, so the toggle
        // below is reached only on capable setups.
        if (!FingerprintGate.getInstance().isAvailable(getContext())) {
            switchFingerprintLoginButton.setVisibility(View.GONE);
        } else {
            ThemeColorizer.tintRaisedButton(switchFingerprintLoginButton);
            // The label reflects the saved token at creation time only; the handler re-checks the
            // token on each tap, so the action matches the current state even if the label does
            // not.
            switchFingerprintLoginButton.setText(LoginPreferences.getInstance(getContext()).hasFingerprintToken() ? R.string.settings_disablefingerprint : R.string.settings_enablefingerprint);
            // Toggles fingerprint login: confirm before disabling, show the enrolment dialog when enabling
            switchFingerprintLoginButton.setOnClickListener(v -> {
                if (LoginPreferences.getInstance(getContext()).hasFingerprintToken()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(R.string.settings_disablefingerprint);
                    builder.setMessage(R.string.settings_disablefingerprintconfirmationmessage);
                    // The dialog can be dismissed by back or outside touch, and the "no" handler
                    // is empty, so both leave fingerprint login unchanged.
                    builder.setCancelable(true);
                    builder.setNegativeButton(v.getContext().getString(R.string.all_dialogno), (dialog, id) -> {
                    });
                    builder.setPositiveButton(v.getContext().getString(R.string.all_dialogyes), (dialog, id) -> {
                        // Saved fingerprint data is cleared before logout, so the next login
                        // starts without a fingerprint token.
                        FingerprintGate.getInstance().clearSavedData(getContext());
                        NavigationActivity.logout(getContext());
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    FragmentActivity activity = getActivity();
                    // Enrolment needs a NavigationActivity host; on any other host, or when
                    // getActivity returns null, the tap does nothing.
                    if (activity instanceof NavigationActivity) {
                        NavigationActivity navigationActivity = (NavigationActivity) activity;
                        FingerprintAuthDialogFragment fragment = new FingerprintAuthDialogFragment();
                        // The handler receives the navigation activity, which it needs to act on
                        // the dialog's authentication result.
                        fragment.setCallback(new CipherAuthHandler(navigationActivity));
                        navigationActivity.showDialogFragment(fragment);
                    }
                }
            });
        }

        MaterialButton analyticsPrivacyButton = view.findViewById(R.id.button_profile_analyticsprivacy);
        // Shown only when analytics is opted in, so the privacy link is offered only to users who
        // are tracked.
        if (!AnalyticsManager.getInstance().isOptedIn()) {
            analyticsPrivacyButton.setVisibility(View.GONE);
        } else {
            ThemeColorizer.tintRaisedButton(analyticsPrivacyButton);
            analyticsPrivacyButton.setText(R.string.all_analyticsprivacytitle);
            analyticsPrivacyButton.setOnClickListener(v -> ((ScreenActivity)_activity).openUri(
                AnalyticsManager.getInstance().getPrivacyInfoUri(),
                _activity.getApplicationContext().getString(R.string.all_analyticsprivacytitle),
                null,
                NavigationActivity.NavigationSource.Other
            ));
        }

        MaterialButton logoutButton = view.findViewById(R.id.button_profile_logout);
        // Logout is offered only when the startup state has an external link, as judged by
        // ExternalLinkHelper.
        if (!ExternalLinkHelper.hasLink(StartupState.getInstance())) {
            logoutButton.setVisibility(View.GONE);
        } else {
            logoutButton.setText(R.string.profile_logout);
            logoutButton.setOnClickListener(v -> NavigationActivity.logout(getContext()));
            // Visibility is set explicitly so the button shows even if the layout declares it
            // hidden by default.
            logoutButton.setVisibility(View.VISIBLE);
            ThemeColorizer.tintRaisedButton(logoutButton);
        }

        // The view's visibility and labels are fixed from here on; changed state shows only after
        // the view is recreated.
        return view;
    }
}
