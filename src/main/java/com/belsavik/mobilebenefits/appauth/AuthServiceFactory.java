/*
 * Builds an AppAuth AuthorizationService whose configuration opens its connections through
 * NoRedirectConnectionFactory, so HTTP redirects are not followed automatically.
 */
package com.belsavik.mobilebenefits.appauth;

import android.content.Context;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationService;

public class AuthServiceFactory {
    public static AuthorizationService createAuthService(Context context) {
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setConnectionBuilder(NoRedirectConnectionFactory.INSTANCE);
        AppAuthConfiguration configuration = builder.build();
        return new AuthorizationService(context, configuration);
    }
}
