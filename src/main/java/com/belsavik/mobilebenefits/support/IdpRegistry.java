/*
 * Keeps one set of credentials per service type and hands out access tokens and credentials
 * through callbacks. When AppConfig enables AppAuth, the map is bypassed and tokens come from the
 * AppAuth state, refreshed if needed before the callback runs. Otherwise the setters below fill
 * the map and the fetch methods answer from it synchronously. Callers name a service by URI, and
 * ServiceUris resolves that name to a type. A failure is reported as a null value with a true
 * error flag, not as an exception.
 */
package com.belsavik.mobilebenefits.support;

import android.content.Context;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.appauth.AuthServiceFactory;
import com.belsavik.mobilebenefits.appauth.AuthStateManager;
import com.belsavik.mobilebenefits.credential.Credentials;

import java.util.HashMap;

/**
 * Retrieves and stores auth data for endpoints
 */
public class IdpRegistry {

    /**
     * One credential per service type; each setter replaces the earlier entry for its type, and
     * IdpService can be set in four ways.
     */
    private HashMap<ServiceType, Credentials> endpoints;
    /**
     * Shared instance, created lazily without any locking.
     */
    private static IdpRegistry instance;

    private IdpRegistry(){
        endpoints = new HashMap<>();
    }
    private Credentials getEndpoint(ServiceType endPointKey) {
        return endpoints.get(endPointKey);
    }
    public static IdpRegistry getInstance(){
        if (instance == null) {
            instance = new IdpRegistry();
        }
        return instance;
    }
    public Credentials getEndpointByName(String uriName){
        // If ServiceUris gives a type that has no entry, the result is null.
        return getEndpoint(ServiceUris.getInstance().getServiceType(uriName));
    }
    public String getAccessToken(Context context) {
        if(AppConfig.getInstance().getBoolean(AppConfig.appAuthIsEnabled)) {
            // Returns the stored AppAuth token without refreshing it; fetchAccessToken gives a
            // fresh one.
            return AuthStateManager.getInstance(context).getState().getAccessToken();
        } else {
            Credentials creds = getEndpoint(ServiceType.ConsumerService);
            // Null when no consumer credential has been set yet, or after clear.
            return creds == null ? null : creds.token;
        }
    }
    public void clear() {
        // Only the map is emptied; AppAuth state is left alone.
        endpoints.clear();
    }
    public void fetchAccessToken(Context context, TokenCallback callback) {
        if(AppConfig.getInstance().getBoolean(AppConfig.appAuthIsEnabled)) {
            // A new AuthorizationService is created for each request and disposed inside the
            // callback, on both success and failure.
            net.openid.appauth.AuthorizationService authService = AuthServiceFactory.createAuthService(context);
            AuthStateManager
                    .getInstance(context)
                    .getState()
                    .performActionWithFreshTokens(authService, (accessToken, idToken, ex) -> {
                        authService.dispose();
                        if(ex != null) {
                            // The refresh exception is not passed on; the callback only gets the
                            // error flag.
                            callback.onToken(null, true);
                        } else {
                            callback.onToken(accessToken, false);
                        }
                    });
        } else {
            // Without AppAuth nothing is refreshed, and the callback runs before this method
            // returns.
            String accessToken = getAccessToken(context);
            if(accessToken == null) {
                callback.onToken(null, true);
            } else {
                callback.onToken(accessToken, false);
            }
        }
    }
    public void fetchEndpoint(Context context, String uriName, EndpointCallback callback) {
        ServiceType endPointKey = ServiceUris.getInstance().getServiceType(uriName);
        if(AppConfig.getInstance().getBoolean(AppConfig.appAuthIsEnabled)) {
            // With AppAuth enabled only the consumer service is served; any other type fails at
            // once, without touching the token state.
            if(endPointKey != ServiceType.ConsumerService) {
                callback.onEndpoint(null, true);
                return;
            }
            net.openid.appauth.AuthorizationService authService = AuthServiceFactory.createAuthService(context);
            AuthStateManager
                    .getInstance(context)
                    .getState()
                    .performActionWithFreshTokens(authService, (accessToken, idToken, ex) -> {
                        authService.dispose();
                        Credentials creds = null;
                        boolean failed = false;
                        if(ex != null) {
                            failed = true;
                        } else {
                            // Credentials are built from the fresh token on each call and are not
                            // stored in the map.
                            creds = Credentials.forAppAuthAccessToken(accessToken);
                        }
                        callback.onEndpoint(creds, failed);
                    });
        } else {
            // A missing map entry is reported as an error.
            Credentials creds = getEndpoint(endPointKey);
            if(creds == null) {
                callback.onEndpoint(null, true);
                return;
            }
            callback.onEndpoint(creds, false);
        }
    }

    public void setIdpEndpoint (String usr, String pwd) {
        Credentials creds = Credentials.forUsernamePassword(usr, pwd);
        endpoints.put(ServiceType.IdpService, creds);
    }
    public void setConsumerEndpoint (String accessToken) {
        Credentials creds = Credentials.forAccessToken(accessToken);
        endpoints.put(ServiceType.ConsumerService, creds);
    }
    public void setIdpEndpointByAccessToken (String accessToken) {
        Credentials creds = Credentials.forIdpAccessToken(accessToken);
        endpoints.put(ServiceType.IdpService, creds);
    }
    public void setIdpEndpointByFingerprintToken (String fingerprintToken) {
        Credentials creds = Credentials.forIdpFingerprintToken(fingerprintToken);
        endpoints.put(ServiceType.IdpService, creds);
    }
    public void setAuthorizationEndpoint (String idpToken) {
        Credentials creds = Credentials.forIdpToken(idpToken);
        endpoints.put(ServiceType.AuthorizationServices, creds);
    }
    /**
     * Pairs the stored ticket with the given pin.
     */
    public void setIdpEndpointByTicket (String pin) {
        // The ticket is read from LoginPreferences through the application context, so callers
        // need no context of their own.
        LoginPreferences preferences = LoginPreferences.getInstance(MobileBenefits.getAppContext());
        String ticket = preferences.getTicket();
        Credentials creds = Credentials.forTicketPin(ticket, pin);
        endpoints.put(ServiceType.IdpService, creds);
    }
    /**
     * In this class, error true always comes with null credentials, and error false with the
     * stored or freshly built credentials.
     */
    public interface EndpointCallback {
        void onEndpoint(Credentials credentials, boolean error);
    }
    /**
     * In this class, error true always comes with a null token.
     */
    public interface TokenCallback {
        void onToken(String accessToken, boolean error);
    }
}
