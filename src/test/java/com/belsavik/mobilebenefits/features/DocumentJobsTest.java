/*
 * Drives terms-of-use acceptance from Profile, Documents through AcceptDocumentActivity, and
 * checks both the screen and the server's record. The agreement text is read from the HTML handed
 * to the web view. Submit is then pressed twice: first with the box unticked, which must leave the
 * server's list empty, then ticked, which must add exactly one entry.
 */
package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.CheckBox;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.AcceptDocumentActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest extends StandInTestBase {

    /** Profile, Documents, Terms of use: read it, tick the box and submit; the server records it. */
    @Test
    public void acceptAgreement() {
        Activity profile = openProfile(loginAs("alice", "Passw0rd!"));
        profile.findViewById(R.id.button_profile_documents).performClick();
        ScreenActivity documents = next(profile, ScreenActivity.class);
        tap(documents, "Terms of use");
        AcceptDocumentActivity accept = next(documents, AcceptDocumentActivity.class);
        // Submit being shown is taken as the sign that the document has loaded, so the HTML is
        // read only after it appears.
        waitFor(() -> accept.findViewById(R.id.button_acceptdocument_submit).isShown());
        String html = shadowOf((WebView) accept.findViewById(R.id.scrollingwebview_acceptdocument)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("You agree to use this app only for your own benefit accounts"));
        // The box's label is in the server's primary text color, not its error color.
        assertEquals(0xFF212121, ((CheckBox) accept.findViewById(R.id.checkbox_acceptdocument_accept)).getCurrentTextColor());

        accept.findViewById(R.id.button_acceptdocument_submit).performClick();
        // With the box unticked the app refuses on the phone, so the toast is checked and the
        // server's list must still be empty.
        assertEquals("Please read the entire agreement and check the box to accept it.", ShadowToast.getTextOfLatestToast());
        synchronized (server.data) {
            assertTrue(server.data.users.get("alice").acceptedAgreements.isEmpty());
        }
        ((CheckBox) accept.findViewById(R.id.checkbox_acceptdocument_accept)).setChecked(true);
        accept.findViewById(R.id.button_acceptdocument_submit).performClick();
        waitFor(() -> dialogTexts().contains("Thank you for accepting the terms of use."));
        // The read is done under the server's lock so it does not race the server's request
        // handling. The list's string form must hold exactly one entry.
        synchronized (server.data) {
            assertEquals("[TermsOfUse]", server.data.users.get("alice").acceptedAgreements.toString());
        }
    }
}
