/*
 * Hosts one HsaInvestmentsFragment in the fragment container and sends back presses to it while it
 * can go back. Once it cannot, InvestmentLogout runs before the default back handling.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class HsaInvestmentsActivity extends ScreenActivity {

    private HsaInvestmentsFragment investmentsFragment;

    /**
     * False while investmentsFragment is null: before a successful bindScreenActivity, after a
     * failed transaction, or after the activity was recreated.
     */
    public boolean canGoBack() {

        return investmentsFragment != null && investmentsFragment.canGoBack();
    }

    public void goBack() {
        // Expects canGoBack to have returned true; onBackPressed only calls it after that check.
        investmentsFragment.goBack();
    }

    @Override
    public void bindScreenActivity(Screen screen, boolean isRestored) {
        setContentView(R.layout.activity_fragment_container);
        setToolbarTitle(null);

        initBottomNavigation();
        restoreScreen(screen);
        if (findViewById(R.id.fragment_container) != null) {
            try {
                HsaInvestmentsFragment fragment = new HsaInvestmentsFragment();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Removing the previous fragment keeps a single investments fragment when the
                // screen is bound again.
                if (investmentsFragment != null)
                    transaction.remove(investmentsFragment);
                transaction.add(R.id.fragment_container, fragment);
                transaction.commitAllowingStateLoss();
                investmentsFragment = fragment;
            }
            catch (Exception exception) {
                exception.printStackTrace();
                investmentsFragment = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (canGoBack()) {
            goBack();
        } else {

            // Logout runs before super.onBackPressed, while the activity is still active.
            HsaInvestmentsFragment.InvestmentLogout(this);
            super.onBackPressed();
        }
    }
}
