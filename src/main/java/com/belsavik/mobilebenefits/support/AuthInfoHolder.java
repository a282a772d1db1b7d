/*
 * Holds the current AuthInfoBundle and reports which of its three challenge bundles is active, in
 * a fixed order: security questions, then login information, then RSA challenge. Clearing a bundle
 * once it has been handled makes the next one in that order current.
 */
package com.belsavik.mobilebenefits.support;

import com.belsavik.mobilebenefits.webservice.datacontract.authinfo.AuthInfoBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class AuthInfoHolder {
    private static AuthInfoHolder instance;
    private AuthInfoBundle authInfo;

    private AuthInfoHolder() {
    }
    public static AuthInfoHolder getInstance() {
        if ( instance == null ) {
            instance = new AuthInfoHolder();
        }
        return instance;
    }
    /**
     * Codes 128, 129 and 130 follow the same order that getScreen checks; 0 means no bundle is set
     * or none of the three is present.
     */
    public int getAuthInfoType() {
        if (authInfo != null) {
            if (authInfo.securityQuestionsBundle != null) {
                return 128;
            } else if (authInfo.loginInformationBundle != null) {
                return 129;
            } else if (authInfo.rsaSecurityChallengeBundle != null) {
                return 130;
            }
        }
        return 0;
    }

    public void setAuthInfo(AuthInfoBundle authInfo) {
        // The bundle is kept by reference, so the clear methods also change the caller's object.
        this.authInfo = authInfo;
    }
    public Screen getScreen() {
        if (authInfo != null) {
            if (authInfo.securityQuestionsBundle != null) {
                return authInfo.securityQuestionsBundle.screen;
            } else if (authInfo.loginInformationBundle != null) {
                return authInfo.loginInformationBundle.screen;
            } else if (authInfo.rsaSecurityChallengeBundle != null) {
                return authInfo.rsaSecurityChallengeBundle.screen;
            }
        }
        // Null when nothing is set or when all three bundles have been cleared.
        return null;
    }

    public void clearLoginInformation() {
        if (authInfo != null) {
            // Example: with login and RSA bundles both present, clearing login moves
            // getAuthInfoType from 129 to 130.
            authInfo.loginInformationBundle = null;
        }
    }

    public void clearRsaChallenge() {
        if (authInfo != null) {
            authInfo.rsaSecurityChallengeBundle = null;
        }
    }

    public void clearSecurityQuestions() {
        if (authInfo != null) {
            authInfo.securityQuestionsBundle = null;
        }
    }
}
