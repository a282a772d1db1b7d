/*
 * Mutable result of one request, filled by RestRequestTask with data, any exception, the login
 * result and the response Content-Type. Success is judged only by loginResult, so a holder with an
 * error but no loginResult is not unsuccessful.
 */
package com.belsavik.mobilebenefits.network;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

/**
 * Results are encapsulated into this class by RestRequestTask
 *
 * @param <T> the data container type
 */
public class ResultHolder<T> {
    public T data;
    public Exception error;
    public ConsumerLoginResult loginResult;
    public String contentType;

    public boolean isUnsuccessful() {
        return loginResult != null && !loginResult.getIsSuccessful();
    }

    public ResultHolder<T> setGenericError() {
        loginResult = ConsumerLoginResult.getConsumerLoginResultGenericError();
        return this;
    }

    public void setSuccess() {
        loginResult = ConsumerLoginResult.getConsumerLoginResultSuccess();
    }
}
