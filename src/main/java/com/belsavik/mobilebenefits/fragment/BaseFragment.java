package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.support.AnalyticsManager;

/* package */ class BaseFragment extends Fragment {

  /**
   * Override to specify the Analytics screen key.
   *
   * @return the key
   */
  public String getAnalyticsScreenKey() {
    return null;
  }

  /**
   * Override to specify the Analytics tracker's name.
   *
   * @return the name
   */
  public String getAnalyticsScreenName() {
    return null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The screen name takes precedence over the key, and nothing is tracked when both are null.
    // Tracking happens each time a view is created.
    if (getAnalyticsScreenName() != null) {
      AnalyticsManager.getInstance().trackRawScreen(getAnalyticsScreenName());
    } else if (getAnalyticsScreenKey() != null) {
      AnalyticsManager.getInstance().trackScreenByKey(getAnalyticsScreenKey());
    }
    super.onViewCreated(view, savedInstanceState);
  }
}
