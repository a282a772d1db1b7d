/*
 * Hosts the investments dashboard in a fragment container. Each bind inflates the container
 * layout, titles the toolbar from the screen, replaces any earlier dashboard fragment with a new
 * one, and hands the screen to it.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.InvestmentsDashboardFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class InvestmentsDashboardActivity extends ScreenActivity {
    /**
     * Fragment added by the latest bind. It is reset to null when adding fails, which also skips
     * the final bindScreen call.
     */
    private InvestmentsDashboardFragment dashboardFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean retainPreviousView) {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(screen.title);

        initBottomNavigation();

        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Removing the previous instance keeps repeated binds from stacking dashboards in
                // the container.
                if (dashboardFragment != null) transaction.remove(dashboardFragment);

                dashboardFragment = new InvestmentsDashboardFragment();
                transaction.add(R.id.fragment_container, dashboardFragment);

                // The transaction still goes through if the activity state was already saved, but
                // then the change may not survive a restore.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();

                dashboardFragment = null;
            }
        }

        if (dashboardFragment != null) dashboardFragment.bindScreen(screen);
    }

}
