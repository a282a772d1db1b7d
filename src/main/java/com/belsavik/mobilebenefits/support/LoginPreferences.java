/*
 * Persists login-related state in a private SharedPreferences file named "LoginPreferences",
 * reached through a lazily created singleton. Public setters and getters map values to fixed keys:
 * the ticket, the saved-username choice and username, an encrypted fingerprint token stored as
 * three Base64 strings, analytics status and blocking flags, the serialized product instance
 * bundle, and several display and timeout flags. The device UUID is generated on first request and
 * kept alongside a separate existence flag. Some writes use commit, which stores to disk before
 * returning, and others use apply, which returns at once and writes in the background; reads in
 * the same process see either kind immediately.
 */
package com.belsavik.mobilebenefits.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.adobe.mobile.MobilePrivacyStatus;

import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.MobileProductInstanceBundle;

import java.util.UUID;

public class LoginPreferences {
    /**
     * Created by the first getInstance call and reused afterward, so the Context passed to any
     * later call is ignored.
     */
    private static LoginPreferences instance = null;
    private SharedPreferences prefs;
    /**
     * Key names for the ticket and device UUID entries, supplied by getInstance rather than
     * declared as literals like the other keys.
     */
    private String ticketKey;
    private String deviceUuidExistsKey;
    private String deviceUuidKey;

    private LoginPreferences(SharedPreferences prefs, String ticketKey, String deviceUuidExistsKey, String deviceUuidKey) {
        this.prefs = prefs;
        this.ticketKey = ticketKey;
        this.deviceUuidExistsKey = deviceUuidExistsKey;
        this.deviceUuidKey = deviceUuidKey;
    }

