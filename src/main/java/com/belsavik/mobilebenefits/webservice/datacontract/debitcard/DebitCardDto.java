/*
 * Moshi-mapped, Serializable record of one debit card: its id, number, status, cardholder, plan
 * account, provider, fee source and several dates. All dates arrive as unparsed strings, so any
 * formatting or comparison has to happen where they are used.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class DebitCardDto implements Serializable {
    private static final long serialVersionUID = 1L;
 
    @Json(name = "AnalyticsScreenName")
    public String analyticsScreenName;
    
    /**
     * Because this is a primitive, a missing key leaves it false, which hides the lost or stolen
     * option for that card.
     */
    @Json(name = "CanReportLostStolen")
    public boolean canReportLostStolen;
    
    @Json(name = "CardId")
    public String cardId;

    @Json(name = "CardNumber")
    public String cardNumber;
    
    @Json(name = "CardStatus")
    public String cardStatus;
    
    @Json(name = "CardholderName")
    public String cardholderName;
    
    @Json(name = "CreditTrans")
    public String creditTrans;
   
    /**
     * These dates are kept as the server's raw text, and nothing here parses or checks them.
     */
    @Json(name = "EffectiveDate")
    public String effectiveDate;
    
    @Json(name = "ExpirationDate")
    public String expirationDate;
    
    @Json(name = "FeeSource")
    public String feeSource;
    
    @Json(name = "MailDate")
    public String mailDate;
    
    @Json(name = "PlanAccount")
    public String planAccount;
    
    @Json(name = "ProviderAlias")
    public String providerAlias;
}
