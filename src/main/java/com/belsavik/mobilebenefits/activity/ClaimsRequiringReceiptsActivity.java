package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.ClaimsRequiringReceiptsFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

/**
 * Shows claims that need receipts. Each bindScreenActivity call rebuilds the layout and the
 * fragment, and uses screen.title as the title.
 */
public class ClaimsRequiringReceiptsActivity extends ScreenActivity {

    private ClaimsRequiringReceiptsFragment claimsFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean restore) {
        setContentView(R.layout.activity_fragment_container);

        setActionBarTitle(screen.title);

        refreshActivityState();

        restoreScreen(screen);

        // Any earlier fragment is passed to transaction.remove before a fresh one is added. An
        // exception leaves the field null, so binding below is skipped.
        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (claimsFragment != null)
                    transaction.remove(claimsFragment);
                claimsFragment = new ClaimsRequiringReceiptsFragment();
                transaction.add(R.id.fragment_container, claimsFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                claimsFragment = null;
            }
        }

        if (claimsFragment != null) {
            claimsFragment.bindScreen(screen);
        }
    }
}
