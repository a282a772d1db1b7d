/*
 * Hosts an ExpenseOptionsUpdateFragment titled by screen.title. A restore reuses the fragment
 * already in the container, while a normal bind swaps in a new one. Either way, the Screen is then
 * bound to it.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.ExpenseOptionsUpdateFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class ExpenseOptionsUpdateActivity extends ScreenActivity {


    private ExpenseOptionsUpdateFragment expenseOptionsUpdateFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean restore) {
        // Each bind rebuilds the view hierarchy before the title is set.
        setContentView(R.layout.activity_fragment_container);

        setActionBarTitle(screen.title);

        refreshActivityState();

        restoreScreen(screen);

        if (restore) {
            // Casts whatever fragment is in the container; any other type throws
            // ClassCastException, and an empty container yields null.
            expenseOptionsUpdateFragment = (ExpenseOptionsUpdateFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (findViewById(R.id.fragment_container) != null) {
            // A new fragment replaces any earlier one via transaction.remove. On an exception the field
            // is null and bindScreen is skipped.
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (expenseOptionsUpdateFragment != null)
                    transaction.remove(expenseOptionsUpdateFragment);
                expenseOptionsUpdateFragment = new ExpenseOptionsUpdateFragment();
                transaction.add(R.id.fragment_container, expenseOptionsUpdateFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                expenseOptionsUpdateFragment = null;
            }
        }

        // Null after a failed transaction or an empty restored container, in which case binding is
        // skipped.
        if (expenseOptionsUpdateFragment != null) {
            expenseOptionsUpdateFragment.bindScreen(screen);
        }
    }
}
