/*
 * Hosts an ExpenseOptionsFragment titled by screen.title. On a restore it reuses the fragment
 * already in the container, and otherwise it adds a new one. In both cases it then binds the
 * Screen to whichever fragment it holds.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.ExpenseOptionsFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class ExpenseOptionsActivity extends ScreenActivity {

    private ExpenseOptionsFragment expenseOptionsFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean restore) {
        setContentView(R.layout.activity_fragment_container);

        setActionBarTitle(screen.title);

        refreshActivityState();

        restoreScreen(screen);

        if (restore) {
            // The container must hold an ExpenseOptionsFragment or nothing: any other fragment
            // type throws ClassCastException, and an empty container gives null, which skips the
            // binding below.
            expenseOptionsFragment = (ExpenseOptionsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // A fragment kept from an earlier bind is removed in the same transaction, so only
                // one stays in the container.
                if (expenseOptionsFragment != null)
                    transaction.remove(expenseOptionsFragment);
                expenseOptionsFragment = new ExpenseOptionsFragment();
                transaction.add(R.id.fragment_container, expenseOptionsFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                expenseOptionsFragment = null;
            }
        }

        if (expenseOptionsFragment != null) {
            expenseOptionsFragment.bindScreen(screen);
        }
    }
}
