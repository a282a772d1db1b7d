/*
 * Tests getting receipt photos into the app: from the camera while filling a claim form, and from
 * the photo picker for an existing claim that needs one. It also checks that the picker's own
 * screen survives a recreate. deliverPhoto acts as the camera or picker would. It checks which one
 * the screen started, writes a small JPEG into the file named by that intent's EXTRA_OUTPUT, hands
 * the screen an OK result and returns the bytes. The tests compare those bytes with what the
 * server stored.
 */
package com.belsavik.mobilebenefits.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.CameraActivity;
import com.belsavik.mobilebenefits.activity.CameraRollActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.Data;

@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest extends StandInTestBase {

    /** A photo of a receipt, as the camera or the photo picker leaves it in the file it was given. */
    private static byte[] deliverPhoto(Activity screen, Class<? extends Activity> picker, Color paper) throws Exception {
        // The intent the screen just started must target the expected picker class.
        Intent intent = nextStarted(screen);
        assertEquals(picker.getName(), intent.getComponent().getClassName());
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(paper);
        image.getGraphics().fillRect(5, 5, 50, 80);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The image is encoded once; the same bytes go into the file and back to the caller.
        ImageIO.write(image, "jpg", jpeg);
        // The app names the output file as a file URI, and its path is where the photo must be
        // left.
        Files.write(new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), jpeg.toByteArray());
        // Returns RESULT_OK with an empty intent; the photo itself reaches the app only through
        // the output file.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, new Intent());
        // Lets the app finish handling the result before the test looks.
        idle();
        return jpeg.toByteArray();
    }

    /** The photo picker, turned while open, shows one grid of photos, not two. */
    @Test
    public void photoPickerTurned() {
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), CameraRollActivity.class)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.jpg")));
        // Calling setup and then recreate runs the picker twice in one controller, as a turned
        // phone would.
        CameraRollActivity turned = Robolectric.buildActivity(CameraRollActivity.class, pick).setup().recreate().get();
        idle();
        // After the recreate there must be one fragment; a second grid added on recreate would
        // make this two.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    }

    /** A photo attached to a claim form goes up with the claim; a claim that needs a receipt gets one from the photos. */
    @Test
    public void attachReceiptToFormAndAddReceiptToClaim() throws Exception {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "File a claim");
        ScreenActivity form = next(home, ScreenActivity.class);
        waitForText(form, "Pay from *");
        tap(form, "Attach a receipt");
        waitFor(() -> dialogTexts().containsAll(List.of("Add Receipt", "Choose from Photos", "Take Photo", "Receipt Organizer")));
        tapInDialog("Take Photo");
        byte[] photo = deliverPhoto(form, CameraActivity.class, Color.WHITE);
        // The form now lists the attached photo as a receipt item.
        assertTrue(scrollTo(form, "Mobile Receipt"));

        // The amount is typed as digits of cents, so 18900 is $189.00.
        fillClaim(form, "Health Care FSA ($1,250.00)", "City Vision Care", "18900", LocalDate.now().minusDays(1), "Vision");
        tap(form, "Submit claim");
        next(form, ScreenActivity.class); // the claim, now with its receipt
        synchronized (server.data) {
            Data.User alice = server.data.users.get("alice");
            // The new claim is read at index 0 of the expense list.
            Data.Expense claim = alice.expenses.get(0);
            assertEquals("City Vision Care", claim.provider);
            assertEquals(1, claim.receiptIds.size());
            // The stored receipt must be byte for byte the JPEG that deliverPhoto wrote.
            assertArrayEquals(photo, alice.receipt(claim.receiptIds.get(0)).bytes);
        }

        // Home is still open behind the claim screens, so it can be tapped directly.
        tap(home, "Expenses");
        ResourceDetailActivity expenses = next(home, ResourceDetailActivity.class);
        waitForText(expenses, "Your expenses");
        tap(expenses, "Green Valley Pharmacy");
        ScreenActivity needsReceipt = next(expenses, ScreenActivity.class);
        waitForText(needsReceipt, "Provider");
        tap(needsReceipt, "Add a receipt");
        tapInDialog("Choose from Photos");
        byte[] picked = deliverPhoto(needsReceipt, CameraRollActivity.class, Color.LIGHT_GRAY);
        // The upload is asynchronous, so the test waits for its success toast.
        waitFor(() -> "Your receipt was added to the claim.".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.data) {
            Data.User alice = server.data.users.get("alice");
            for (Data.Expense e : alice.expenses) {
                if (e.provider.equals("Green Valley Pharmacy")) {
                    assertFalse(e.needsReceipt());
                    assertArrayEquals(picked, alice.receipt(e.receiptIds.get(0)).bytes);
                }
            }
        }
        // The claim reloads: pending now, no longer asking for a receipt.
        waitForText(needsReceipt, "Pending");
        // scrollTo returns false when the text cannot be found, which shows the Add a receipt
        // action is gone.
        assertFalse(scrollTo(needsReceipt, "Add a receipt"));
    }
}
