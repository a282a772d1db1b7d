package com.belsavik.mobilebenefits.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ForgotUsernamePasswordBundle;

import java.util.List;

/**
 * Screen with optional buttons that open the forgot-username and forgot-password portals in an
 * external app. It has no list.
 */
public class LoginAssistanceFragment extends ScreenBaseFragment {
  @Override
  public void bindScreen(Screen screen) {
    // Return and try again later if state is not valid or view is already destroyed
    if (screen == null) return;
    // The screen is stored before the view check so the bindScreen() call from onCreateView can
    // bind it once the layout exists.
    this.screen = screen;
    if (view == null) return;

    super.bindScreen(screen);
  }

  @Override
  public String getAnalyticsScreenKey() {
    return "LoginAssistance";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_loginassistance, container, false);
    bindScreen();

    ForgotUsernamePasswordBundle forgotUsernamePasswordBundle = StartupState.getInstance().getForgotUsernamePasswordBundle();
    // With no bundle, both buttons keep their layout visibility and get no click listener.
    if (forgotUsernamePasswordBundle == null) return view;

    // Hide the Forgot Username button if there's not a Forgot Username URL configured
    MaterialButton forgotUsernamePortalButton = view.findViewById(R.id.button_loginassistance_forgotusername);
    // A null or empty URL hides the button.
    if (TextUtils.isEmpty(forgotUsernamePasswordBundle.forgotUsernamePortalUrl))
      forgotUsernamePortalButton.setVisibility(View.GONE);
    else {
      ThemeColorizer.tintRaisedButton(forgotUsernamePortalButton);

      // Set the button press listener to open a new browser activity to the forgot username URL
      forgotUsernamePortalButton.setOnClickListener(v -> {
        // The URL field is read at tap time from the bundle fetched when the view was created.
        Intent forgotUsernameIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotUsernamePasswordBundle.forgotUsernamePortalUrl));
        startActivity(forgotUsernameIntent);
      });
    }

    // Hide the Forgot Password button if there's not a Forgot Password URL configured
    MaterialButton forgotPasswordPortalButton = view.findViewById(R.id.button_loginassistance_forgotpassword);
    if (TextUtils.isEmpty(forgotUsernamePasswordBundle.forgotPasswordPortalUrl))
      forgotPasswordPortalButton.setVisibility(View.GONE);
    else {
      ThemeColorizer.tintRaisedButton(forgotPasswordPortalButton);

      // Set the button press listener to open a new browser activity to the forgot password URL
      forgotPasswordPortalButton.setOnClickListener(v -> {
        Intent forgotPasswordIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotUsernamePasswordBundle.forgotPasswordPortalUrl));
        startActivity(forgotPasswordIntent);
      });
    }

    return view;
  }

  // Lists aren't implemented
  @Override
  BaseAdapter getNewBaseAdapter(List<ScreenList> screenListList) {
    // Returning null here and from getListView leaves no list for the base class to manage.
    return null;
  }

  @Override
  public ListView getListView() {
    return null;
  }
}
