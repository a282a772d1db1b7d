package com.belsavik.mobilebenefits.helper;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;

import com.belsavik.mobilebenefits.support.AppConfig;

public class AccessibilityHelper {

    /**
     * Appends the configured button content description noun to the given text.
     * @param text - text to append the suffix to
     * @return the text followed by a space and the suffix
     */
    public static String appendSuffix(String text) {
        return joinWithSpace(text, AppConfig.getInstance().getString(AppConfig.buttonContentDescriptionNoun));
    }

    public static String joinWithSpace(String first, String second) {
        // A null argument appears as the text "null" in the joined result.
        return first + " " + second;
    }

    /**
     * Function to programmatically announce views
     * @param view - View to send announcement event
     *
     * eventSent makes the listener send a single focus event and remove itself on the following pass
     */
    public static void announceOnPreDraw(View view) {
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    // Each listener keeps its own flag, so every view announced gets its event.
                    private boolean eventSent = false;

                    @Override
                    public boolean onPreDraw() {

                        // The first pass sends one focus event and sets the flag. The following
                        // pass removes this listener and clears the flag, so each call announces
                        // the view exactly once.
                        if (eventSent == true) {
                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                            eventSent = false;
                        } else {
                            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            eventSent = true;
                        }

                        //  allow the draw and inform the ViewTreeObserver accordingly
                        return true;
                    }
                });
    }

}
