/*
 * Keeps startup data in memory for the running app: the StartupBundle received at startup and
 * ScreenSettings parsed from a Screen, both held by a lazily created singleton. Setting the
 * startup bundle also stores its product instance bundle through LoginPreferences, and
 * getProductInstanceBundle falls back to that stored copy when the in-memory bundle lacks one. The
 * other getters return parts of the startup bundle, or null when none has been set.
 */
package com.belsavik.mobilebenefits.support;

import android.net.Uri;
import android.text.TextUtils;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.helper.BottomNavigationIconHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ColorsBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ExternalLinkBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ForgotUsernamePasswordBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.MobileProductInstanceBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.NewUserBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.PreLoginResourcesBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupAnalyticsBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

public class StartupState {
    private static StartupState instance = null;
    /**
     * Null until setStartupBundle is called with a bundle.
     */
    private StartupBundle startupBundle;
    /**
     * Null until loadScreenSettings runs, and again after clearScreenSettings.
     */
    private ScreenSettings screenSettings;

    private StartupState() {

    }

    private void saveProductInstanceBundle(MobileProductInstanceBundle mobileProductInstanceBundle) {
        LoginPreferences loginPreferences = LoginPreferences.getInstance(MobileBenefits.getAppContext());
        loginPreferences.setProductInstanceBundle(mobileProductInstanceBundle);
    }

    private MobileProductInstanceBundle loadSavedProductInstanceBundle() {
        LoginPreferences loginPreferences = LoginPreferences.getInstance(MobileBenefits.getAppContext());
        return loginPreferences.getProductInstanceBundle();
    }

    public static StartupState getInstance() {
        if (instance == null) {
            instance = new StartupState();
        }
        return instance;
    }

    private boolean hasProductInstanceBundle() {
        return startupBundle != null && startupBundle.mobileProductInstanceBundle != null;
    }

    public ColorsBundle getColorsBundle() {
        return hasColorsBundle() ? startupBundle.colorsBundle : null;
    }

    /**
     * drawableId holds the drawable id returned by BottomNavigationIconHelper.getDrawableId.
     */
    public class PostLoginLink {
        public String screenTitle;
        public Uri uri;
        public int drawableId;

        PostLoginLink(String title, Uri link, int drawableId) {
            this.screenTitle = title;
            this.uri = link;
            this.drawableId = drawableId;
        }
    }

    /**
     * Holds the values derived by loadScreenSettings; receiptOrganizerLabelMaxLength stays 0
     * unless labels are enabled.
     */
    public class ScreenSettings {
        public boolean cameraRollEnabled;
        public PostLoginLink postLoginLink;
        public ExternalLinkBundle externalLink;
        public boolean receiptOrganizerLabelsEnabled;
        public int receiptOrganizerLabelMaxLength;
    }

    public ExternalLinkBundle getExternalLinkBundle() {
        if (startupBundle != null) {
            return startupBundle.externalLinkBundle;
        }
        return null;
    }


    public boolean hasScreenSettings() {
        return this.screenSettings != null;
    }

    public void clearScreenSettings() {
        this.screenSettings = null;
    }

    /**
     * Each flag depends only on whether a list item with the given name exists, not on its
     * contents. The label length is parsed as an integer from the first line name, so non-numeric
     * text throws NumberFormatException. Fields are filled on a local object and assigned at the
     * end, so a failure leaves the previous settings in place.
     */
    public void loadScreenSettings(Screen screen) {
        ScreenSettings settings = new ScreenSettings();

        settings.cameraRollEnabled = ResourceQuery.getFirstListItem("IsCameraRollEnabled", screen) != null;
        settings.externalLink = ExternalLinkBundle.createFromListItem(ResourceQuery.getFirstListItem("ExternalLink", screen));
        settings.receiptOrganizerLabelsEnabled = ResourceQuery.getFirstListItem("AreMobileReceiptOrganizerLabelsEnabled", screen) != null;
        if (settings.receiptOrganizerLabelsEnabled) {
            settings.receiptOrganizerLabelMaxLength = Integer.parseInt(ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("ReceiptOrganizerLabelMaxLength", screen)));
        }

        // A link is built only when the item has a non-empty title, a uri and at least one line;
        // for example, a first line name of "3" passes 3 to getDrawableId.
        ListItem link = ResourceQuery.getFirstListItem("PostLoginResources", screen);
        if (link != null
                && !TextUtils.isEmpty(link.screenTitle)
                && link.uri != null
                && link.lines != null
                && !link.lines.isEmpty()) {

            Uri uri = Uri.parse(link.uri);
            int drawableId = BottomNavigationIconHelper.getDrawableId(Integer.parseInt(ResourceQuery.getFirstLineName(link)));
            settings.postLoginLink = new PostLoginLink(link.screenTitle, uri, drawableId);
        } else {
            settings.postLoginLink = null;
        }

        this.screenSettings = settings;
    }

    public ScreenSettings getScreenSettings() {
        return this.screenSettings;
    }

    /**
     * Passing null clears only the in-memory bundle, so getProductInstanceBundle then returns the
     * copy stored earlier.
     */
    public void setStartupBundle(StartupBundle startupBundle) {
        this.startupBundle = startupBundle;

        if (startupBundle != null) {
            saveProductInstanceBundle(startupBundle.mobileProductInstanceBundle);
        }
    }

    public ForgotUsernamePasswordBundle getForgotUsernamePasswordBundle() {
        if (startupBundle != null) {
            return startupBundle.forgotUsernamePasswordBundle;
        }
        return null;
    }

    /**
     * The stored copy also covers a startup bundle that is present but has no product instance
     * bundle.
     */
    public MobileProductInstanceBundle getProductInstanceBundle() {
        if (hasProductInstanceBundle()) { // get from startup bundle
            return startupBundle.mobileProductInstanceBundle;
        } else { // get from preferences
            return loadSavedProductInstanceBundle();
        }
    }

    public PreLoginResourcesBundle getPreLoginResourcesBundle() {
        if (startupBundle != null) {
            return startupBundle.preLoginResourcesBundle;
        }
        return null;
    }

    public NewUserBundle getNewUserBundle() {
        if (startupBundle != null) {
            return startupBundle.newUserBundle;
        }
        return null;
    }

    public boolean hasColorsBundle() {
        return startupBundle != null && startupBundle.colorsBundle != null;
    }

    public StartupAnalyticsBundle getStartupAnalyticsBundle() {
        if (startupBundle != null) {
            return startupBundle.startupAnalyticsBundle;
        }
        return null;
    }
}
