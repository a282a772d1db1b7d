/*
 * Moshi-mapped wrapper that holds a screen's analytics name and its list of debit cards. It is
 * Serializable, so the whole card list can travel inside an Android bundle.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.debitcard;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class DebitCardCollectionDto implements Serializable {
    @Json(name = "AnalyticsScreenName")
    public String analyticsScreenName;
    
    @Json(name = "DebitCards")
    public List<DebitCardDto> debitCards;

    private static final long serialVersionUID = 1L;
}
