/*
 * Looks up a configuration value by key from three sources in fixed priority: a developer override
 * bundle parsed from the "developer.json" asset, then the product instance bundle held by
 * StartupState, then an Android string resource whose name equals the key. The public static
 * fields are the key names that callers pass to getString or to one of the typed getters. The
 * developer bundle is parsed at most once per instance and then cached in a field. The typed
 * getters convert the resolved string and fall back to false or 0 when the key resolves to nothing
 * or cannot be parsed.
 */
package com.belsavik.mobilebenefits.support;

import android.content.Context;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.MobileProductInstanceBundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppConfig
{
    /**
     * Lazily created by getInstance on first use; that instance is then shared by all callers of
     * getInstance.
     */
    private static AppConfig instance;

    public static String idpServiceUri = "IdpServiceUri";
    public static String authorizationServicesUri = "AuthorizationServicesUri";
    public static String authorizationServicesTokensUriPathSegment = "AuthorizationServicesTokensUriPathSegment";
    public static String authorizationServicesTokensElevatePermissionsUriQueryString = "AuthorizationServicesTokensElevatePermissionsUriQueryString";
    public static String consumerServiceUri = "ConsumerServiceUri";
    public static String appAuthIsEnabled = "AppAuthIsEnabled";
    public static String appAuthConfigAndroid = "AppAuthConfig_Android";
    public static String appAuthDisplayAuthOptions = "AppAuthDisplayAuthOptions";
    public static String appAuthDisplayAuthDetails = "AppAuthDisplayAuthDetails";
    public static String credentialType = "CredentialType";
    public static String enableSaveUsername = "EnableSaveUsername";
    public static String canViewQuickView = "CanViewQuickView";
    public static String canUseAndroidFingerprint = "CanUseAndroidFingerprint";
    public static String allowScreenshots = "AllowScreenshots";
    public static String allowRootedDevicesAndroid = "AllowRootedDevices_Android";
    public static String maxFileSizeInBytes = "MaxFileSizeInBytes";
    public static String maxCaptureImageSizeAndroid = "MaxCaptureImageSize_Android";
    public static String internalTimeoutDurationInMinutes = "InternalTimeoutDurationInMinutes";
    public static String externalTimeoutDurationInMinutes = "ExternalTimeoutDurationInMinutes";

    public static String logoContentDescriptionAdjective = "LogoContentDescriptionAdjective";
    public static String logoContentDescriptionNoun = "LogoContentDescriptionNoun";
    public static String buttonContentDescriptionNoun = "ButtonContentDescriptionNoun";

    public static String contactInformationEmailAddress = "ContactInformationEmailAddress";
    public static String contactInformationPhoneNumber = "ContactInformationPhoneNumber";
    public static String contactInformationTtyPhoneNumber = "ContactInformationTtyPhoneNumber";

    public static String rsaTimeout = "RsaTimeout";
    public static String rsaBestLocationAge = "RsaBestLocationAge";
    public static String rsaMaxLocationAge = "RsaMaxLocationAge";
    public static String rsaMaxAccuracy = "RsaMaxAccuracy";
    public static String rsaAddTimeStamp = "RsaAddTimeStamp";
    public static String rsaSilentPeriod = "RsaSilentPeriod";

    public static AppConfig getInstance()
    {
        if (instance == null)
        {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Cache of the parsed developer asset; it stays null until a read succeeds, so every call
     * retries the read until one does.
     */
    private MobileProductInstanceBundle developerBundle;

    public AppConfig()
    {
    }

    private String getResourceString(Context context, String key)
    {
        int resourceId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has this name, so the key is reported as
        // absent rather than passed on to getString.
        if (resourceId == 0)
        {
            return null;
        }

        return context.getString(resourceId);
    }

    private String getDeveloperParameter(String key)
    {
        try
        {
            if (developerBundle == null)
            {
                // AssetManager.open throws when the asset does not exist; the catch below turns
                // that into null, so a build without this file simply skips the developer source.
                InputStream configurationFile = MobileBenefits.getAppContext().getAssets().open("developer.json");
                if (configurationFile == null)
                {
                    return null;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(configurationFile));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Line breaks are put back, because readLine strips them and the content is
                    // handed to the deserializer as one string.
                    buffer.append(line).append('\n');
                }
                reader.close();

                // An empty file is treated as absent and is not cached, so the asset is opened and
                // read again on the next lookup.
                if (buffer.length() <= 0)
                {
                    return null;
                }

                developerBundle = MobileProductInstanceBundle.fromSerializedString(buffer.toString());
            }

            if (developerBundle == null)
            {
                return null;
            }

            return developerBundle.getParameter(key);
        }
        catch (Exception ex)
        {
            // Read and parse failures are not surfaced; the key then falls through to the product
            // bundle and resources in getString.
            return null;
        }
    }

    public String getString(String key)
    {
        String retrievedValue;

        // A non-null developer value wins even over the server bundle, so any key present in the
        // asset overrides both later sources.
        retrievedValue = getDeveloperParameter(key);
        if (retrievedValue != null)
        {
            return retrievedValue;
        }

        MobileProductInstanceBundle productInstanceBundle = StartupState.getInstance().getProductInstanceBundle();
        if (productInstanceBundle != null)
        {
            retrievedValue = productInstanceBundle.getParameter(key);
            if (retrievedValue != null)
            {
                return retrievedValue;
            }
        }

        return getResourceString(MobileBenefits.getAppContext(), key);
    }

    public boolean getBoolean(String key)
    {
        String value = getString(key);
        // parseBoolean is true only for "true" in any letter case; for example, "yes" or "1" gives
        // false.
        return value != null && Boolean.parseBoolean(value);
    }

    public int getInt(String key)
    {
        String value = getString(key);
        try
        {
            // A missing key passes null here, which throws NumberFormatException; that, like
            // "12.5" or "3000000000" (above int range), is caught and gives 0.
            return Integer.parseInt(value);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    public long getLong(String key)
    {
        String value = getString(key);
        try
        {
            // Same fallback as getInt: null, non-numeric or out-of-range text yields 0, so callers
            // cannot tell a stored 0 from an absent key.
            return Long.parseLong(value);
        }
        catch (Exception ex)
        {
            return 0;
        }
    }
}
