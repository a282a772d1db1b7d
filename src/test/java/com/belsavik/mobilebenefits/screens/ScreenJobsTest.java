package com.belsavik.mobilebenefits.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.ChartActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.PdfActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubdevice.ShadowPdfRenderer;
import stubserver.Data;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenTestSupport {

    /** Job 2: a screen opened from a link, a link inside it to another screen, and back to a refreshed screen. */
    @Test
    public void linkToScreenAndBackReloads() {
        HomeActivity home = login("alice", "Passw0rd!");
        tap(home, "$1,250.00");
        ScreenActivity account = follow(home, ScreenActivity.class);
        waitForText(account, "Statement");
        assertEquals("Health Care FSA", account.getTitle().toString());

        scrollTo(account, "File a claim");
        tap(account, "File a claim");
        ScreenActivity claim = follow(account, ScreenActivity.class);
        waitForText(claim, "Pay from *");
        assertEquals("File a claim", claim.getTitle().toString());

        // Meanwhile the balance changes on the server: back on the account it shows the new one.
        synchronized (server.data) {
            server.data.users.get("alice").account("fsa").balance = 99900;
        }
        back(claim, account);
        waitForText(account, "$999.00");
        assertTrue(visibleTexts(account).contains("Available balance"));
    }

    /** Job 4: phone and email rows start the system's dialer and mail chooser, a website waits for the warning, a row shows its message. */
    @Test
    public void phoneEmailWebsiteAndMessageRows() {
        HomeActivity home = login("alice", "Passw0rd!");
        tap(home, "$1,250.00");
        ScreenActivity account = follow(home, ScreenActivity.class);
        waitForText(account, "Statement");

        scrollTo(account, "About your balance");
        tap(account, "About your balance");
        DialogFragment message = dialog(account);
        assertTrue(texts(message).toString(), texts(message).containsAll(List.of("Available balance",
                "Your Health Care FSA has $1,250.00 available. Claims up to $1,250.00 can be paid from it now.")));
        press(message, "OK");
        assertFalse(message.isAdded());

        scrollTo(account, "Call us");
        tap(account, "Call us");
        Intent call = nextStarted(account);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:18005550100", call.getDataString());

        scrollTo(account, "Email us");
        tap(account, "Email us");
        Intent chooser = nextStarted(account);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        scrollTo(account, "Benefits website");
        tap(account, "Benefits website");
        DialogFragment warning = dialog(account);
        assertTrue(texts(warning).contains("You are about to leave the app and open an external website. Continue?"));
        assertNull(shadowOf(account).getNextStartedActivity());
        press(warning, "OK");
        Intent browser = nextStarted(account);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1:" + server.port() + "/productinstance/Pages/Benefits", browser.getDataString());
    }

    /** Job 6: more transactions load by tapping "Show more" and by scrolling to the end; the other rows still respond after. */
    @Test
    public void loadMoreByTapAndByScrolling() {
        HomeActivity home = login("alice", "Passw0rd!");
        tap(home, "$1,250.00");
        ScreenActivity account = follow(home, ScreenActivity.class);
        waitForText(account, "Statement");
        int firstPage = listView(account.getWindow().getDecorView()).getCount();

        scrollTo(account, "Show more");
        tap(account, "Show more");
        waitFor(() -> listView(account.getWindow().getDecorView()).getCount() == firstPage + 5);

        swipeToEnd(account);
        // The last page has the remaining three transactions and no "Show more".
        waitFor(() -> listView(account.getWindow().getDecorView()).getCount() == firstPage + 7);
        swipeToEnd(account);
        assertTrue(visibleTexts(account).contains("Annual election"));
        assertNull(find(account.getWindow().getDecorView(), "Show more"));

        scrollTo(account, "Chart");
        tap(account, "Chart");
        assertEquals(ChartActivity.class.getName(), nextStarted(account).getComponent().getClassName());
    }

    /** Job 3: a PDF row downloads into the app's PDF viewer; a receipt photo goes to the viewer app the system offers. */
    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.Page.class})
    public void downloadPdfToViewerAndPhotoToViewerApp() throws Exception {
        HomeActivity home = login("alice", "Passw0rd!");
        tap(home, "$1,250.00");
        ScreenActivity account = follow(home, ScreenActivity.class);
        waitForText(account, "Statement");
        tap(account, "Statement");
        Intent viewer = nextStarted(account);
        assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
        String pdf = new String(Files.readAllBytes(new File(viewer.getStringExtra("FilePath")).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("Account statement for Alice Moreno") && pdf.contains("available $1,250.00"));
        PdfActivity pdfViewer = Robolectric.buildActivity(PdfActivity.class, viewer).setup().get();
        RecyclerView pages = pdfViewer.findViewById(R.id.pinchrecyclerview_pdf);
        assertEquals(pdf.split("/Type /Page[^s]", -1).length - 1, pages.getAdapter().getItemCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0).findViewById(R.id.imageview_pdf)).getDrawable()).getBitmap();
        int ink = 0;
        for (int y = 0; y < page.getHeight(); y += 2) for (int x = 0; x < page.getWidth(); x += 2) if (page.getPixel(x, y) != Color.WHITE) ink++;
        assertTrue("the statement's text is drawn", ink > 100);

        // A photo viewer is installed; the receipt of a paid claim opens in it.
        ComponentName photos = new ComponentName("org.example.photos", "org.example.photos.ViewActivity");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(photos);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/png");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(photos, filter);
        tap(home, "Expenses");
        ResourceDetailActivity expenses = follow(home, ResourceDetailActivity.class);
        waitForText(expenses, "Your expenses");
        scrollTo(expenses, "Lakeside Dental");
        tap(expenses, "Lakeside Dental");
        ScreenActivity expense = follow(expenses, ScreenActivity.class);
        waitForText(expense, "Provider");
        scrollTo(expense, "Receipt");
        tap(expense, "Receipt");
        Intent view = nextStarted(expense);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The shared file, under the app's files as the FileProvider's "files" path names it.
        assertEquals("files", view.getData().getPathSegments().get(0));
        byte[] shown = Files.readAllBytes(new File(expense.getFilesDir(), view.getData().getPath().substring("/files/".length())).toPath());
        synchronized (server.data) {
            Data.User alice = server.data.users.get("alice");
            for (Data.Expense e : alice.expenses) {
                if (e.provider.equals("Lakeside Dental")) assertArrayEquals(alice.receipt(e.receiptIds.get(0)).bytes, shown);
            }
        }
    }
}
