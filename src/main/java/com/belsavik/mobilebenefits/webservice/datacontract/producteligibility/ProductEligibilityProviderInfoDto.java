/*
 * Carries request quota counters for the eligibility provider; as primitive ints they read 0
 * rather than null when never assigned.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.producteligibility;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class ProductEligibilityProviderInfoDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "NumberOfRemainingRequests")
    public int numberOfRemainingRequests;

    @Json(name = "MaxRequestsPerMonth")
    public int maxRequestsPerMonth;
}
