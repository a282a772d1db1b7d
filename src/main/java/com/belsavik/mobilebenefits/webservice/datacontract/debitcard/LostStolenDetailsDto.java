package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import c.e.a.e_2;

import java.io.Serializable;

/**
 * Serializing this object also serializes the nested DebitCardDto and AddressDto, so both must
 * stay Serializable.
 */
public class LostStolenDetailsDto implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @e_2(name = "AddressMessage")
    public String addressMessage;

    @e_2(name = "AnalyticsScreenName")
    public String analyticsScreenName;
    
    @e_2(name = "ConfirmationMessage")
    public String confirmationMessage;
    
    @e_2(name = "DebitCard")
    public DebitCardDto debitCard;
    
    @e_2(name = "FraudMessage")
    public String fraudMessage;
       
    @e_2(name = "IssuanceFee")
    public String issuanceFee;
    
    /**
     * Primitive, so it is false rather than null until set.
     */
    @e_2(name = "MonitorTransaction")
    public boolean monitorTransaction;
    
    @e_2(name = "ShippingAddress")
    public AddressDto shippingAddress;
}
