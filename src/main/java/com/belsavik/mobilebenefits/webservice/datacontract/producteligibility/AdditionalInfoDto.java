/*
 * Holds an optional redirect link and its label, read from the AdditionalInfo object of an
 * eligibility response.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.producteligibility;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class AdditionalInfoDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "RedirectUrl")
    public String redirectUrl;

    @Json(name = "Label")
    public String label;
}
