/*
 * Builds the screen shown before sign-in, with contact buttons, the app version and a hidden
 * "advanced options" panel. onCreateView inflates the layout into the view field before the setup
 * methods run, since each of them finds its widgets through that field. Contact buttons read the
 * phone, TTY and email values from AppConfig and are hidden when a value is empty. Tapping the
 * version text ten times stores a flag in LoginPreferences that reveals the advanced panel, whose
 * button toggles color preview mode, also kept in LoginPreferences. The fragment keeps no list and
 * returns null for both list hooks.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.LoginPreferences;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

public class PreLoginInfoFragment extends ScreenBaseFragment {
  // For unlocking the "advanced options"
  private int versionNameClickCount = 0;

  /**
   * Runs at view creation, again right after the unlock and after each color preview toggle, so it
   * must set both the hidden and the shown state.
   */
  private void setupAdvancedOptions() {
    // Return if the "Advanced Options" should be hidden
    if (!LoginPreferences.getInstance(getActivity()).isAdvancedSettingsEnabled()) {
      // Hiding is done explicitly rather than left to the layout, because this method also runs
      // after the panel was shown.
      view.findViewById(R.id.linearlayout_prelogininfo_advancedoptions).setVisibility(View.GONE);
      return;
    }

    view.findViewById(R.id.linearlayout_prelogininfo_advancedoptions).setVisibility(View.VISIBLE);

    // Color Preview options control
    boolean isColorPreviewModeEnabled = LoginPreferences.getInstance(getActivity()).isColorPreviewModeEnabled();
    // The label names the action the tap will take, so "turn off" appears while preview mode is
    // on.
    int colorPreviewTextId = isColorPreviewModeEnabled
        ? R.string.prelogininfo_advancedoptionsturncolorpreviewoff
        : R.string.prelogininfo_advancedoptionsturncolorpreviewon;
    String colorPreviewModeMessage = getString(colorPreviewTextId);

    MaterialButton button = view.findViewById(R.id.button_prelogininfo_colorpreviewmode);
    ThemeColorizer.tintRaisedButton(button);
    button.setText(colorPreviewModeMessage);
    button.setContentDescription(colorPreviewModeMessage);

    // The listener captures the mode read above, so each tap writes its opposite; this is why the
    // method runs again after a toggle, to rebuild the listener with the new value.
    button.setOnClickListener(view -> {
      if (getActivity() != null) {
        LoginPreferences.getInstance(getActivity()).setColorPreviewModeEnabled(!isColorPreviewModeEnabled);
        // Chosen from the old value: if preview was on, the tap turns it off and the "disabled"
        // message is shown.
        int messageId = isColorPreviewModeEnabled
            ? R.string.prelogininfo_advancedoptionscolorpreviewdisabled
            : R.string.prelogininfo_advancedoptionscolorpreviewenabled;

        // Assumes the host is a ScreenActivity; any other host fails this cast.
        ScreenActivity activity = (ScreenActivity) getActivity();
        // Show the toast from the Activity instead.
        activity.showToast(getString(messageId));
        // Refreshes the label and rebinds the listener so the next tap toggles back.
        setupAdvancedOptions();
      }
    });
  }

  private void setupContactUsButtons() {
    // Setup phone button
    MaterialButton phoneNumberButton = view.findViewById(R.id.button_prelogininfo_contactusphone);
    String phoneNumber = AppConfig.getInstance().getString(AppConfig.contactInformationPhoneNumber);
    ThemeColorizer.tintRaisedButton(phoneNumberButton);
    // The listener is set even when the number is empty, but a GONE button cannot be tapped.
    phoneNumberButton.setVisibility(TextUtils.isEmpty(phoneNumber) ? View.GONE : View.VISIBLE);
    // Gives a label such as "Phone: 555-0100", the localized name joined to the configured number.
    phoneNumberButton.setText(TextUtils.isEmpty(phoneNumber) ? null : String.format("%s: %s", getString(R.string.prelogininfo_contactusphonename), phoneNumber));
    phoneNumberButton.setOnClickListener(view -> {
      // ServiceUris builds the tel URI; ACTION_VIEW lets the system pick a dialer.
      Intent phoneNumberIntent = new Intent(Intent.ACTION_VIEW, ServiceUris.buildTelUri(phoneNumber));
      startActivity(phoneNumberIntent);
    });

    // Setup TTY button
    MaterialButton ttyNumberButton = view.findViewById(R.id.button_prelogininfo_contactustty);
    String ttyNumber = AppConfig.getInstance().getString(AppConfig.contactInformationTtyPhoneNumber);
    ThemeColorizer.tintRaisedButton(ttyNumberButton);
    ttyNumberButton.setText(TextUtils.isEmpty(ttyNumber) ? null : String.format("%s: %s", getString(R.string.prelogininfo_contactusttyname), ttyNumber));
    ttyNumberButton.setVisibility(TextUtils.isEmpty(ttyNumber) ? View.GONE : View.VISIBLE);
    ttyNumberButton.setOnClickListener(view -> {
      Intent ttyNumberIntent = new Intent(Intent.ACTION_VIEW, ServiceUris.buildTelUri(ttyNumber));
      startActivity(ttyNumberIntent);
    });

    // Setup Email button
    final MaterialButton emailAddressButton = view.findViewById(R.id.button_prelogininfo_contactusemail);
    final String emailAddress = AppConfig.getInstance().getString(AppConfig.contactInformationEmailAddress);
    ThemeColorizer.tintRaisedButton(emailAddressButton);
    emailAddressButton.setText(TextUtils.isEmpty(emailAddress) ? null : String.format("%s: %s", getString(R.string.prelogininfo_contactusemailname), emailAddress));
    emailAddressButton.setVisibility(TextUtils.isEmpty(emailAddress) ? View.GONE : View.VISIBLE);
    emailAddressButton.setOnClickListener(view -> {
      // Build a mailto string from the email address and parse the recipient out of it
      String mailtoString = ServiceUris.buildMailtoString(emailAddress);
      // MailTo pulls the recipient back out of the built mailto string, and it is put in an array
      // because EXTRA_EMAIL expects a String array.
      MailTo mailTo = MailTo.parse(mailtoString);
      Intent email = new Intent(Intent.ACTION_SEND);
      email.setType("plain/text");
      email.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo.getTo()});

      // A chooser is shown so the user picks a mail app each time instead of a saved default.
      Intent emailChooser = Intent.createChooser(email, getString(R.string.screen_sendemailchoosertitle));

      startActivity(emailChooser);
    });
  }

  private void setupVersionButton() {
    // Set version number
    TextView versionTextView = view.findViewById(R.id.textview_prelogininfo_version);
    // The version string from MobileBenefits fills the placeholder in the localized format.
    versionTextView.setText(getString(R.string.prelogininfo_version, MobileBenefits.getAppVersion()));

    versionTextView.setOnClickListener(view -> {
      // The count lives only in this fragment instance, so recreating the screen starts again from
      // zero.
      versionNameClickCount++;

      // Taps one to nine do nothing; the tenth and any later tap reach the check below.
      if (versionNameClickCount >= 10) {
        LoginPreferences loginPreferences = LoginPreferences.getInstance(getActivity());
        // Once the flag is stored, later taps skip the toast and the unlock, so the message shows
        // only once.
        if (!loginPreferences.isAdvancedSettingsEnabled()) {
          // Tell user the controls are now available
          Toast.makeText(getActivity(), getString(R.string.prelogininfo_advancedoptionsenabled), Toast.LENGTH_LONG).show();

          // Unlock the "advanced options"
          loginPreferences.setAdvancedSettingsEnabled(true);
          // Shows the panel straight away without rebuilding the screen.
          setupAdvancedOptions();
        }
      }
    });
  }

  @Override
  public void bindScreen(Screen screen) {
    // Return and try again later if state is not valid or view is already destroyed
    if (screen == null) return;
    // A null screen is ignored, so an earlier screen stays in place.
    this.screen = screen;
    if (view == null) return;

    super.bindScreen(screen);
  }

  @Override
  public String getAnalyticsScreenKey() {
    return "Settings";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Must be assigned before the setup calls below, which all read the view field.
    view = inflater.inflate(R.layout.fragment_prelogininfo, container, false);
    bindScreen();

    // Wire up the contact part of the layout
    setupContactUsButtons();

    // Wire up the version part of the layout
    setupVersionButton();

    // Advanced Options part.  See if we should show the advanced options panel
    setupAdvancedOptions();

    return view;
  }

  // Lists aren't implemented here
  @Override
  BaseAdapter getNewBaseAdapter(List<ScreenList> screenListList) {
    return null;
  }

  @Override
  public ListView getListView() {
    return null;
  }
}
