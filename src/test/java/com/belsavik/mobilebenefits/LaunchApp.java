package com.belsavik.mobilebenefits;

import android.content.Intent;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, as Android does it: the Application, then the launcher activity through
 * onCreate/onStart/onResume, against the stand-in server; prints what the screen then shows.
 * Not named *Test: it runs only when asked for (README), not in the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends StandInTestBase {
    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        waitFor(() -> !visibleTexts(controller.get()).isEmpty());
        for (String text : visibleTexts(controller.get())) {
            System.out.println(text);
        }
    }
}
