/*
 * Holds an agreement screen as read from JSON by Moshi, with each PascalCase key mapped to a
 * public field; it implements Serializable so it can be passed as a Java serialized object.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.agreement;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class AgreementDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The image arrives as a Base64 text string and is stored undecoded, so callers must decode it
     * before showing it.
     */
    @Json(name="AgreementAsImageAsBase64String")
    public String agreementAsImageAsBase64String;

    @Json(name="AnalyticsScreenName")
    public String analyticsScreenName;

    @Json(name="Header")
    public String header;

    @Json(name="SubmitUri")
    public String submitUri;

    @Json(name="Text")
    public String text;
}
