/*
 * Holds the login result for the process in a lazily created singleton and exposes its full name
 * and last-login message, both null until a result is set; clearInstance drops the singleton so
 * the next getInstance starts empty.
 */
package com.belsavik.mobilebenefits.support;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

public class LoginSession {
    private static LoginSession instance;

    private ConsumerLoginResult loginResult;

    private LoginSession() {  }

    public static LoginSession getInstance() {
        if (instance == null) {
            instance = new LoginSession();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    public String getConsumerFullName() {
        return loginResult == null ? null : loginResult.consumerFullName;
    }

    public String getLastLoginDisplayMessage() {
        return loginResult == null ? null : loginResult.lastLoginDisplayMessage;
    }

    /**
     * Only the first non-null result sticks; later calls are ignored until clearInstance.
     */
    public void setLoginResult(ConsumerLoginResult loginResult) {
        if (this.loginResult == null) {
            this.loginResult = loginResult;
        }
    }
}
