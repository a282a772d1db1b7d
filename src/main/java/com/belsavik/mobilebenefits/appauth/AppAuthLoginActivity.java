/*
 * Runs the sign-in as a chain of asynchronous steps. onCreate calls startAuthorization, whose
 * discovery callback stores a fresh AuthState and opens the authorization page. onActivityResult
 * records the page's answer and starts the code-for-token exchange, and onTokenResponse records
 * the tokens and picks the result. Every step updates the one AuthState held by AuthStateManager.
 * Errors end in finishFailed, while closing the page ends without a message.
 */
package com.belsavik.mobilebenefits.appauth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.support.AppConfig;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in with an OpenID Connect authorization-code flow configured by the JSON in
 * AppConfig "AppAuthConfig_Android" (client_id, redirect_uri, authorization_scope, discovery_uri).
 * The tokens end up in the AuthState kept by AuthStateManager. Finishes with RESULT_OK once the
 * state is authorized, otherwise with RESULT_CANCELED, which LoginActivity (request 144) reads.
 */
public class AppAuthLoginActivity extends NavigationActivity {
    private static final String TAG = "AppAuthLogin";
    /**
     * Only this request code is handled here; results for any other code go to the superclass.
     */
    private static final int REQUEST_AUTHORIZATION = 1;

    /**
     * Created in onCreate and disposed in onDestroy; it builds the authorization intent and
     * performs the token request, so both steps rely on it.
     */
    private AuthorizationService authService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayLoadingView(LoadingState.LoggingIn);
        authService = AuthServiceFactory.createAuthService(this);

        // On recreation the flow already started waits for its result in onActivityResult.
        if (savedInstanceState == null) {
            startAuthorization();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the service made by AuthServiceFactory in onCreate.
        authService.dispose();
        super.onDestroy();
    }

    /**
     * Reads the configuration, fetches the discovery document and opens the authorization page.
     */
    private void startAuthorization() {
        final String clientId;
        final Uri redirectUri;
        final String scope;
        final Uri discoveryUri;
        try {
            // Any JSONException, from parsing the configuration string or from reading the four
            // required keys, ends the flow through finishFailed before any network call.
            JSONObject config = new JSONObject(AppConfig.getInstance().getString(AppConfig.appAuthConfigAndroid));
            clientId = JsonUtils.requireString(config, "client_id");
            redirectUri = Uri.parse(JsonUtils.requireString(config, "redirect_uri"));
            scope = JsonUtils.requireString(config, "authorization_scope");
            discoveryUri = Uri.parse(JsonUtils.requireString(config, "discovery_uri"));
        } catch (JSONException ex) {
            Logger.warn(TAG, "Invalid AppAuth configuration", ex);
            finishFailed();
            return;
        }

        AuthorizationServiceConfiguration.fetchFromUrl(discoveryUri, (serviceConfiguration, ex) -> {
            // The discovery fetch completes later, so if the activity is already finishing (for
            // example the user left), its result is dropped instead of launching a page.
            if (isFinishing()) {
                return;
            }
            if (serviceConfiguration == null) {
                Logger.warn(TAG, "Failed to fetch the discovery document", ex);
                finishFailed();
                return;
            }
            // A new state replaces any earlier one, so the updates after authorization and token
            // exchange build on this flow's configuration only.
            AuthStateManager.getInstance(this).replaceState(new AuthState(serviceConfiguration));

            AuthorizationRequest request = new AuthorizationRequest.Builder(
                    serviceConfiguration, clientId, ResponseTypeValues.CODE, redirectUri)
                    .setScope(scope)
                    .build();
            try {
                // Without an app that can show the authorization page, ActivityNotFoundException
                // is thrown and the flow fails with the generic message.
                startActivityForResult(authService.getAuthorizationRequestIntent(request), REQUEST_AUTHORIZATION);
            } catch (ActivityNotFoundException noBrowser) {
                Logger.warn(TAG, "No browser for the authorization request", noBrowser);
                finishFailed();
            }
        }, NoRedirectConnectionFactory.INSTANCE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_AUTHORIZATION) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A missing result intent is treated like a cancel, with no error message.
        if (resultCode == RESULT_CANCELED || data == null) {
            // The user closed the authorization page.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);
        // The response and exception are recorded before the null check, so a failed authorization
        // is also kept in the state.
        AuthStateManager.getInstance(this).updateAfterAuthorization(response, ex);
        if (response == null) {
            Logger.warn(TAG, "Authorization failed", ex);
            finishFailed();
            return;
        }

        authService.performTokenRequest(response.createTokenExchangeRequest(), this::onTokenResponse);
    }

    private void onTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthStateManager authStateManager = AuthStateManager.getInstance(this);
        authStateManager.updateAfterTokenResponse(response, ex);
        // Success is judged from the state after the update, not from the response alone, so an
        // error recorded by updateAfterTokenResponse leads to finishFailed.
        if (authStateManager.getState().isAuthorized()) {
            setResult(RESULT_OK);
            finish();
        } else {
            Logger.warn(TAG, "Token exchange failed", ex);
            finishFailed();
        }
    }

    private void finishFailed() {
        // showErrorMessage shows a toast, so the message stays visible after finish closes this
        // screen.
        showErrorMessage(getString(R.string.all_genericerrormessage));
        setResult(RESULT_CANCELED);
        finish();
    }
}
