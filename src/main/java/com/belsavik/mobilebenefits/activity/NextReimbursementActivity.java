/*
 * Hosts the next-reimbursement fragment. Each bind inflates the container layout, titles the
 * toolbar from the screen, replaces any earlier fragment with a new one and binds the screen to
 * it.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.NextReimbursementFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class NextReimbursementActivity extends ScreenActivity {
    /**
     * Fragment from the latest bind. It is null after a failed add, which skips the final
     * bindScreen call.
     */
    private NextReimbursementFragment nextReimbursementFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean retainPreviousView) {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(screen.title);

        initBottomNavigation();

        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Removing the earlier instance keeps repeated binds from stacking fragments in
                // the container.
                if (nextReimbursementFragment != null) transaction.remove(nextReimbursementFragment);

                nextReimbursementFragment = new NextReimbursementFragment();
                transaction.add(R.id.fragment_container, nextReimbursementFragment);

                // The change may be lost if the activity state was already saved.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();

                nextReimbursementFragment = null;
            }
        }

        if (nextReimbursementFragment != null) nextReimbursementFragment.bindScreen(screen);
    }

}
