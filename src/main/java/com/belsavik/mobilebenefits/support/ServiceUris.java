/*
 * Builds the URIs the app uses to reach its identity, authorization and consumer web services, and
 * holds other URIs that the rest of the app sets at runtime. The three service base URIs are read
 * from AppConfig on each call, so the build methods follow the current configuration. Path
 * segments, the device UUID and the app version are fixed when the lazily created singleton is
 * constructed. Setter and getter pairs store externally supplied URIs, such as disclaimer and
 * lost-card links, which stay null until set. Static helpers build mailto and tel links and test a
 * Uri's scheme.
 */
package com.belsavik.mobilebenefits.support;

import android.content.Context;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class ServiceUris {
    /**
     * Fixed path segments that the build methods append to the base URIs.
     */
    private String servicePath;
    private String idpFingerprintServicePath;
    private String accountsPath;
    private String agreementFormsPath;
    private String revokePath;
    private String ticketsPath;
    private String loginByPasswordPath;
    /**
     * Read once in the constructor, which makes LoginPreferences create and store a UUID if none
     * exists yet; buildTicketsUri uses this copy.
     */
    private String deviceUuid;
    private String loginByTicketPath;
    private String loginByFingerprintPath;
    private String clientVersionParam;
    /**
     * The value that setVersionedServiceUri places in the ClientVersion query parameter.
     */
    private String appVersion;
    private Uri lookupUri;
    private Uri analyticsUri;
    private Uri ticketUri;
    private Uri loginInformationUri;
    private Uri hsaContributionDisclaimerUri;
    private Uri rateTheAppUri;
    private Uri versionedServiceUri;
    private Uri reportLostStolenUri;
    private Uri lostStolenDetailsUri;
    private Uri hsaInvestmentsUri;
    private Uri realignAndUpdateDisclaimerUri;
    private Uri hsaInvestmentsLogoutUri;
    private Uri repaymentDisclaimerUri;
    private Uri consumerServiceUri;
    private Uri actionBaseUri;
    private Uri productInstanceUri;
    private String productEligibilityServicePath;
    private String productEligibilityPath;
    private Uri debitCardsUri;
    private String infoPath;

    private String ssoLoginPath;
    private String clientSessionServicePath;
    private Uri hsaTransactionAccountsUri;

    private static ServiceUris instance = null;

    /**
     * Needs MobileBenefits.getAppContext to return a usable context, because it reads a string
     * resource and LoginPreferences through it.
     */
    private ServiceUris() {
        Context context = MobileBenefits.getAppContext();

        this.servicePath = "Service.svc";
        this.idpFingerprintServicePath = "IdpFingerprintTokenService";
        this.accountsPath = "Accounts";
        this.ticketsPath = "Tickets";
        this.agreementFormsPath = "IdpFingerprintTokenAgreementForms";
        this.revokePath = "RevokeIdpFingerprintToken";
        this.deviceUuid = LoginPreferences.getInstance(context).getDeviceUuid();
        this.loginByPasswordPath = "GetLoginResultByUsernameAndPassword";
        this.loginByTicketPath = "GetLoginResultByTicketAndPasscode";
        this.loginByFingerprintPath = "GetLoginResultByIdpFingerprintToken";
        this.clientVersionParam = "ClientVersion";
        this.appVersion = MobileBenefits.getAppVersion();
        // Taken from a string resource rather than AppConfig; it serves as the base for
        // buildColorPreviewUri.
        this.productInstanceUri = Uri.parse(context.getString(R.string.MobileProductInstanceServiceUri));
        this.productEligibilityServicePath = "ProductEligibilityService";
        this.productEligibilityPath = "ProductEligibility";
        this.infoPath = "Info";
        this.clientSessionServicePath = "ClientSessionService";
        this.ssoLoginPath = "SsoLoginClientSession";
    }

    public static ServiceUris getInstance() {
        if (instance == null) {
            instance = new ServiceUris();
        }
        return instance;
    }

    private static Uri buildQueryUri(String url, String parameterName, String parameterValue) {
        return Uri.parse(url).buildUpon()
                .query("") // Replaces any existing query, leaving only this parameter.
                .appendQueryParameter(parameterName, parameterValue)
                .build();
    }

    /**
     * The email is appended as given, without encoding.
     */
    public static String buildMailtoString(String email) {
        return "mailto:" + email;
    }

    public static Uri buildTelUri(String phone) {
        return ResourceHelper.parseUri("tel:" + phone);
    }

    /**
     * Returns the raw configured string, which callers join to other segments by plain
     * concatenation.
     */
    private String getServiceBaseUrl() {
        AppConfig appConfig = AppConfig.getInstance();
        return appConfig.getString(AppConfig.authorizationServicesUri);
    }

    private Uri getConsumerBaseUri() {
        AppConfig appConfig = AppConfig.getInstance();
        String value = appConfig.getString(AppConfig.consumerServiceUri);
        return value != null ? Uri.parse(value) : null;
    }

    /**
     * Produces the idp base followed by "Service.svc/ElevatePermissionsService".
     */
    private Uri buildElevatePermissionsUri() {
        return getIdpBaseUri().buildUpon()
                .appendPath(servicePath)
                .appendPath("ElevatePermissionsService")
                .build();
    }

    private Uri getIdpBaseUri() {
        AppConfig appConfig = AppConfig.getInstance();
        String value = appConfig.getString(AppConfig.idpServiceUri);
        return value != null ? Uri.parse(value) : null;
    }

    /**
     * Like the other idp and consumer build methods, this calls buildUpon directly on the base, so
     * the matching AppConfig entry must be set.
     */
    public Uri buildRevokeFingerprintUri() {
        return getIdpBaseUri().buildUpon()
                .appendPath(idpFingerprintServicePath)
                .appendPath(revokePath)
                .build();
    }

    public Uri buildProductEligibilityUri() {
        return getConsumerBaseUri().buildUpon()
                .appendPath(productEligibilityServicePath)
                .appendPath(productEligibilityPath)
                .build();
    }

    public Uri buildAccountsUri() {
        return getConsumerBaseUri()
                .buildUpon()
                .appendPath(servicePath)
                .appendPath(accountsPath)
                .build();
    }

    /**
     * The key is encoded before appendEncodedPath, so it stays a single segment; for example, key
     * "a/b" ends the path with "ElevatePermissionsOptions/a%2Fb".
     */
    public Uri buildElevatePermissionsOptionsUri(String key) {
        String template = "ElevatePermissionsOptions/%s";
        String path = String.format(template, Uri.encode(key));
        Uri elevatedPermissions = this.buildElevatePermissionsUri();
        Uri.Builder builder = elevatedPermissions.buildUpon();
        builder.appendEncodedPath(path);
        return builder.build();
    }

    /**
     * Replaces each literal placeholder with its value as given, without URI encoding, and leaves
     * any other text untouched. Example: "/t/{fromAccountType}/{fromAccountId}" with "HSA" and
     * "42" becomes "/t/HSA/42". String.replace requires every argument to be non-null.
     */
    public Uri fillTransferTemplate(String templateUri, String fromAccountType, String fromAccountId, String toAccountType, String toAccountId) {
        templateUri = templateUri.replace("{fromAccountType}", fromAccountType);
        templateUri = templateUri.replace("{fromAccountId}", fromAccountId);
        templateUri = templateUri.replace("{toAccountType}", toAccountType);
        templateUri = templateUri.replace("{toAccountId}", toAccountId);

        return Uri.parse(templateUri);
    }

    /**
     * Always adds previewColors=true or previewColors=false; getAllowedUris uses the false form.
     */
    public Uri buildColorPreviewUri(boolean previewColors) {
        Uri.Builder builder = productInstanceUri.buildUpon();
        builder.appendQueryParameter("previewColors", String.valueOf(previewColors));
        return builder.build();
    }

    public void setLoginInformationUri(Uri loginInformationUri) {
        this.loginInformationUri = loginInformationUri;
    }

    public Uri getLoginInformationUri() {
        return loginInformationUri;
    }

    /**
     * Example: gtin "0123" gives the consumer base followed by
     * "ProductEligibilityService/ProductEligibility/Info?gtin=0123".
     */
    public Uri buildProductInfoUri(String gtin) {
        return getConsumerBaseUri().buildUpon()
                .appendPath(productEligibilityServicePath)
                .appendPath(productEligibilityPath)
                .appendPath(infoPath)
                .appendQueryParameter("gtin", gtin)
                .build();
    }

    public void setAnalyticsUri(Uri analyticsUri) {
        this.analyticsUri = analyticsUri;
    }

    /**
     * Returns null until setActionBaseUri has been called; the actionType parameter is added only
     * when it is non-null.
     */
    public Uri buildActionUri(String actionType) {
        if (actionBaseUri == null) {
            return null;
        }

        Uri.Builder builder = actionBaseUri.buildUpon();
        if (actionType != null) {
            builder.appendQueryParameter("actionType", actionType);
        }
        return builder.build();
    }

    /**
     * The color preview URI always comes first; each of the three service bases is added only when
     * it is configured, in the order consumer, idp, authorization.
     */
    public List<Uri> getAllowedUris() {
        List<Uri> uris = new ArrayList<Uri>();
        uris.add(buildColorPreviewUri(false));

        Uri valueAsConsumerServiceUri = getConsumerBaseUri();
        if (valueAsConsumerServiceUri != null) {
            uris.add(valueAsConsumerServiceUri);
        }

        Uri valueAsIdpServiceUri = getIdpBaseUri();
        if (valueAsIdpServiceUri != null) {
            uris.add(valueAsIdpServiceUri);
        }

        Uri valueAsAuthorizationServicesUri = buildAuthorizationServicesUri();
        if (valueAsAuthorizationServicesUri != null) {
            uris.add(valueAsAuthorizationServicesUri);
        }

        return uris;
    }

    public void setDebitCardsUri(Uri debitCardsUri) {
        this.debitCardsUri = debitCardsUri;
    }

    public Uri getAnalyticsUri() {
        return analyticsUri;
    }

    /**
     * Matches by string prefix, checking idp first, then authorization, then consumer, so a URL
     * that falls under more than one base is classified by the first match.
     */
    public ServiceType getServiceType(String urlString) {
        Uri idpServiceUri = getIdpBaseUri();

        if (urlString == null) {
            return ServiceType.Unknown;
        } else if (idpServiceUri != null && urlString.startsWith(idpServiceUri.toString())) {
            return ServiceType.IdpService;
        } else if (buildAuthorizationServicesUri() != null && urlString.startsWith(buildAuthorizationServicesUri().toString())) {
            return ServiceType.AuthorizationServices;
        } else if (getConsumerBaseUri() != null && urlString.startsWith(getConsumerBaseUri().toString())) {
            return ServiceType.ConsumerService;
        } else {
            return ServiceType.Unknown;
        }
    }

    public void setLookupUri(Uri lookupUri) {
        this.lookupUri = lookupUri;
    }

    /**
     * Joins the base, the tokens path segment and the elevate-permissions query string by plain
     * concatenation, so the configured values must include their own slashes and "?".
     */
    public Uri buildIdpUri() {
        return Uri.parse(getServiceBaseUrl() + AppConfig.getInstance().getString(AppConfig.authorizationServicesTokensUriPathSegment) + AppConfig.getInstance().getString(AppConfig.authorizationServicesTokensElevatePermissionsUriQueryString));
    }

    public void setHsaContributionDisclaimerUri(Uri hsaContributionDisclaimerUri) {
        this.hsaContributionDisclaimerUri = hsaContributionDisclaimerUri;
    }

    public void setVersionedServiceUri(String value) {
        versionedServiceUri = buildQueryUri(value, clientVersionParam, appVersion);
    }

    /**
     * Returns null when no authorization base is configured; the tokens path segment is joined by
     * concatenation.
     */
    public Uri buildAuthorizationServicesUri() {
        String valueAsString = getServiceBaseUrl();
        return (valueAsString != null) ? Uri.parse(valueAsString + AppConfig.getInstance().getString(AppConfig.authorizationServicesTokensUriPathSegment)) : null;
    }

    public void setConsumerServiceUri(Uri consumerServiceUri) {
        this.consumerServiceUri = consumerServiceUri;
    }

    /**
     * The value is appended directly to the authorization base string.
     */
    public void setTicketUri(String value) {
        ticketUri = Uri.parse(getServiceBaseUrl() + value);
    }

    /**
     * Produces the consumer base followed by "ClientSessionService/SsoLoginClientSession".
     */
    public Uri buildClientSessionUri() {
        return getConsumerBaseUri().buildUpon()
                .appendPath(clientSessionServicePath)
                .appendPath(ssoLoginPath)
                .build();
    }

    public void setHsaInvestmentsLogoutUri(Uri hsaInvestmentsLogoutUri) {
        this.hsaInvestmentsLogoutUri = hsaInvestmentsLogoutUri;
    }

    public Uri getVersionedServiceUri() {
        return versionedServiceUri;
    }

    public void setHsaInvestmentsUri(Uri hsaInvestmentsUri) {
        this.hsaInvestmentsUri = hsaInvestmentsUri;
    }

    public Uri getDebitCardsUri() {
        return debitCardsUri;
    }

    public void setHsaTransactionAccountsUri(Uri hsaTransactionAccountsUri) {
        this.hsaTransactionAccountsUri = hsaTransactionAccountsUri;
    }

    public Uri getLookupUri() {
        return lookupUri;
    }

    public void setRealignAndUpdateDisclaimerUri(Uri realignAndUpdateDisclaimerUri) {
        this.realignAndUpdateDisclaimerUri = realignAndUpdateDisclaimerUri;
    }

    public Uri buildFingerprintAgreementFormsUri() {
        return getIdpBaseUri().buildUpon()
                .appendPath(idpFingerprintServicePath)
                .appendPath(agreementFormsPath)
                .build();
    }

    public void setLostStolenDetailsUri(Uri lostStolenDetailsUri) {
        this.lostStolenDetailsUri = lostStolenDetailsUri;
    }

    public Uri getHsaContributionDisclaimerUri() {
        return hsaContributionDisclaimerUri;
    }

    public void setRateTheAppUri(Uri rateTheAppUri) {
        this.rateTheAppUri = rateTheAppUri;
    }

    public Uri getConsumerServiceUri() {
        return consumerServiceUri;
    }

    public void setActionBaseUri(Uri actionBaseUri) {
        this.actionBaseUri = actionBaseUri;
    }

    public Uri getHsaInvestmentsLogoutUri() {
        return hsaInvestmentsLogoutUri;
    }

    public void setRepaymentDisclaimerUri(Uri repaymentDisclaimerUri) {
        this.repaymentDisclaimerUri = repaymentDisclaimerUri;
    }

    public Uri getHsaInvestmentsUri() {
        return hsaInvestmentsUri;
    }

    public void setReportLostStolenUri(Uri reportLostStolenUri) {
        this.reportLostStolenUri = reportLostStolenUri;
    }

    public Uri getHsaTransactionAccountsUri() {
        return hsaTransactionAccountsUri;
    }

    /**
     * The final empty segment adds a trailing slash, giving the idp base followed by
     * "Service.svc/GetLoginResultByIdpFingerprintToken/".
     */
    public Uri buildLoginByFingerprintUri() {
        return getIdpBaseUri().buildUpon()
                .appendPath(servicePath)
                .appendPath(loginByFingerprintPath)
                .appendPath("")
                .build();
    }

    public Uri buildLoginByTicketUri() {
        return getIdpBaseUri().buildUpon()
                .appendPath(servicePath)
                .appendPath(loginByTicketPath)
                .appendPath("")
                .build();
    }

    public Uri buildLoginByPasswordUri() {
        Uri baseUri = getIdpBaseUri();

        return baseUri.buildUpon()
                .appendPath(servicePath)
                .appendPath(loginByPasswordPath)
                .appendPath("")
                .build();
    }

    /**
     * Example: device UUID "u1" gives the idp base followed by "Service.svc/Tickets/u1".
     */
    public Uri buildTicketsUri() {
        return getIdpBaseUri().buildUpon()
                .appendPath(servicePath)
                .appendPath(ticketsPath)
                .appendPath(deviceUuid)
                .build();
    }

    public Uri getRealignAndUpdateDisclaimerUri() {
        return realignAndUpdateDisclaimerUri;
    }

    public Uri getTicketUri() {
        return ticketUri;
    }

    public Uri getLostStolenDetailsUri() {
        return lostStolenDetailsUri;
    }

    public Uri getRateTheAppUri() {
        return rateTheAppUri;
    }

    public Uri getRepaymentDisclaimerUri() {
        return repaymentDisclaimerUri;
    }

    public Uri getReportLostStolenUri() {
        return reportLostStolenUri;
    }

    /**
     * MailTo.parse throws android.net.ParseException, an unchecked exception, when the string does
     * not start with the mailto scheme, so a successful parse marks the URI as mailto; the parsed
     * result is discarded.
     */
    public static boolean isMailtoUri(Uri uri) {
        if (uri == null)
            return false;

        Boolean result = false;

        try {
            MailTo.parse(uri.toString());
            result = true;
        } catch (ParseException ex) {
            // not a mailto URI
        }

        return result;
    }

    /**
     * Compares the scheme case-insensitively, so "TEL:555" also counts.
     */
    public static boolean isTelUri(Uri uri) {
        if (uri == null)
            return false;

        return "tel".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The uri must be non-null, and screenTitle is left null.
     */
    public static Link createLink(Uri uri) {
        Link result = new Link();
        result.uri = uri.toString();
        result.screenTitle = null;
        return result;
    }
}
