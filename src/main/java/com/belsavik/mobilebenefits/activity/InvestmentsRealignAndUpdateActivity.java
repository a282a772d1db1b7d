/*
 * Hosts the realign-and-update fragment and handles keyboard dismissal for its percentage fields.
 * Each bind inflates the container layout, titles the toolbar, swaps in a new fragment and binds
 * the screen to it. A touch down outside a focused text input clears focus, hides the soft
 * keyboard and asks the fragment to recompute its total percentage. The touch is then dispatched
 * as usual.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.InvestmentsRealignAndUpdateFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class InvestmentsRealignAndUpdateActivity
        extends ScreenActivity {
    /**
     * Set by each bind. When adding failed it is null, so touches still hide the keyboard but no
     * total is recomputed.
     */
    private InvestmentsRealignAndUpdateFragment realignAndUpdateFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean retainPreviousView) {
        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(screen.title);

        initBottomNavigation();

        restoreScreen(screen);

        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                if (realignAndUpdateFragment != null) transaction.remove(realignAndUpdateFragment);

                realignAndUpdateFragment = new InvestmentsRealignAndUpdateFragment();
                transaction.add(R.id.fragment_container, realignAndUpdateFragment);

                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();

                realignAndUpdateFragment = null;
            }
        }

        if (realignAndUpdateFragment != null) realignAndUpdateFragment.bindScreen(screen);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the initial down event is tested, so drags and lifts outside the field do nothing
        // here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (currentFocus instanceof TextInputEditText) {
                Rect outRect = new Rect();
                // The global visible rect uses screen coordinates, the same as getRawX and
                // getRawY. For a field spanning x 0–1080 and y 400–520, a tap at (500, 450) is
                // ignored and a tap at (500, 900) clears focus.
                currentFocus.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    // Clear focus for specific fields that have edit text views only.
                    currentFocus.clearFocus();

                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            currentFocus.getWindowToken(), 0);

                    if (realignAndUpdateFragment != null) {
                        realignAndUpdateFragment.setupTotalPercentage();
                    }
                }
            }
        }
        // The event is always passed on, so the tap that dismissed the keyboard still reaches the
        // view under it.
        return super.dispatchTouchEvent(event);
    }

}
