/*
 * Maps one product eligibility result from JSON keys to fields, nesting extra link info and
 * provider quota data in their own objects.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.producteligibility;

import com.squareup.moshi.Json;

import com.belsavik.mobilebenefits.webservice.datacontract.fault.Faultable;

import java.io.Serializable;

@Faultable
public class ProductEligibilityInfoDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Gtin")
    public String gtin;

    /**
     * Boxed Boolean, so this and isQuestionable can be null and must be null-checked before
     * unboxing.
     */
    @Json(name = "Eligible")
    public Boolean isEligible;

    @Json(name = "Questionable")
    public Boolean isQuestionable;

    @Json(name = "StatusMessage")
    public String statusMessage;

    @Json(name = "CopyrightTitle")
    public String copyrightTitle;

    @Json(name = "CopyrightUrl")
    public String copyrightUrl;

    @Json(name = "AnalyticsScreenName")
    public String analyticsScreenName;

    @Json(name = "AdditionalInfo")
    public AdditionalInfoDto additionalInfo;

    @Json(name = "ProviderInfo")
    public ProductEligibilityProviderInfoDto providerInfo;
}