    /**
     * Only the first call's context opens the file; the singleton keeps the SharedPreferences, not
     * the context.
     */
    public static LoginPreferences getInstance(Context context) {
        if (instance == null) {
            SharedPreferences prefs = context.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE);
            instance = new LoginPreferences(prefs, "TicketKey", "DeviceUuidExists", "DeviceUuidKey");
        }
        return instance;
    }

    /**
     * The remaining key constants are declared at the end of the class; all are final fields with
     * literal values, so they are set before any method can run.
     */
    private final String keyUsername = "Username";

    /**
     * Only stages the removal in the caller's editor without committing, so setSaveUsername can
     * batch it with its other change.
     */
    private void removeUsername(SharedPreferences.Editor prefsEditor) {
        prefsEditor.remove(keyUsername);
    }

    private void putUsername(SharedPreferences.Editor prefsEditor, String username) {
        prefsEditor.putString(keyUsername, username);
    }

    private void putSaveUsername(SharedPreferences.Editor prefsEditor, boolean saveUsername) {
        prefsEditor.putBoolean(keySaveUsername, saveUsername);
    }

    /**
     * The UUID and the existence flag go into one commit, so hasDeviceUuid becomes true only
     * together with the stored value.
     */
    private void saveDeviceUuid(String uuid) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(deviceUuidKey, uuid);
        prefsEditor.putBoolean(deviceUuidExistsKey, true);
        prefsEditor.commit();
    }

    private void saveTicket(String ticket) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(ticketKey, ticket);
        prefsEditor.commit();
    }

    /**
     * Uses its own commit, separate from clearUsername's.
     */
    private void clearSaveUsername() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(keySaveUsername);
        prefsEditor.commit();
    }

    private void clearUsername() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        removeUsername(prefsEditor);
        prefsEditor.commit();
    }

    /**
     * Tests the flag rather than the UUID string itself.
     */
    private boolean hasDeviceUuid() {
        return prefs.getBoolean(deviceUuidExistsKey, false);
    }

    private void generateDeviceUuid() {
        String uuid = UUID.randomUUID().toString();
        saveDeviceUuid(uuid);
    }

    /**
     * All three parts are removed in one edit; hasFingerprintToken turns false because it checks
     * the encrypted-key entry.
     */
    public void clearFingerprintToken() {
        prefs.edit()
                .remove(keyIdpFingerprintTokenEncryptedKey)
                .remove(keyIdpFingerprintTokenAesKeyEncrypted)
                .remove(keyIdpFingerprintTokenAesIv)
                .apply();
    }

    void setAdobeVersionCode(int versionCode) {
        prefs.edit().putInt(keyVersionCodeForAdobeAnalytics, versionCode).apply();
    }

    /**
     * Stores the enum ordinal, and getAnalyticsStatus indexes values() with it, so reordering the
     * enum constants would map stored numbers to different statuses.
     */
    public void setAnalyticsStatus(MobilePrivacyStatus status) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(keyAnalyticsStatus, status.ordinal());
        prefsEditor.apply();
    }

    /**
     * The bundle must be non-null because toSerializedString is called on it;
     * getProductInstanceBundle reverses this with fromSerializedString.
     */
    public void setProductInstanceBundle(MobileProductInstanceBundle bundle) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(keyMobileProductInstanceBundle, bundle.toSerializedString());
        prefsEditor.commit();
    }

    void setAdobeAnalyticsBlocked(boolean isAdobeAnalyticsBlocked) {
        prefs.edit()
                .putBoolean(keyAdobeAnalyticsBlocked, isAdobeAnalyticsBlocked)
                .apply();
    }

    /**
     * Both changes share one editor and one commit. With saveUsername true the username is stored;
     * with false any stored username is removed, so getUsername then returns null.
     */
    public void setSaveUsername(boolean saveUsername, String username) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        putSaveUsername(prefsEditor, saveUsername);

        if (saveUsername) {
            putUsername(prefsEditor, username);
        } else {
            removeUsername(prefsEditor);
        }

        prefsEditor.commit();
    }

    /**
     * The bytes are decoded with the platform default charset, and getTicket returns the resulting
     * string.
     */
    public void setTicket(byte[] ticketBytes) {
        String ticket = new String(ticketBytes);
        saveTicket(ticket);
    }

    /**
     * Each array is Base64 encoded with DEFAULT flags, which wrap long output into lines, so it
     * can be stored as a string; getFingerprintToken decodes with the same flags. All three
     * strings are written in one apply.
     */
    public void saveFingerprintToken(byte[] idpFingerprintTokenEncryptedKey, byte[] idpFingerprintTokenAesKeyEncrypted, byte[] idpFingerprintTokenAesIv) {
        String base64IdpFingerprintTokenEncryptedKey = Base64.encodeToString(idpFingerprintTokenEncryptedKey, Base64.DEFAULT);
        String base64IdpFingerprintTokenAesKeyEncrypted = Base64.encodeToString(idpFingerprintTokenAesKeyEncrypted, Base64.DEFAULT);
        String base64IdpFingerprintTokenAesIv = Base64.encodeToString(idpFingerprintTokenAesIv, Base64.DEFAULT);

        prefs.edit()
                .putString(keyIdpFingerprintTokenEncryptedKey, base64IdpFingerprintTokenEncryptedKey)
                .putString(keyIdpFingerprintTokenAesKeyEncrypted, base64IdpFingerprintTokenAesKeyEncrypted)
                .putString(keyIdpFingerprintTokenAesIv, base64IdpFingerprintTokenAesIv)
                .apply();
    }

    /**
     * Clears the save choice and then the username in two separate commits.
     */
    public void clearLoginCredentials() {
        clearSaveUsername();
        clearUsername();
    }

    public void setAdvancedSettingsEnabled(boolean advancedSettingsEnabled) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(keyAdvancedSettingsEnabled, advancedSettingsEnabled);
        prefsEditor.commit();
    }

    public void clearTicket() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(ticketKey);
        prefsEditor.commit();
    }

    public void setColorPreviewModeEnabled(boolean colorPreviewModeEnabled) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(keyColorPreviewModeEnabled, colorPreviewModeEnabled);
        prefsEditor.commit();
    }

    /**
     * A missing entry defaults to the ordinal of MOBILE_PRIVACY_STATUS_UNKNOWN. For example, a
     * stored 1 returns values()[1].
     */
    public MobilePrivacyStatus getAnalyticsStatus() {
        int rawStatus = prefs.getInt(keyAnalyticsStatus, MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN.ordinal());
        return MobilePrivacyStatus.values()[rawStatus];
    }

    /**
     * Every call also logs the new value under the "Timeout" tag.
     */
    public void setExternalTimeoutElapsed(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyIsExternalTimeoutElapsed, value);
        editor.commit();
        Logger.info("Timeout", "IsExternalTimeoutElapsed, Set %s", value);
    }

    /**
     * The first call generates and persists a random UUID. Later calls, including those in later
     * app runs, return the same string until the preferences entry is cleared.
     */
    public String getDeviceUuid() {
        if (!hasDeviceUuid()) {
            generateDeviceUuid();
        }
        return prefs.getString(deviceUuidKey, null);
    }

    /**
     * True whenever any ticket string is stored, including an empty one.
     */
    public boolean hasTicket() {
        return this.getTicket() != null;
    }

    public boolean isAdvancedSettingsEnabled() {
        return prefs.getBoolean(keyAdvancedSettingsEnabled, false);
    }

    int getAdobeVersionCode() {
        return prefs.getInt(keyVersionCodeForAdobeAnalytics, 0);
    }

    public boolean isColorPreviewModeEnabled() {
        return prefs.getBoolean(keyColorPreviewModeEnabled, false);
    }

    /**
     * Reads the three strings written by saveFingerprintToken and decodes them into a new holder;
     * aesKey receives the AES key still in its encrypted form. Expects all three entries to exist,
     * while hasFingerprintToken checks only the first.
     */
    public FingerprintTokenData getFingerprintToken() {
        byte[] fingerprintTokenEncryptedKey = Base64.decode(prefs.getString(keyIdpFingerprintTokenEncryptedKey, null), Base64.DEFAULT);
        byte[] fingerprintTokenAesKeyEncrypted = Base64.decode(prefs.getString(keyIdpFingerprintTokenAesKeyEncrypted, null), Base64.DEFAULT);
        byte[] fingerprintTokenAesIv = Base64.decode(prefs.getString(keyIdpFingerprintTokenAesIv, null), Base64.DEFAULT);

        FingerprintTokenData returnValue = new FingerprintTokenData();

        returnValue.encryptedKey = fingerprintTokenEncryptedKey;
        returnValue.aesKey = fingerprintTokenAesKeyEncrypted;
        returnValue.aesIv = fingerprintTokenAesIv;

        return returnValue;
    }

    public boolean isExternalTimeoutElapsed() {
        boolean value = prefs.getBoolean(keyIsExternalTimeoutElapsed, false);
        Logger.info("Timeout", "IsExternalTimeoutElapsed, Get %s", value);
        return value;
    }

    /**
     * A non-static inner class, so each instance holds a reference to its LoginPreferences;
     * getFingerprintToken creates and fills it.
     */
    public class FingerprintTokenData {
        public byte[] encryptedKey;
        public byte[] aesKey;
        public byte[] aesIv;
    }

    /**
     * Returns null when no bundle has been stored.
     */
    public MobileProductInstanceBundle getProductInstanceBundle() {
        String rawBundle = prefs.getString(keyMobileProductInstanceBundle, null);
        if (rawBundle != null) {
            return MobileProductInstanceBundle.fromSerializedString(rawBundle);
        } else {
            return null;
        }
    }

    public boolean isSaveUsername() {
        return prefs.getBoolean(keySaveUsername, false);
    }

    public String getTicket() {
        return prefs.getString(ticketKey, null);
    }

    public String getUsername() {
        return prefs.getString(keyUsername, null);
    }

    /**
     * Checks only the encrypted-key entry, not the AES key or IV.
     */
    public boolean hasFingerprintToken() {
        return prefs.getString(keyIdpFingerprintTokenEncryptedKey, null) != null;
    }

    boolean isAdobeAnalyticsBlocked() {
        return prefs.getBoolean(keyAdobeAnalyticsBlocked, false);
    }

    private final String keyAnalyticsStatus = "AnalyticsStatus";
    private final String keyVersionCodeForAdobeAnalytics = "VersionCodeForAdobeAnalytics";
    private final String keyAdobeAnalyticsBlocked = "AdobeAnalyticsBlocked";
    private final String keyMobileProductInstanceBundle = "MobileProductInstanceBundle";
    private final String keySaveUsername = "SaveUsername";
    private final String keyIdpFingerprintTokenEncryptedKey = "IdpFingerprintTokenEncryptedKey";
    /**
     * These stored key strings end in "Key" even though the field names do not; they are the names
     * on disk, so changing them would leave existing saved tokens unreadable.
     */
    private final String keyIdpFingerprintTokenAesKeyEncrypted = "IdpFingerprintTokenAesKeyEncryptedKey";
    private final String keyIdpFingerprintTokenAesIv = "IdpFingerprintTokenAesIvKey";
    private final String keyAdvancedSettingsEnabled = "AdvancedSettingsEnabled";
    private final String keyColorPreviewModeEnabled = "ColorPreviewModeEnabled";
    private final String keyIsExternalTimeoutElapsed = "IsExternalTimeoutElapsed";
}
