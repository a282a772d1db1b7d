/*
 * Hosts the new-user fragment below a toolbar titled from a string resource. Each bind inflates
 * the container layout and swaps in a new fragment. Unlike the other screen hosts here that bind
 * their fragment, it never passes the screen on.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.NewUserFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class NewUserActivity extends ScreenActivity {
    /**
     * Fragment from the latest bind; it is null after a failed add.
     */
    private NewUserFragment newUserFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean retainPreviousView) {
        setContentView(R.layout.activity_fragment_container);

        setupToolbar(getString(R.string.newuser_title), true);

        initBottomNavigation();

        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Removing the earlier instance keeps repeated binds from stacking fragments.
                if (newUserFragment != null) transaction.remove(newUserFragment);

                newUserFragment = new NewUserFragment();
                transaction.add(R.id.fragment_container, newUserFragment);

                // The change may be lost if the activity state was already saved.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();

                newUserFragment = null;
            }
        }
    }

}
