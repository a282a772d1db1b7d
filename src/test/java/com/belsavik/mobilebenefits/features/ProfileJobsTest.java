/*
 * Drives a logged-in user's profile screen under Robolectric against the test server. One test
 * checks the exact texts shown and that Log Out leads to the login screen. The other opens the
 * contact screen and checks the number its call row dials.
 */
package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.ContactUsActivity;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.dbi.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends StandInTestBase {

    /** Profile: the user's name, previous login and the actions offered; Log Out returns to the login screen. */
    @Test
    public void profile() {
        String lastLogin;
        // This is read under the server data's lock, as every server access in these tests is. It
        // is read before logging in, so the expected text is the value stored before this session.
        synchronized (server.data) {
            lastLogin = server.data.users.get("alice").lastLogin;
        }
        Activity profile = openProfile(loginAs("alice", "Passw0rd!"));
        // assertEquals on whole lists, so both the set of texts and their order must match.
        assertEquals(List.of("Alice Moreno", lastLogin, "Change Username or Password", "Debit Cards", "Documents", "Contact Us",
                "Log Out", "Profile"), visibleTexts(profile));
        tap(profile, "Log Out");
        next(profile, LoginActivity.class);
    }

    /** Profile, Contact us: the help screen's contact list; tapping the phone number dials it. */
    @Test
    public void contactUs() {
        Activity profile = openProfile(loginAs("alice", "Passw0rd!"));
        profile.findViewById(R.id.button_profile_contactus).performClick();
        ContactUsActivity contact = next(profile, ContactUsActivity.class);
        waitForText(contact, "1-800-555-0100");
        tap(contact, "Call us");
        Intent dial = shadowOf(contact).getNextStartedActivity();
        // The dial intent carries the number as a tel: URI with its dashes dropped.
        assertEquals("tel:18005550100", dial.getDataString());
    }
}
