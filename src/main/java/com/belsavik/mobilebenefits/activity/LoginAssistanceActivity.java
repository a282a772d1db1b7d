/*
 * Hosts the login assistance fragment. Each bind inflates the container layout, takes the toolbar
 * title from a fixed string resource rather than the screen, replaces any earlier fragment with a
 * new one and binds the screen to it.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.LoginAssistanceFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class LoginAssistanceActivity extends ScreenActivity {
    /**
     * Fragment from the latest bind. It is null after a failed add, which skips the bind at the
     * end.
     */
    private LoginAssistanceFragment loginAssistanceFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean retainPreviousView) {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(getString(R.string.loginassistance_title));

        initBottomNavigation();

        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Dropping the earlier instance keeps repeated binds from stacking fragments in
                // the container.
                if (loginAssistanceFragment != null) transaction.remove(loginAssistanceFragment);

                loginAssistanceFragment = new LoginAssistanceFragment();
                transaction.add(R.id.fragment_container, loginAssistanceFragment);

                // The change may be lost if the activity state was already saved.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();

                loginAssistanceFragment = null;
            }
        }

        if (loginAssistanceFragment != null) loginAssistanceFragment.bindScreen(screen);
    }
}
