package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import c.e.a.e_2;

import java.io.Serializable;
import java.util.List;

public class DebitCardCollectionDto implements Serializable {
    @e_2(name = "AnalyticsScreenName")
    public String analyticsScreenName;
    
    /**
     * Elements must remain Serializable for this DTO to serialize; the list stays null until set.
     */
    @e_2(name = "DebitCards")
    public List<DebitCardDto> debitCards;

    private static final long serialVersionUID = 1L;
}
