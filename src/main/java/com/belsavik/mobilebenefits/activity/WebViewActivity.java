package com.belsavik.mobilebenefits.activity;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.WebViewFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

/**
 * Shows an Html screen (agreements, policies, links opened as web pages) in a WebViewFragment,
 * titled from screen.title.
 */
public class WebViewActivity extends ScreenActivity {

    private WebViewFragment webViewFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean restore) {
        setContentView(R.layout.activity_fragment_container);

        setActionBarTitle(screen.title);

        refreshActivityState();

        restoreScreen(screen);

        // On restore, the fragment already in the container is reused instead of replaced.
        if (restore) {
            webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (findViewById(R.id.fragment_container) != null) {
            webViewFragment = new WebViewFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, webViewFragment)
                    .commitAllowingStateLoss();
        }

        if (webViewFragment != null) {
            webViewFragment.bindScreen(screen);
        }
    }
}
