/*
 * Exercises the camera, photo, PDF and scanner screens under Robolectric, with shadows in place of
 * the lens, image reader, texture surface and PDF renderer. Images are drawn with java.awt and
 * encoded by ImageIO, and barcodes come from ZXing's writer. The camera shadow is fed a scene
 * through its static field, which closeCamera resets after each test. Screens are walked by hand:
 * take the started intent, open the next screen, then hand its result back with receiveResult.
 * Each test ends by checking the test server's data, read under its lock, against what the screens
 * showed.
 */
package com.belsavik.mobilebenefits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.belsavik.mobilebenefits.activity.CameraActivity;
import com.belsavik.mobilebenefits.activity.CameraRollActivity;
import com.belsavik.mobilebenefits.activity.ClaimsRequiringReceiptsActivity;
import com.belsavik.mobilebenefits.activity.PdfActivity;
import com.belsavik.mobilebenefits.activity.PostLoginResourcesActivity;
import com.belsavik.mobilebenefits.activity.ReceiptOrganizerActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.UPCAWriter;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import stubdevice.MediaStoreImages;
import stubdevice.ShadowCameraLens;
import stubdevice.ShadowImageReaderQueue;
import stubdevice.ShadowPdfRenderer;
import stubdevice.ShadowPlayServices;
import stubdevice.ShadowTextureViewSurface;
import stubserver.Data;

