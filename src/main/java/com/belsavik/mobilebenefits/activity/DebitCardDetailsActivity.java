/*
 * Hosts a DebitCardDetailsFragment. Each bindScreenActivity call resets the layout, sets a fixed
 * title, hands the Screen to restoreScreen and puts a fresh fragment in the container.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.DebitCardDetailsFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class DebitCardDetailsActivity extends ScreenActivity {

    private DebitCardDetailsFragment debitCardDetailsFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean restore) {
        // Replaces the whole view hierarchy on every bind.
        setContentView(R.layout.activity_fragment_container);

        // The title comes from a string resource, not from screen.title.
        String title = this.getString(R.string.all_debitcarddetailstitle);
        setActionBarTitle(title);

        refreshActivityState();

        // In this class the Screen goes only to restoreScreen; the new fragment is created without
        // it.
        restoreScreen(screen);

        // Any earlier fragment is passed to transaction.remove before a new one is added; an exception
        // leaves the field null.
        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (debitCardDetailsFragment != null)
                    transaction.remove(debitCardDetailsFragment);
                debitCardDetailsFragment = new DebitCardDetailsFragment();
                transaction.add(R.id.fragment_container, debitCardDetailsFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                debitCardDetailsFragment = null;
            }
        }

    }
}
