/*
 * Hosts the resource detail fragment. Each bind reports the screen's analytics name, inflates the
 * container layout, titles the toolbar, replaces any earlier fragment with a new one and binds the
 * screen to it. The tracking and title steps also accept a null screen.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.ResourceDetailFragment;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class ResourceDetailActivity extends ScreenActivity  {
    /**
     * Fragment from the latest bind. It is null after a failed add, which skips the final
     * bindScreen call.
     */
    private ResourceDetailFragment resourceDetailFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean retainPreviousView) {
        // Tracking is skipped for a null screen, and the toolbar is left without a title.
        if (screen != null) AnalyticsManager.getInstance().trackRawScreen(screen.analyticsScreenName);

        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(screen != null ? screen.title : null);

        initBottomNavigation();

        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Removing the earlier instance keeps repeated binds from stacking fragments in
                // the container.
                if (resourceDetailFragment != null) transaction.remove(resourceDetailFragment);

                resourceDetailFragment = new ResourceDetailFragment();
                transaction.add(R.id.fragment_container, resourceDetailFragment);

                // The change may be lost if the activity state was already saved.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();

                resourceDetailFragment = null;
            }
        }

        // The screen is passed on as given, so a null screen reaches the fragment unchanged.
        if (resourceDetailFragment != null) resourceDetailFragment.bindScreen(screen);
    }

}
