/*
 * Moshi-mapped details for reporting a debit card lost or stolen: the card itself, the shipping
 * address for the replacement, the issuance fee and the messages to show the user. It nests
 * DebitCardDto and AddressDto, and the whole object graph is Serializable.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class LostStolenDetailsDto implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @Json(name = "AddressMessage")
    public String addressMessage;

    @Json(name = "AnalyticsScreenName")
    public String analyticsScreenName;
    
    @Json(name = "ConfirmationMessage")
    public String confirmationMessage;
    
    @Json(name = "DebitCard")
    public DebitCardDto debitCard;
    
    @Json(name = "FraudMessage")
    public String fraudMessage;
       
    @Json(name = "IssuanceFee")
    public String issuanceFee;
    
    /**
     * Primitive boolean, so a missing key leaves it false.
     */
    @Json(name = "MonitorTransaction")
    public boolean monitorTransaction;
    
    @Json(name = "ShippingAddress")
    public AddressDto shippingAddress;
}
