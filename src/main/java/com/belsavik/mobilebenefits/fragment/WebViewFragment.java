/*
 * Shows a Screen's HTML content in a WebView and also receives screens through a ResultCallback.
 * bindScreen records the screen. Once both the view and a screen exist, it reports the screen to
 * analytics, loads the HTML of the first item in the first list, sets the heading and turns on
 * zoom for read-only agreements. The fragment supplies no list view or adapter and returns null
 * for both.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.network.ResultCallback;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

public class WebViewFragment extends ScreenBaseFragment implements ResultCallback<Screen> {
    
    @Override
    public void bindScreen(Screen screen) {
        // The screen is stored before the view check, so a screen that arrives before onCreateView
        // is kept; a null screen is stored as well.
        this.screen = screen;
        if (view == null) return;
        if (screen == null) return;
        AnalyticsManager.getInstance().trackRawScreen(screen.analyticsScreenName);
        // Only the first item of the first list is shown; any other items are ignored.
        String html = screen.getClonedLists().get(0).listItems.get(0).htmlContent;
        WebView webView = view.findViewById(R.id.webview_webview);
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        setHeading();
        // allow zoom for read only agreements
        if ("ReadOnlyAgreement".equals(screen.content)) {
            webView.getSettings().setBuiltInZoomControls(true);
            // The initial scale is a percentage, so 120 starts the page at 120% zoom.
            webView.setInitialScale(120);
        }
        super.bindScreen(screen);
    }
    
    @Override
    public ListView getListView() {
        return null;
    }
    
    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenListList) {
        return null;
    }
    
    /**
     * Results with no data are ignored, leaving the current screen shown.
     */
    @Override
    public void onCallback(ResultHolder<Screen> screenResultHolder) {
        if (screenResultHolder.data != null) {
            bindScreen(screenResultHolder.data);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_webview, container, false);
        bindScreen();
        MaterialButton backButton = view.findViewById(R.id.button_webview_back);
        ThemeColorizer.tintRaisedButton(backButton);
        // The back button works only inside HomeActivity; in any other activity it is hidden.
        if(getActivity() instanceof HomeActivity) {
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
