/*
 * Hosts a DebitCardLostStolenFragment. Every bindScreenActivity call resets the layout, sets a
 * fixed title, passes the Screen to restoreScreen and adds a new fragment to the container.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.DebitCardLostStolenFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class DebitCardLostStolenActivity extends ScreenActivity {
    private DebitCardLostStolenFragment debitCardLostStolenFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean restore) {
        // Rebuilds the view hierarchy on each bind, before the title and the fragment are set.
        setContentView(R.layout.activity_fragment_container);

        // The title is a fixed resource string, and screen.title is not used.
        String title = this.getString(R.string.all_debitcardloststolentitle);
        setActionBarTitle(title);

        refreshActivityState();

        // Here the Screen goes only to restoreScreen; the fragment is built without it.
        restoreScreen(screen);

        // Any earlier fragment is passed to transaction.remove before a new one is added; an exception
        // leaves the field null.
        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (debitCardLostStolenFragment != null)
                    transaction.remove(debitCardLostStolenFragment);
                debitCardLostStolenFragment = new DebitCardLostStolenFragment();
                transaction.add(R.id.fragment_container, debitCardLostStolenFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                debitCardLostStolenFragment = null;
            }
        }
    }
}
