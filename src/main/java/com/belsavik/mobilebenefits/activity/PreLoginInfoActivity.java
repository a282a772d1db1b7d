/*
 * Hosts the pre-login information fragment. Each bind inflates the container layout, takes the
 * toolbar title from a fixed string resource, replaces any earlier fragment with a new one and
 * binds the screen to it.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.PreLoginInfoFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class PreLoginInfoActivity extends ScreenActivity {
    /**
     * Fragment from the latest bind. It is null after a failed add, which skips the bind at the
     * end.
     */
    private PreLoginInfoFragment preLoginInfoFragment;

        @Override
        public void bindScreenActivity(Screen screen, boolean retainPreviousView) {
            setContentView(R.layout.activity_fragment_container);

            setToolbarTitle(getString(R.string.prelogininfo_title));

            initBottomNavigation();

            restoreScreen(screen);

            if (findViewById(R.id.fragment_container) != null) {
                try {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                    // Removing the earlier instance keeps repeated binds from stacking fragments
                    // in the container.
                    if (preLoginInfoFragment != null) transaction.remove(preLoginInfoFragment);

                    preLoginInfoFragment = new PreLoginInfoFragment();
                    transaction.add(R.id.fragment_container, preLoginInfoFragment);

                    // The change may be lost if the activity state was already saved.
                    transaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();

                    preLoginInfoFragment = null;
                }
            }

            if (preLoginInfoFragment != null) preLoginInfoFragment.bindScreen(screen);
        }
}
