/*
 * Holds two shared AuthorizationException constants for ID token failures, each a general error
 * with its own code and description and no error URI or cause.
 */
package com.belsavik.mobilebenefits.appauth;

import net.openid.appauth.AuthorizationException;

class IdTokenErrors {
    public static final AuthorizationException PARSE_ERROR = createError(8, "Unable to parse ID Token");
    public static final AuthorizationException INVALID_TOKEN_ERROR = createError(9, "Invalid ID Token");

    private static AuthorizationException createError(int code, String description) {
        return new AuthorizationException(AuthorizationException.TYPE_GENERAL_ERROR, code, null, description, null, null);
    }
}
