/*
 * Tests the general server-driven screen: its title and its reload on return, and rows that start
 * a dialer, a mail chooser, a warning dialog or a message. It also covers paging a transaction
 * list by tap and by swipe, including a failed page, and downloads that open in the app's PDF
 * viewer or an outside photo viewer. Most tests start at the FSA account screen through
 * openAccount. swipeToEnd sends raw touch events to the screen's list until its last row shows, so
 * scroll paging goes through real touch handling. Server data is read and changed only under a
 * lock on it.
 */
package com.belsavik.mobilebenefits.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.ChartActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.PdfActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubdevice.ShadowPdfRenderer;
import stubserver.Data;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest extends StandInTestBase {

    /** A screen opened from a link, a link inside it to another screen, and back to a refreshed screen. */
    @Test
    public void linkToScreenAndBackReloads() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        ScreenActivity account = openAccount(home);
        // The account screen takes the account's name as its title.
        assertEquals("Health Care FSA", account.getTitle().toString());

        tap(account, "File a claim");
        ScreenActivity claim = next(account, ScreenActivity.class);
        waitForText(claim, "Pay from *");
        assertEquals("File a claim", claim.getTitle().toString());

        // Meanwhile the balance changes on the server: back on the account it shows the new one.
        synchronized (server.data) {
            // 99900 cents is $999.00, the text the account must show once it reloads.
            server.data.users.get("alice").account("fsa").balance = 99900;
        }
        back(claim, account);
        // Going back reloads the account screen, so the new balance appears.
        waitForText(account, "$999.00");
        assertTrue(visibleTexts(account).contains("Available balance"));
    }

    /** Phone and email rows start the system's dialer and mail chooser, a website waits for the warning, a row shows its message. */
    @Test
    public void phoneEmailWebsiteAndMessageRows() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        ScreenActivity account = openAccount(home);

        tap(account, "About your balance");
        waitFor(() -> dialogTexts().containsAll(List.of("Available balance",
                "Your Health Care FSA has $1,250.00 available. Claims up to $1,250.00 can be paid from it now.")));
        tapInDialog("OK");
        assertTrue(dialogTexts().isEmpty());

        tap(account, "Call us");
        Intent call = nextStarted(account);
        // The phone row uses ACTION_VIEW with a tel: URI, with the number's dashes dropped.
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:18005550100", call.getDataString());

        tap(account, "Email us");
        Intent chooser = nextStarted(account);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        tap(account, "Benefits website");
        waitFor(() -> dialogTexts().contains("You are about to leave the app and open an external website. Continue?"));
        // Nothing is started while the warning is up; only OK opens the browser.
        assertNull(shadowOf(account).getNextStartedActivity());
        tapInDialog("OK");
        Intent browser = nextStarted(account);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1:" + server.port() + "/productinstance/Pages/Benefits", browser.getDataString());
    }

    /** More transactions load by tapping "Show more" and by scrolling to the end; the other rows still respond after. */
    @Test
    public void loadMoreByTapAndByScrolling() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        ScreenActivity account = openAccount(home);
        // This is the list's count as first loaded; later counts are compared to it.
        int firstPage = listView(account.getWindow().getDecorView()).getCount();

        tap(account, "Show more");
        // One tap on Show more adds five to the list's count.
        waitFor(() -> listView(account.getWindow().getDecorView()).getCount() == firstPage + 5);

        swipeToEnd(account);
        // The last page has the remaining three transactions and no "Show more".
        waitFor(() -> listView(account.getWindow().getDecorView()).getCount() == firstPage + 7);
        // A second swipe brings the newly loaded last rows into view before they are checked.
        swipeToEnd(account);
        assertTrue(visibleTexts(account).contains("Annual election"));
        assertFalse(visibleTexts(account).contains("Show more"));

        // Rows keep working after paging: Chart still starts the chart activity.
        tap(account, "Chart");
        assertEquals(ChartActivity.class.getName(), nextStarted(account).getComponent().getClassName());
    }

    /** A next page the server can't give shows its message; "Show more" comes back and the rows still respond. */
    @Test
    public void loadMoreFails() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        ScreenActivity account = openAccount(home);
        synchronized (server.data) {
            // Removing the account on the server makes the next page request fail.
            server.data.users.get("alice").accounts.removeIf(a -> a.id.equals("fsa"));
        }
        tap(account, "Show more");
        // Dismisses the error message the failed page shows.
        tapInDialog("OK");
        // The Show more row is back, so paging can be tried again.
        assertTrue(scrollTo(account, "Show more"));
        tap(account, "Chart");
        assertEquals(ChartActivity.class.getName(), nextStarted(account).getComponent().getClassName());
    }

    /** A PDF row downloads into the app's PDF viewer; a receipt photo goes to the viewer app the system offers. */
    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.Page.class})
    public void downloadPdfToViewerAndPhotoToViewerApp() throws Exception {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        ScreenActivity account = openAccount(home);
        tap(account, "Statement");
        // The statement is downloaded first; the started intent targets the PDF viewer and carries
        // the file's path in its FilePath extra.
        Intent viewer = nextStarted(account);
        assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
        // ISO-8859-1 maps each byte to one char, so the PDF's binary parts decode without loss and
        // its text markers can be searched.
        String pdf = new String(Files.readAllBytes(new File(viewer.getStringExtra("FilePath")).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("Account statement for Alice Moreno") && pdf.contains("available $1,250.00"));
        PdfActivity pdfViewer = (PdfActivity) open(viewer);
        RecyclerView pages = pdfViewer.findViewById(R.id.pinchrecyclerview_pdf);
        // Counts page objects. The pattern needs a char other than s after Page, so /Type /Pages
        // is skipped, and limit -1 keeps trailing pieces. With two page objects the split gives
        // three pieces, so 3 - 1 = 2 pages the viewer's adapter must hold.
        assertEquals(pdf.split("/Type /Page[^s]", -1).length - 1, pages.getAdapter().getItemCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0).findViewById(R.id.imageview_pdf)).getDrawable()).getBitmap();
        int ink = 0;
        // Samples every second pixel in both directions and counts those that are not pure white.
        for (int y = 0; y < page.getHeight(); y += 2) for (int x = 0; x < page.getWidth(); x += 2) if (page.getPixel(x, y) != Color.WHITE) ink++;
        // More than 100 such samples means the shadowed renderer drew ink on the first page.
        assertTrue("the statement's text is drawn", ink > 100);

        // A photo viewer is installed; the receipt of a paid claim opens in it.
        ComponentName photos = new ComponentName("org.example.photos", "org.example.photos.ViewActivity");
        // Registers an outside viewer activity with the shadow package manager, so a VIEW intent
        // for a PNG can resolve to it.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(photos);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/png");
        // The filter matches ACTION_VIEW with the default category and type image/png, which is
        // the intent the receipt row sends.
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(photos, filter);
        tap(home, "Expenses");
        ResourceDetailActivity expenses = next(home, ResourceDetailActivity.class);
        waitForText(expenses, "Your expenses");
        tap(expenses, "Lakeside Dental");
        ScreenActivity expense = next(expenses, ScreenActivity.class);
        waitForText(expense, "Provider");
        tap(expense, "Receipt");
        Intent chooser = nextStarted(expense);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The shared file, under the app's files as the FileProvider's "files" path names it.
        assertEquals("files", view.getData().getPathSegments().get(0));
        // Strips the leading /files/ from the content URI's path to find the same file under the
        // app's files directory.
        byte[] shown = Files.readAllBytes(new File(expense.getFilesDir(), view.getData().getPath().substring("/files/".length())).toPath());
        synchronized (server.data) {
            Data.User alice = server.data.users.get("alice");
            for (Data.Expense e : alice.expenses) {
                // The shared file must hold the same bytes as the receipt the server stores for
                // that expense.
                if (e.provider.equals("Lakeside Dental")) assertArrayEquals(alice.receipt(e.receiptIds.get(0)).bytes, shown);
            }
        }
    }

    /** Opens the FSA's screen from Home. */
    private static ScreenActivity openAccount(HomeActivity home) {
        tap(home, "$1,250.00");
        ScreenActivity account = next(home, ScreenActivity.class);
        // Waits for the Statement row so the account's content has loaded before the caller taps.
        waitForText(account, "Statement");
        return account;
    }

    /** Swipes the screen's list up, finger held still before lifting, until its last row shows. */
    private static void swipeToEnd(Activity activity) {
        ListView list = listView(activity.getWindow().getDecorView());
        // Makes at most 20 swipes and stops as soon as the list's last row is visible; the cap
        // ends the loop if the list never scrolls.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            // Each swipe runs down the list's middle from 80% to 20% of its height, moving the
            // content up.
            float x = list.getWidth() / 2f, from = list.getHeight() * 0.8f, to = list.getHeight() * 0.2f;
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
            // Ten moves are sent 50 ms apart; step 5, for example, lands at 50% of the height at t
            // + 250.
            for (int step = 1; step <= 10; step++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 50, MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
            }
            // A last move at the end point comes a second after the drag stops, so the finger is
            // still when lifted and the list gets little fling speed.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, x, to, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1510, MotionEvent.ACTION_UP, x, to, 0));
            // Lets the list settle and any page load it triggered finish before the loop checks
            // again.
            idle();
        }
    }
}