/** Jobs that use the phone itself: its camera, its photos, a PDF viewer, and the barcode scanner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraLens.class, ShadowImageReaderQueue.class, ShadowImageReaderQueue.SurfaceImage.class,
        ShadowTextureViewSurface.class, ShadowPdfRenderer.class, ShadowPdfRenderer.Page.class})
public class DeviceJobsTest extends StandInTestBase {

    @After
    public void closeCamera() {
        // The lens shadow keeps static state such as scene and previewFrames, so it must be
        // cleared or the next test would see this one's camera.
        ShadowCameraLens.reset();
    }

    @Test
    public void takeReceiptPhotoForClaim() throws Exception {
        phoneWithCamera();
        // The lens is given this JPEG before the camera screen opens: a receipt 300 wide and 400
        // high.
        ShadowCameraLens.scene = jpeg(receipt(300, 400));
        Activity claim = takePhotoForClaim();
        Activity camera = next(claim, CameraActivity.class);

        // The person waits for the preview, then takes the picture and accepts it.
        waitFor(() -> ShadowCameraLens.previewFrames > 0);
        camera.findViewById(R.id.imagebutton_camera_capture).performClick();
        View accept = camera.findViewById(R.id.imagebutton_camera_accept);
        waitFor(accept::isShown);
        // Read before accepting, because accepting finishes the screen.
        Bitmap review = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.imageview_camera_review)).getDrawable()).getBitmap();
        accept.performClick();
        assertTrue(camera.isFinishing());
        // Robolectric does not route results, so the camera's result code and data are handed to
        // the claim by hand.
        shadowOf(claim).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        waitFor(() -> "Your receipt was added to the claim.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> visibleTexts(claim).contains("Pending"));
        synchronized (server.data) {
            Data.User alice = server.data.users.get("alice");
            // The claim's expense is found by its provider name, and its first receipt id is the
            // photo just added.
            Data.Receipt photo = alice.receipt(expense(alice, "Green Valley Pharmacy").receiptIds.get(0));
            assertEquals("image/jpeg", photo.mimeType);
            // It is the photo as saved, with the EXIF block that carries its orientation, not one still being written.
            assertTrue(new String(photo.bytes, StandardCharsets.ISO_8859_1).contains("Exif"));
            // The sensor lies a quarter turn to the phone: the review shows the picture upright.
            BufferedImage held = ImageIO.read(new ByteArrayInputStream(photo.bytes));
            // Width and height swap because of the 90 degree sensor orientation set in
            // phoneWithCamera. E.g. a review 400 wide and 300 high requires a stored image 300
            // wide and 400 high.
            assertEquals(review.getWidth(), held.getHeight());
            assertEquals(review.getHeight(), held.getWidth());
        }
    }

    @Test
    public void cameraErrorOnPhoneWithoutBackOrFrontCamera() {
        phoneWithCamera(CameraCharacteristics.LENS_FACING_EXTERNAL);
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, nextStarted(takePhotoForClaim())).setup();
        waitFor(() -> "The camera cannot be started.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(camera.get().isFinishing());

        // The screen closes without waiting on a camera it never opened.
        Thread main = Thread.currentThread();
        // If destroy blocks, the watchdog interrupts the main thread after 10 seconds, so the test
        // fails instead of hanging.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(10_000);
                main.interrupt();
            } catch (InterruptedException e) {
                // the screen closed in time
            }
        });
        watchdog.start();
        long start = System.nanoTime();
        camera.pause().stop().destroy();
        // Interrupting the watchdog wakes its sleep into the catch, so it ends without touching
        // the main thread.
        watchdog.interrupt();
        // Any close under 10 seconds passes; the watchdog only puts a bound on a hang.
        assertTrue(System.nanoTime() - start < Duration.ofSeconds(10).toNanos());
    }

    @Test
    public void pickReceiptFromCameraRoll() throws Exception {
        // Registering MediaStoreImages under the media store authority makes the app's image
        // queries reach the rows that photo inserts.
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        // Times taken run from 1000 to 4000, so from newest to oldest the order is IMG_0003, the
        // screenshot, IMG_0002, IMG_0001.
        photo("DCIM/Camera/IMG_0001.jpg", 1000, receipt(200, 300));
        byte[] newer = photo("DCIM/Camera/IMG_0002.jpg", 2000, receipt(240, 320));
        photo("Pictures/Screenshots/Screenshot_1.png", 3000, receipt(100, 100));
        // The newest photo can't be read (as on a phone, it decodes to nothing).
        photo("DCIM/Camera/IMG_0003.jpg", 4000, receipt(100, 100));
        // The file is overwritten after its row is inserted, so the row stays but the bytes no
        // longer decode.
        Files.write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0003.jpg").toPath(), new byte[] {1, 2, 3});
        // With invalid data disallowed, Robolectric's BitmapFactory returns null for those three
        // bytes instead of a placeholder bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Activity home = loginAs("alice", "Passw0rd!");
        tap(home, "Receipts");
        Activity organizer = next(home, ReceiptOrganizerActivity.class);
        waitFor(() -> organizer.findViewById(R.id.floatingactionbutton_receiptorganizer_add) != null);
        organizer.findViewById(R.id.floatingactionbutton_receiptorganizer_add).performClick();
        tapInDialog("Choose from Photos");
        Activity roll = next(organizer, CameraRollActivity.class);

        // First use: the app asks for the photos, and the person allows it.
        ShadowActivity.PermissionsRequest ask = shadowOf(roll).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, ask.requestedPermissions);
        // Robolectric neither shows the permission dialog nor answers it, so the test grants the
        // permission and calls the callback below itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        // The phone reads the photos for the tiles one after another, the unreadable one first; the grid drops its tile.
        List<Runnable> reads = new ArrayList<>();
        // Async tasks are parked in this list instead of run, so the test decides their order.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        roll.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        GridView grid = roll.findViewById(R.id.gridview_cameraroll);
        waitFor(() -> !reads.isEmpty());
        while (!reads.isEmpty()) {
            // Each read runs alone and the looper idles after it, so its result is posted before
            // the next read starts.
            reads.remove(0).run();
            idle();
        }
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Two tiles remain after the unreadable photo is dropped; the final check shows the first
        // one holds IMG_0002's bytes.
        waitFor(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor(() -> dialogTexts().contains("Use this picture as your receipt?"));
        tapInDialog("Yes");
        assertTrue(roll.isFinishing());
        shadowOf(organizer).receiveResult(roll.getIntent(), shadowOf(roll).getResultCode(), shadowOf(roll).getResultIntent());

        waitFor(() -> "The receipt was uploaded.".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.data) {
            List<Data.Receipt> receipts = server.data.users.get("alice").receipts;
            Data.Receipt uploaded = receipts.get(receipts.size() - 1);
            assertEquals(3, receipts.size());
            assertEquals("image/jpeg", uploaded.mimeType);
            // The bytes must match the file exactly, so the upload sends the stored photo without
            // re-encoding it.
            assertArrayEquals(newer, uploaded.bytes);
        }
    }

    @Test
    public void organizeReceipts() {
        List<String> months = new ArrayList<>();
        synchronized (server.data) {
            // The expected headers come from the dates sorted newest first and formatted as US
            // month and year; distinct keeps first occurrences. So two receipts in one month and
            // one in an earlier month give two headers, with the later month first.
            server.data.users.get("alice").receipts.stream().map(r -> r.date).sorted((a, b) -> b.compareTo(a))
                    .map(d -> d.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)))
                    .distinct().forEach(months::add);
        }
        Activity home = loginAs("alice", "Passw0rd!");
        tap(home, "Receipts");
        Activity organizer = next(home, ReceiptOrganizerActivity.class);
        waitFor(() -> visibleTexts(organizer).containsAll(months));
        List<String> shown = visibleTexts(organizer);
        // retainAll keeps the shown headers in screen order, so the equality checks the order and
        // that each month appears once.
        shown.retainAll(months);
        assertEquals(months, shown);
        assertTrue(visibleTexts(organizer).contains("Cleaning"));

        // The newest receipt (City Vision Care, no label yet) gets one.
        receiptTile(organizer, 0).performClick();
        // The label dialog opened here is the latest dialog, and its edit box is looked up there
        // next.
        tapInDialog("Add Label");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext_receiptorganizerlabel)).setText("Glasses");
        tapInDialog("OK");
        waitFor(() -> "The label was saved.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> visibleTexts(organizer).contains("Glasses"));
        String removedId;
        synchronized (server.data) {
            Data.User alice = server.data.users.get("alice");
            // The id is read now, by the new label, so the removal can be checked on the server
            // afterwards.
            removedId = alice.receipts.stream().filter(r -> r.label.equals("Glasses")).findFirst().get().id;
        }

        tap(organizer, "Glasses");
        tapInDialog("Remove");
        assertTrue(dialogTexts().contains("Are you sure you want to remove this receipt?"));
        tapInDialog("Yes");
        waitFor(() -> "The receipt was removed.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !visibleTexts(organizer).contains("Glasses"));
        synchronized (server.data) {
            assertNull(server.data.users.get("alice").receipt(removedId));
            // The last one goes with its claim.
            server.data.users.get("alice").receipts.clear();
        }

        // After the server's list is emptied, finishing and reopening makes the organizer load
        // again from the server instead of showing its old tiles.
        organizer.finish();
        tap(home, "Receipts");
        Activity empty = next(home, ReceiptOrganizerActivity.class);
        waitFor(() -> visibleTexts(empty).contains("No receipts are available."));
    }

    /** A receipt removed elsewhere: viewing it tells the person it failed, and the organizer still responds. */
    @Test
    public void viewReceiptRemovedElsewhere() {
        Activity home = loginAs("alice", "Passw0rd!");
        tap(home, "Receipts");
        Activity organizer = next(home, ReceiptOrganizerActivity.class);
        // A thumbnail means at least one tile exists before the server loses the receipts.
        waitFor(() -> organizer.findViewById(R.id.imageview_receiptorganizer_thumbnail) != null);
        synchronized (server.data) {
            // Cleared after the tiles are drawn, so the tile tapped next points at a receipt the
            // server no longer has.
            server.data.users.get("alice").receipts.clear();
        }
        receiptTile(organizer, 0).performClick();
        tapInDialog("View");
        waitFor(() -> dialogTexts().contains("Something went wrong. Please try again later."));
        // The progress overlay must be gone after the error, or the organizer would stay blocked.
        assertFalse(organizer.findViewById(R.id.framelayout_receiptorganizer_progressindicator).isShown());
    }

    @Test
    public void viewPdfAndReceiptImage() throws Exception {
        Activity home = loginAs("alice", "Passw0rd!");
        navTap(home, "Resources");
        Activity resources = next(home, PostLoginResourcesActivity.class);
        tap(resources, "Plan summary");
        Activity pdf = next(resources, PdfActivity.class);
        RecyclerView pages = pdf.findViewById(R.id.pinchrecyclerview_pdf);
        waitFor(() -> pages.getChildCount() > 0);
        // The adapter holds one item per page: two here.
        assertEquals(2, pages.getAdapter().getItemCount());
        ImageView first = pages.getChildAt(0).findViewById(R.id.imageview_pdf);
        assertEquals("Page 1", first.getContentDescription());
        Bitmap page1 = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // More than 100 dark pixels shows the page was rendered with text rather than left blank.
        assertTrue(inkOf(page1) > 100);

        // Paging: scrolled down a page, the second one shows, with other text.
        pages.scrollBy(0, page1.getHeight());
        // Idling the main looper lets the scroll lay out and bind the next page before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The last child is taken because, after scrolling down a page, the second page sits at
        // the end.
        ImageView second = pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.imageview_pdf);
        assertEquals("Page 2", second.getContentDescription());
        Bitmap page2 = ((BitmapDrawable) second.getDrawable()).getBitmap();
        assertTrue(inkOf(page2) > 100);
        assertFalse(page1.sameAs(page2));

        // Pinch: two fingers move apart, and the pages are drawn larger.
        assertFalse(drawn(pages).contains("scaled by"));
        // A pinch from the center: the fingers start 100 above and below it, so 200 apart. Each
        // move widens the spread by 10 up to 200, ending 400 apart.
        float x = pages.getWidth() / 2f, y = pages.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, x, y, 100, 1));
        // Shift binds tighter than |, so this is POINTER_DOWN with pointer index 1 in the index
        // bits: the second finger goes down.
        pages.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 100, 2));
        for (int step = 1; step <= 10; step++) {
            pages.dispatchTouchEvent(fingers(t + 10 * step, MotionEvent.ACTION_MOVE, x, y, 100 + 10 * step, 2));
        }
        // Fingers lift in reverse order: the second finger first, then the first one with
        // ACTION_UP.
        pages.dispatchTouchEvent(fingers(t + 120, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 200, 2));
        pages.dispatchTouchEvent(fingers(t + 130, MotionEvent.ACTION_UP, x, y, 200, 1));
        assertTrue(drawn(pages).contains("scaled by"));

        // Opened in another app: one tap offers the installed viewers once, in a chooser.
        ComponentName viewer = new ComponentName("com.example.photos", "com.example.photos.ViewActivity");
        IntentFilter images = new IntentFilter(Intent.ACTION_VIEW);
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataType("image/*");
        images.addDataType("application/pdf");
        // The viewer is registered for both images and PDFs, so one installed app answers either.
        shadowOf(pdf.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(pdf.getPackageManager()).addIntentFilterForActivity(viewer, images);
        shadowOf(pdf).clickMenuItem(R.id.menu_open_pdf);
        Intent chooser = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A second null start proves the tap launched the chooser alone, and only once.
        assertNull(shadowOf(pdf).getNextStartedActivity());

        // A receipt image goes to the phone's photo viewer instead.
        tap(home, "Expenses");
        Activity expenses = next(home, ResourceDetailActivity.class);
        tap(expenses, "Lakeside Dental");
        Activity expense = next(expenses, ScreenActivity.class);
        tap(expense, "Receipt");
        chooser = nextStarted(expense);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        byte[] shown;
        // The content URI from the view intent is read back through the content resolver and
        // compared byte for byte with the server's receipt.
        try (InputStream in = pdf.getContentResolver().openInputStream(view.getData())) {
            shown = in.readAllBytes();
        }
        synchronized (server.data) {
            Data.User alice = server.data.users.get("alice");
            assertArrayEquals(alice.receipt(expense(alice, "Lakeside Dental").receiptIds.get(0)).bytes, shown);
        }
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void scanProductEligibility() throws Exception {
        phoneWithCamera();
        // The same lens shadow now shows a barcode scene; whileTimePasses keeps the clock moving
        // while the scanner works.
        ShadowCameraLens.scene = jpeg(barcode("012345678905"));
        Activity home = loginAs("alice", "Passw0rd!");
        tap(home, "Scan a product");
        Activity scan = next(home, ScanEligibleActivity.class);
        whileTimePasses(() -> visibleTexts(scan).contains("Adhesive bandages is eligible."));
        synchronized (server.data) {
            // One request is spent per scan.
            assertEquals(Data.ELIGIBILITY_REQUESTS - 1, server.data.users.get("alice").eligibilityRequestsLeft);
        }

        // A product the list does not know: the check digit is the writer's.
        ShadowCameraLens.scene = jpeg(barcode("04963406001"));
        tap(scan, "Scan Another");
        // An unknown product still spends a request.
        whileTimePasses(() -> visibleTexts(scan).contains("This product is not in the eligibility list."));
        synchronized (server.data) {
            assertEquals(Data.ELIGIBILITY_REQUESTS - 2, server.data.users.get("alice").eligibilityRequestsLeft);
        }
    }

    /** A phone with a back camera, mounted a quarter turn as usual; the camera is allowed. */
    private static void phoneWithCamera() {
        phoneWithCamera(CameraCharacteristics.LENS_FACING_BACK);
    }

    /** A phone whose one camera faces as given, mounted a quarter turn as usual; the camera is allowed. */
    private static void phoneWithCamera(int facing) {
        CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The 90 degree sensor orientation is what the width and height swap in the photo test
        // depends on.
        shadowOf(lens).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(lens).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Camera id "0" is the only camera this phone has.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", lens);
        // Granted up front, so no permission prompt interrupts the camera screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Logs alice in and, on the claim that needs a receipt, taps Add a receipt and Take Photo; returns the claim. */
    private static Activity takePhotoForClaim() {
        Activity home = loginAs("alice", "Passw0rd!");
        tap(home, "1 claim needs a receipt");
        Activity claims = next(home, ClaimsRequiringReceiptsActivity.class);
        tap(claims, "Green Valley Pharmacy  $42.50");
        Activity claim = next(claims, ScreenActivity.class);
        tap(claim, "Add a receipt");
        // The camera screen is started but not opened here; callers take it from the claim's next
        // started intent.
        tapInDialog("Take Photo");
        return claim;
    }

    /** Runs the main looper with its clock going, for animations, until the condition holds. */
    private static void whileTimePasses(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll advances the looper's clock by 100 ms, so timed callbacks and animations
            // get a chance to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static Data.Expense expense(Data.User user, String provider) {
        // get() throws when no expense has that provider, which fails the test at this point.
        return user.expenses.stream().filter(e -> e.provider.equals(provider)).findFirst().get();
    }

    /** A photo on the phone's storage, known to its media store; returns its bytes. */
    private static byte[] photo(String path, long taken, BufferedImage image) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are made first, since Files.write does not create them.
        file.getParentFile().mkdirs();
        // The extension picks both the encoding and, below, the MIME type, so a .png path gets PNG
        // bytes labelled image/png.
        byte[] bytes = path.endsWith(".png") ? png(image) : jpeg(image);
        Files.write(file.toPath(), bytes);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.MIME_TYPE, path.endsWith(".png") ? "image/png" : "image/jpeg");
        // Callers pass increasing times so the photos differ in age.
        row.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return bytes;
    }

    /** A paper receipt: printed rows on white. */
    private static BufferedImage receipt(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        // Draws bars every 16 px, each 5 px high, with a 20 px margin at top and bottom; width/2 +
        // row % 40 varies their length. For width 300, rows 20, 36 and 52 get bars of 170, 186 and
        // 162 px.
        for (int row = 20; row < height - 20; row += 16) {
            g.fillRect(15, row, width / 2 + row % 40, 5);
        }
        g.dispose();
        return image;
    }

    /** A product package with its UPC-A barcode drawn by ZXing's writer, held near the left end of the scan box. */
    private static BufferedImage barcode(String upc) throws Exception {
        // The writer may return a matrix wider than asked when the code needs more room; the loops
        // below use its real size.
        BitMatrix bars = new UPCAWriter().encode(upc, BarcodeFormat.UPC_A, 226, 100);
        BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 400);
        g.setColor(Color.BLACK);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Each set module becomes one black pixel, offset 22 right and 150 down in the 300
                // by 400 white image.
                if (bars.get(x, y)) g.fillRect(22 + x, 150 + y, 1, 1);
            }
        }
        g.dispose();
        return image;
    }

    private static byte[] jpeg(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The receipt tiles of the organizer, newest first (the month headers left out). */
    private static View receiptTile(Activity organizer, int n) {
        RecyclerView tiles = organizer.findViewById(R.id.recyclerview_receiptorganizer);
        List<View> receipts = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Only receipt tiles have a thumbnail view; headers lack it and are skipped.
            if (tiles.getChildAt(i).findViewById(R.id.imageview_receiptorganizer_thumbnail) != null) {
                receipts.add(tiles.getChildAt(i));
            }
        }
        // Only laid-out children are counted, so n must be a tile currently on screen.
        return receipts.get(n);
    }

    /** Dark pixels on a page: its printed text. */
    private static int inkOf(Bitmap page) {
        int ink = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                // & 0xff takes the blue channel of the ARGB pixel: black (0) counts, white (255)
                // does not.
                if ((page.getPixel(x, y) & 0xff) < 128) ink++;
            }
        }
        return ink;
    }

    /** How the view draws itself, as Robolectric's canvas records it. */
    private static String drawn(View view) {
        // Draws into an offscreen bitmap of the view's size, so draw runs the view's real drawing
        // code against it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return ShadowCanvas.visualize(canvas);
    }

    /** A touch of one finger (at x, y - spread) or two (the second at x, y + spread). */
    private static MotionEvent fingers(long time, int action, float x, float y, float spread, int count) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x;
            // Finger 0 sits above the center and finger 1 below it, so their distance is twice
            // spread.
            at[i].y = i == 0 ? y - spread : y + spread;
            at[i].pressure = 1;
            at[i].size = 1;
        }
        // The remaining arguments give no meta or button state, precision 1, device 0, no edge
        // flags, a touchscreen source and no flags. Down time and event time are both time.
        return MotionEvent.obtain(time, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
