/*
 * Builds the Intents used to move between activities and reads their extras back from an
 * activity's launching intent. Navigation intents carry an optional data Uri, a screen title, an
 * optional previous Form and the bottom-navigation item id under fixed string keys; the login and
 * home variants target HomeActivity with the accounts Uri from ServiceUris. File intents expose a
 * file through a FileProvider content Uri with read permission granted, optionally wrapped in a
 * chooser.
 */
package com.belsavik.mobilebenefits.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.io.File;

public class Intents {

    /**
     * Returns 0 when the launching intent has no selected-item extra.
     */
    public static int getSelectedItemId(Activity sender) {
        return sender.getIntent().getIntExtra("extras:bottomNavigationSelectedItemId", 0);
    }

    /**
     * Marks the intent with IsLoggingIn, which isLoggingIn reads and clearLoggingIn removes;
     * setFlags replaces all flags rather than adding one.
     */
    public static Intent createLoginIntent(Context source) {
        Link link = ServiceUris.createLink(ServiceUris.getInstance().buildAccountsUri());
        Intent result = createLinkIntent(source, link, HomeActivity.class, 0);
        result.putExtra("IsLoggingIn", true);
        result.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return result;
    }

    private static Intent createIntent(Context source, Uri uri, String screenTitle, Class<? extends Activity> targetClass, int selectedItemId) {
        return createIntent(source, uri, screenTitle, targetClass, null, selectedItemId);
    }

    /**
     * A null uri leaves the data unset and a null form adds no extra, while the selected item id
     * is always stored.
     */
    public static Intent createIntent(Context source, Uri uri, String screenTitle, Class<? extends Activity> targetClass, Form form, int selectedItemId) {
        Intent result = new Intent(source, targetClass);
        if (uri != null) {
            result.setData(uri);
        }
        result.putExtra("ScreenTitle", screenTitle);
        putPreviousForm(result, form);
        putSelectedItemId(result, selectedItemId);
        return result;
    }

    public static Intent createLinkIntent(Context source, Link link, Class<? extends Activity> targetClass, int selectedItemId) {
        Uri uri = Uri.parse(link.uri);
        return createIntent(source, uri, link.screenTitle, targetClass, selectedItemId);
    }

    public static Intent createScreenIntent(Context source, Screen screen, Class<? extends Activity> targetClass) {
        Intent result = new Intent(source, targetClass);
        result.putExtra("Screen", screen);
        return result;
    }

    /**
     * The authority must match a FileProvider declared by the app, and getUriForFile throws
     * IllegalArgumentException for a file outside that provider's configured paths.
     */
    public static Intent createFileIntent(Context context, File file, String type, boolean isChooser) {
        Uri uri = FileProvider.getUriForFile(context, "com.belsavik.mobilebenefits.dbi.fileprovider", file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (isChooser) {
            return createFileChooser(context, intent);
        }
        return intent;
    }

    public static Intent createFileChooser(Context context, Intent intent) {
        return Intent.createChooser(intent, context.getString(R.string.screen_openfilechoosertitle));
    }

    private static void putSelectedItemId(Intent intent, int selectedItemId) {
        intent.putExtra("extras:bottomNavigationSelectedItemId", selectedItemId);
    }

    private static void putPreviousForm(Intent result, Form form) {
        if (form == null)
            return;
        result.putExtra("extras:previousScreenAsForm", form);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing HomeActivity in the task and finishes the
     * activities above it; the title extra is stored as null.
     */
    public static Intent createHomeIntent(Context source) {
        Uri uri = ServiceUris.getInstance().buildAccountsUri();
        Intent intent = createIntent(source, uri, null, HomeActivity.class, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static boolean isLoggingIn(Activity sender) {
        return sender.getIntent().getBooleanExtra("IsLoggingIn", false);
    }

    /**
     * A null result means no activity handles the intent, and starting it anyway would throw
     * ActivityNotFoundException.
     */
    public static boolean canResolve(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static Form getPreviousForm(Activity activity) {
        return (Form) activity.getIntent().getSerializableExtra("extras:previousScreenAsForm");
    }

    public static Screen getScreen(Activity sender) {
        return (Screen) sender.getIntent().getSerializableExtra("Screen");
    }

    public static String getScreenTitle(Activity sender) {
        return sender.getIntent().getStringExtra("ScreenTitle");
    }

    /**
     * Null when the extra is absent; otherwise the stored string is parsed as a Uri.
     */
    public static Uri getTransactionMonitoringUri(Activity sender) {
        return sender.getIntent().getStringExtra("extras:transactionMonitoringUrl") != null ? Uri.parse(sender.getIntent().getStringExtra("extras:transactionMonitoringUrl")) : null;
    }

    public static Uri getDataUri(Activity activity) {
        return activity.getIntent().getData();
    }

    /**
     * ScreenType.valueOf throws IllegalArgumentException when the stored string names no
     * ScreenType constant.
     */
    public static ScreenType getViewType(Activity activity) {
        Bundle bundle = activity.getIntent().getExtras();
        return bundle != null && bundle.containsKey("extras:viewType") ?
                ScreenType.valueOf(bundle.getString("extras:viewType")) :
                null;
    }

    public static boolean hasTransactionMonitoringUri(Activity activity) {
        return getTransactionMonitoringUri(activity) != null;
    }

    /**
     * Edits the activity's current intent, so later isLoggingIn calls on it return false.
     */
    public static void clearLoggingIn(Activity sender) {
        sender.getIntent().removeExtra("IsLoggingIn");
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so an absent extra
     * gives false.
     */
    public static boolean isTransactionMonitoringLogoutNeeded(Activity activity) {
        String needLogout = activity.getIntent().getStringExtra("extras:transactionMonitoringNeedLogout");
        return Boolean.parseBoolean(needLogout);
    }
}
