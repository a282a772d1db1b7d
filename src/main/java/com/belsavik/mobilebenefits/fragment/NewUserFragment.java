/*
 * Shows a web page from the startup configuration inside a WebView, with JavaScript on and an
 * object the page can call to close the hosting activity. The URL comes from the NewUserBundle
 * held by StartupState, and bindScreen loads it only after onCreateView has stored the inflated
 * view. A missing or invalid URL, or a failure loading the page itself, shows a generic error
 * message in the same WebView. A back button is shown only when HomeActivity hosts the fragment.
 */
package com.belsavik.mobilebenefits.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.HtmlWrapper;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.NewUserBundle;

import java.util.List;

public class NewUserFragment extends ScreenBaseFragment {
  /**
   * Replaces the WebView content with the app's generic error string wrapped by HtmlWrapper, so
   * both a failed load and a missing URL end on the same page.
   */
  private void LoadErrorPage(final WebView webView) {
    String errorHtml = HtmlWrapper.wrapInStyledDiv(getString(R.string.all_genericerrormessage));

    webView.loadData(errorHtml, "text/html", null);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void bindScreen(Screen screen) {
    // The screen is stored before the view check, so a call before onCreateView keeps it for
    // later; without a context nothing is set up.
    if (getContext() == null) return;
    this.screen = screen;
    if (view == null) return;

    final WebView webView = view.findViewById(R.id.webview_newuser);

    // Enable JavaScript
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);

    // Add interface
    webView.addJavascriptInterface(new WebAppInterface(), "AndroidJavascriptInterface");

    // Render error page if network error
    webView.setWebViewClient(new WebViewClient() {
      // This overload also reports failures of subresources, so only a failure of the page itself
      // replaces it with the error text.
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame())
          LoadErrorPage(webView);
      }
    });

    // Load the URL
    NewUserBundle newUserBundle = StartupState.getInstance().getNewUserBundle();
    // A null bundle yields a null URL, which URLUtil.isValidUrl rejects, so the error page is
    // shown instead of a load.
    String newUserPortalUrl = (newUserBundle == null) ? null : newUserBundle.newUserPortalUrl;
    if (URLUtil.isValidUrl(newUserPortalUrl))
      webView.loadUrl(newUserPortalUrl);
    else
      LoadErrorPage(webView);

    super.bindScreen(screen);
  }

  @Override
  public String getAnalyticsScreenKey() {
    return "NewUser";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_newuser, container, false);
    bindScreen();

    // Set back button
    MaterialButton button = view.findViewById(R.id.button_newuser_back);
    ThemeColorizer.tintRaisedButton(button);
    // The lambda's parameter hides the view field; it only calls back on the host activity.
    if (getActivity() instanceof HomeActivity)
      // Home Activity - go back to Sign In
      button.setOnClickListener(view -> getActivity().onBackPressed());
    else
      // Launched by some other activity - hide button.
      // The page can close the activity through the AndroidJavascriptInterface instead.
      button.setVisibility(View.GONE);

    return view;
  }

  class WebAppInterface {
    @JavascriptInterface
    public void closeUsingAndroidJavascriptInterface() {
      // The null check covers a call that arrives after the fragment has left its activity.
      if (getActivity() != null) getActivity().finish();
    }
  }

  // Lists aren't implemented
  @Override
  BaseAdapter getNewBaseAdapter(List<ScreenList> screenListList) {
    return null;
  }

  @Override
  public ListView getListView() {
    return null;
  }
}
