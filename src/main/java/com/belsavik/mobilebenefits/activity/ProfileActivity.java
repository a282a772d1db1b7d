/*
 * Hosts the profile fragment with no toolbar. Each bind inflates the container layout, hides the
 * toolbar, selects the profile item in the bottom navigation and swaps in a new fragment. The
 * screen is not passed to the fragment.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.ProfileFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class ProfileActivity extends ScreenActivity {
    private ProfileFragment profileFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean retainPreviousView) {
        setContentView(R.layout.activity_fragment_container);

        hideToolbar();

        // Marks the profile tab as current, where the other hosts here call initBottomNavigation
        // instead.
        setupBottomNavigation(ITEM_PROFILE);

        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Removing the earlier instance keeps repeated binds from stacking fragments.
                if (profileFragment != null) transaction.remove(profileFragment);

                profileFragment = new ProfileFragment();
                transaction.add(R.id.fragment_container, profileFragment);

                // The change may be lost if the activity state was already saved.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();

                profileFragment = null;
            }
        }
    }

}
