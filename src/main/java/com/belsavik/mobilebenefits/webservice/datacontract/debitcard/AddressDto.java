package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import c.e.a.e_2;

import java.io.Serializable;

/**
 * Serializable, so keep serialVersionUID unchanged or previously serialized instances fail to
 * deserialize; every field is a String and stays null until set.
 */
public class AddressDto implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @e_2(name = "AddressLine1")
    public String addressLine1;
    
    @e_2(name = "AddressLine2")
    public String addressLine2;
    
    @e_2(name = "AddressLine3")
    public String addressLine3;
    
    @e_2(name = "AddressLine4")
    public String addressLine4;
    
    @e_2(name = "City")
    public String city;

    @e_2(name = "CountryCode")
    public String countryCode;

    @e_2(name = "FullName")
    public String fullName;

    @e_2(name = "StateCode")
    public String stateCode;

    @e_2(name = "ZipCode")
    public String zipCode;
}
