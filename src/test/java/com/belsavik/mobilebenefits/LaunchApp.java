package com.belsavik.mobilebenefits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as Android does it: the Application, then the launcher activity through
 * onCreate/onStart/onResume, against the stand-in server; prints what the screen then shows.
 * Not named *Test: it runs only when asked for (README), not in the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends StandInTestBase {
    @Test
    public void launch() {
        for (String text : visibleTexts(launchApp().get())) {
            System.out.println(text);
        }
    }
}
