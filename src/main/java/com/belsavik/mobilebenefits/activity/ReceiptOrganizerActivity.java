/*
 * Hosts the receipt organizer fragment below a toolbar titled from a fixed string resource. Each
 * bind inflates the container layout and swaps in a new fragment without passing it the screen.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.ReceiptOrganizerFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class ReceiptOrganizerActivity extends ScreenActivity {
    /**
     * Fragment from the latest bind; it is null after a failed add.
     */
    private ReceiptOrganizerFragment receiptOrganizerFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean retainPreviousView) {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(getString(R.string.all_receiptorganizertitle));

        initBottomNavigation();

        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Removing the earlier instance keeps repeated binds from stacking fragments in
                // the container.
                if (receiptOrganizerFragment != null) transaction.remove(receiptOrganizerFragment);

                receiptOrganizerFragment = new ReceiptOrganizerFragment();
                transaction.add(R.id.fragment_container, receiptOrganizerFragment);

                // The change may be lost if the activity state was already saved.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();

                receiptOrganizerFragment = null;
            }
        }
    }

}
