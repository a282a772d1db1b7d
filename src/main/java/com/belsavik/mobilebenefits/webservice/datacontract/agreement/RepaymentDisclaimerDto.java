/*
 * Holds a repayment disclaimer screen as read from JSON by Moshi, with each PascalCase key mapped
 * to a public field; it can also be Java-serialized.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.agreement;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class RepaymentDisclaimerDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name="AnalyticsScreenName")
    public String analyticsScreenName;

    /**
     * The disclaimer image is kept as a Base64 string, and nothing in this class decodes it.
     */
    @Json(name="DisclaimerAsImageAsBase64String")
    public String disclaimerAsImageAsBase64String;

    @Json(name="Header")
    public String header;

    @Json(name="SubmitUri")
    public String submitUri;

    @Json(name="Text")
    public String text;
}
