package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import c.e.a.e_2;

import java.io.Serializable;

/**
 * Dates and the card number are kept as plain Strings, so no parsing or format check happens here.
 */
public class DebitCardDto implements Serializable {
    private static final long serialVersionUID = 1L;
 
    @e_2(name = "AnalyticsScreenName")
    public String analyticsScreenName;
    
    /**
     * Primitive boolean: it can never be null and is false until set.
     */
    @e_2(name = "CanReportLostStolen")
    public boolean canReportLostStolen;
    
    @e_2(name = "CardId")
    public String cardId;

    @e_2(name = "CardNumber")
    public String cardNumber;
    
    @e_2(name = "CardStatus")
    public String cardStatus;
    
    @e_2(name = "CardholderName")
    public String cardholderName;
    
    @e_2(name = "CreditTrans")
    public String creditTrans;
   
    @e_2(name = "EffectiveDate")
    public String effectiveDate;
    
    @e_2(name = "ExpirationDate")
    public String expirationDate;
    
    @e_2(name = "FeeSource")
    public String feeSource;
    
    @e_2(name = "MailDate")
    public String mailDate;
    
    @e_2(name = "PlanAccount")
    public String planAccount;
    
    @e_2(name = "ProviderAlias")
    public String providerAlias;
}
