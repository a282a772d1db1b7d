/*
 * Results come from JSON under their @Json names, or are made on the device by the two factories
 * for a generic failure or a plain success. Callers route on getIsSuccessful and getStatus. They
 * check hasLinkUri before reading link. isSuccessful and message can be set only through the
 * two-argument constructor, while status and finalizeUri also have setters that can change them
 * later.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.net.Uri;

import com.squareup.moshi.Json;

import com.belsavik.mobilebenefits.webservice.datacontract.authinfo.AuthInfoBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.Serializable;
import java.util.List;

/**
 * The server's answer to a POST or login, and the shape of every fault: success flag, status,
 * message, plus optional next link, validation reasons, upload and login data.
 */
public class ConsumerLoginResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Status given to results made on the device when no usable answer came from the server.
     */
    private static final String STATUS_GENERIC_ERROR = "ServiceRequestFailedWithoutConsumerLoginResult";
    private static final String STATUS_SUCCESS = "Success";

    public ConsumerLoginResult()
    {
    }

    /**
     * This constructor leaves status null. The factories set it right after construction.
     */
    public ConsumerLoginResult(boolean isSuccessful, String message)
    {
        this.isSuccessful = isSuccessful;
        this.message = message;
    }

    /**
     * Moshi leaves this false when the JSON has no IsSuccessful name, so a body without it reads
     * as a failure.
     */
    @Json(name = "IsSuccessful")
    private boolean isSuccessful;

    @Json(name = "Status")
    private String status;

    @Json(name = "Message")
    private String message;

    @Json(name = "Link")
    public Link link;

    @Json(name = "Reasons")
    public List<Reason> reasons;

    @Json(name = "LinkedResourceId")
    public String linkedResourceId;

    @Json(name = "LinkedResourceUriAsText")
    public String linkedResourceUriAsText;

    @Json(name = "FinalizeUri")
    private String finalizeUri;

    @Json(name = "IdpToken")
    public String idpToken;

    @Json(name = "IdpAccessToken")
    public String idpAccessToken;

    @Json(name = "IdpFingerprintToken")
    public String idpFingerprintToken;

    @Json(name = "AuthInfoBundle")
    public AuthInfoBundle authInfoBundle;

    @Json(name = "ConsumerFullName")
    public String consumerFullName;

    @Json(name = "LastLoginDisplayMessage")
    public String lastLoginDisplayMessage;

    /**
     * The result is unsuccessful and has a null message, so a caller that shows getMessage gets
     * null. Routing on status sees the generic-error value.
     */
    public static ConsumerLoginResult getConsumerLoginResultGenericError()
    {
        ConsumerLoginResult result = new ConsumerLoginResult(false, null);
        result.setStatus(STATUS_GENERIC_ERROR);
        return result;
    }

    /**
     * The result is successful with status "Success" and no message, link or reasons.
     */
    public static ConsumerLoginResult getConsumerLoginResultSuccess()
    {
        ConsumerLoginResult result = new ConsumerLoginResult(true, null);
        result.setStatus(STATUS_SUCCESS);
        return result;
    }

    public boolean getIsSuccessful()
    {
        return isSuccessful;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getMessage()
    {
        return message;
    }

    public String getFinalizeUri()
    {
        return finalizeUri;
    }

    public void setFinalizeUri(String finalizeUri)
    {
        this.finalizeUri = finalizeUri;
    }

    public Uri getLinkedResourceUri()
    {
        // The text is parsed again on each call, so a change to linkedResourceUriAsText shows in
        // the next result.
        return ResourceHelper.parseUri(linkedResourceUriAsText);
    }

    public boolean hasLinkUri()
    {
        // This is true only when both the link and its uri are set. A link whose uri is null
        // counts as no link.
        return link != null && link.uri != null;
    }
}
