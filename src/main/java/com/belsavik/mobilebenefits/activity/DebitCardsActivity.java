/*
 * Hosts a DebitCardsFragment. Each bindScreenActivity call resets the layout, sets a fixed title,
 * passes the Screen to restoreScreen and adds a new fragment to the container.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.DebitCardsFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class DebitCardsActivity extends ScreenActivity {
    private DebitCardsFragment debitCardsFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean restore) {
        // Each bind starts from a freshly inflated layout.
        setContentView(R.layout.activity_fragment_container);

        // The title comes from a string resource, whatever screen.title holds.
        String title = this.getString(R.string.all_debitcardstitle);
        setActionBarTitle(title);

        refreshActivityState();

        // The Screen reaches only restoreScreen in this class; the new fragment is made without
        // it.
        restoreScreen(screen);

        // Any earlier fragment is passed to transaction.remove before a new one is added; an exception
        // leaves the field null.
        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (debitCardsFragment != null)
                    transaction.remove(debitCardsFragment);
                debitCardsFragment = new DebitCardsFragment();
                transaction.add(R.id.fragment_container, debitCardsFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                debitCardsFragment = null;
            }
        }
    }
}
