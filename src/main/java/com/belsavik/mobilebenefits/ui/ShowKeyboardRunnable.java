package com.belsavik.mobilebenefits.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft keyboard for the view, retrying after a short delay until it succeeds.
 */
public class ShowKeyboardRunnable implements Runnable {

    private Activity activity;
    private View view;

    public ShowKeyboardRunnable(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    private void scheduleRetry() {
        // Handler() binds to the calling thread's Looper, so run must execute on a Looper thread,
        // normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(this, 100);
    }

    @Override
    public void run() {
        // Application may not have window focus when this runnable is scheduled.
        // If not ready to run, try again. Retrying stops once the activity is finishing or
        // destroyed, or the view has left its window (its layout was replaced).
        if (activity == null || view == null || activity.isFinishing() || activity.isDestroyed()
                || view.getRootView() != activity.getWindow().getDecorView())
            return;
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The checks short-circuit: retry 100 ms later if focus fails, the input method isn't
        // active for the view, or showSoftInput declines.
        if (!view.requestFocus() || !keyboard.isActive(view) || !keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT))
            scheduleRetry();
    }
}
