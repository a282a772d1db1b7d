package com.belsavik.mobilebenefits.webservice.datacontract.agreement;

import c.e.a.e_2;

import java.io.Serializable;

/**
 * Same shape as AgreementDto, except the image field is named for the disclaimer rather than an
 * agreement.
 */
public class RepaymentDisclaimerDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    @e_2(name="AnalyticsScreenName")
    public String analyticsScreenName;

    @e_2(name="DisclaimerAsImageAsBase64String")
    public String disclaimerAsImageAsBase64String;

    @e_2(name="Header")
    public String header;

    @e_2(name="SubmitUri")
    public String submitUri;

    @e_2(name="Text")
    public String text;
}
