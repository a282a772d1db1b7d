/*
 * Reports which login scheme the app is configured for by reading the credential type string from
 * AppConfig on each call and matching it to LoginType.
 */
package com.belsavik.mobilebenefits.support;

import com.belsavik.mobilebenefits.credential.LoginType;

public class AuthTypeHelper {
    private static AuthTypeHelper instance;

    private static LoginType getAuthType() {
        String credentialTypeString = AppConfig.getInstance().getString(AppConfig.credentialType);
        try {
            // valueOf needs the exact constant name. An unknown or null string throws here and the
            // method returns null, so every check below then returns false.
            return LoginType.valueOf(credentialTypeString);
        } catch (Exception e) {
            return null;
        }
    }

    public static AuthTypeHelper getInstance() {
        if (instance == null) {
            instance = new AuthTypeHelper();
        }
        return instance;
    }

    public boolean isRsaIdp(){
        return getAuthType() == LoginType.RsaIdpNative;
    }

    public boolean isTicketPin(){
        return getAuthType() == LoginType.TicketPin;
    }

    public boolean isUsernamePassword(){
        // RsaIdpNative also counts as username and password, so isRsaIdp and isUsernamePassword
        // can both be true.
        return getAuthType() == LoginType.UsernamePassword ||
                getAuthType() == LoginType.RsaIdpNative;
    }
}
