package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import kotlin.Metadata;

@Metadata(
        bv = {1, 0, 3},
        k = 1,
        mv = {1, 1, 16},
        d1 = {"\u0000\u0014\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0002\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002¢\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000R\u000e\u0010\u0005\u001a\u00020\u0004X\u0086T¢\u0006\u0002\n\u0000¨\u0006\u0006"},
        d2 = {"Lcom/belsavik/mobilebenefits/webservice/datacontract/productinstance/AnalyticsActionKey;", "", "()V", "RateTheAppMaybeLater", "", "RateTheAppRateNow", "app_release"}
)
public final class AnalyticsActionKey {
    public static final String RateTheAppMaybeLater = "RateTheAppMaybeLater";
    public static final String RateTheAppRateNow = "RateTheAppRateNow";
    public static final AnalyticsActionKey INSTANCE = new AnalyticsActionKey();

    private AnalyticsActionKey() {
    }
}
