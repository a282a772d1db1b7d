/*
 * Runs a two-step fund realignment flow in one fragment container: a list of funds, then a
 * percentage-entry fragment pushed onto the back stack when a fund is picked. The activity is the
 * listener for both fragments and wires itself in as each one attaches. On save, it pops the entry
 * step and passes the name and index to the list fragment. Blocked funds and detail links open
 * URIs instead. A rebind while the entry step is showing leaves the container untouched.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.InvestmentsRealignEnterNewPercentageFragment;
import com.belsavik.mobilebenefits.fragment.InvestmentsRealignFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class InvestmentsRealignActivity extends ScreenActivity
        implements InvestmentsRealignFragment.InvestmentsRealignListener,
        InvestmentsRealignEnterNewPercentageFragment.InvestmentsRealignEnterNewPercentageListener {

    /**
     * True when the fragment currently in the container is the percentage-entry step.
     */
    private boolean isShowingNewPercentageEntry() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof InvestmentsRealignEnterNewPercentageFragment;
    }

    /**
     * Back is handled here only while the entry step is showing; on the list this returns false.
     */
    public boolean canGoBack() {
        return isShowingNewPercentageEntry();
    }

    public void goBack() {
        // Popping returns to the list because the entry step was added with addToBackStack.
        getSupportFragmentManager().popBackStack();
    }


    /**
     * List fragment that bindScreenActivity created or recovered. It is null when adding failed.
     */
    private InvestmentsRealignFragment realignFragment;

    @Override
    public void onAttachFragment(Fragment fragment) {
        // The listener is set on every attach, including fragments the fragment manager recreates,
        // so callbacks keep reaching this activity.
        if (fragment instanceof InvestmentsRealignFragment) {
            ((InvestmentsRealignFragment)fragment).setListener(this);
        } else if (fragment instanceof InvestmentsRealignEnterNewPercentageFragment) {
            ((InvestmentsRealignEnterNewPercentageFragment)fragment).setListener(this);
        }
    }

    @Override
    public void bindScreenActivity(Screen screen, boolean retainPreviousView) {
        // The layout is inflated only when the container is absent, so a rebind keeps the existing
        // container and its fragments.
        if (findViewById(R.id.fragment_container) == null) {
            setContentView(R.layout.activity_fragment_container);
        }

        initBottomNavigation();

        restoreScreen(screen);

        // Leave the new percentage screen in place while it is showing.
        if (isShowingNewPercentageEntry()) {
            // Returning here also skips bindScreen on the list, which waits underneath on the back
            // stack.
            return;
        }

        if (retainPreviousView) {
            // The fragment already in the container is reused. The cast holds because the
            // entry-step case returned above, and an empty container yields null.
            realignFragment = (InvestmentsRealignFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                if (realignFragment != null) transaction.remove(realignFragment);

                realignFragment = new InvestmentsRealignFragment();
                transaction.add(R.id.fragment_container, realignFragment);

                // The change may be lost if the activity state was already saved.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();

                realignFragment = null;
            }
        }

        if (realignFragment != null) realignFragment.bindScreen(screen);
    }

    @Override
    public void onInvestmentsRealignEnterNewPercentageResume(String data) {
        setToolbarTitle(data);
    }

    @Override
    public void onInvestmentsRealignItemSelected(String investmentsId, String name, String category, String type, String description, String protection, String source, String fundNumber, String fundGroup, int fundRow, int recordNumber, String category2, double rebalancingPercent, double currentPercent, int index) {
        // The selected fund's fields travel as arguments into the new entry fragment.
        InvestmentsRealignEnterNewPercentageFragment fragment
                = InvestmentsRealignEnterNewPercentageFragment.newInstance(investmentsId, name, category, type, description, protection, source, fundNumber, fundGroup, fundRow, recordNumber, category2, rebalancingPercent, currentPercent, index);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        // A plain commit throws if the activity state has already been saved, so this must run
        // while the activity is active.
        transaction.commit();
    }

    @Override
    public void onInvestmentsRealignBlockedItemSelected(String url, String caption, String target) {
        openUriString(url, caption, target, NavigationSource.Other);
    }

    @Override
    public void onInvestmentsRealignEnterNewPercentageSaveButtonClick(String name, int index) {
        // The pop runs immediately so the list is back in the container before the lookup below.
        // An asynchronous pop would still find the entry step.
        getSupportFragmentManager().popBackStackImmediate();

        // Pass these values to realign screen list
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof InvestmentsRealignFragment) {
            ((InvestmentsRealignFragment)fragment).setNewPercentage(name, index);
        }
    }

    @Override
    public void onInvestmentsRealignEnterNewPercentageDetailsButtonClick(String url, String caption, String target) {
        openUriString(url, caption, target, NavigationSource.Other);
    }

    @Override
    public void onInvestmentsRealignResume() {
        // Restores the screen title that the entry step replaced with its own string on resume.
        setToolbarTitle(getScreen().title);
    }

}
