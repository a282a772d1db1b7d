/*
 * Plain data holder for a postal address that Moshi maps from JSON keys named like "AddressLine1",
 * with up to four street lines plus city, state, zip, country and full name. It is Serializable
 * and is used as the shipping address in the lost or stolen details.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class AddressDto implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Every field is a nullable String, and a key missing from the JSON leaves its field null.
     */
    @Json(name = "AddressLine1")
    public String addressLine1;
    
    @Json(name = "AddressLine2")
    public String addressLine2;
    
    @Json(name = "AddressLine3")
    public String addressLine3;
    
    @Json(name = "AddressLine4")
    public String addressLine4;
    
    @Json(name = "City")
    public String city;

    @Json(name = "CountryCode")
    public String countryCode;

    @Json(name = "FullName")
    public String fullName;

    @Json(name = "StateCode")
    public String stateCode;

    @Json(name = "ZipCode")
    public String zipCode;
}
