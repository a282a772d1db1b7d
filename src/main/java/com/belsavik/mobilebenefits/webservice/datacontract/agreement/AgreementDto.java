package com.belsavik.mobilebenefits.webservice.datacontract.agreement;

import c.e.a.e_2;

import java.io.Serializable;

/**
 * Kept Serializable with a fixed serialVersionUID, so stored instances still read back after
 * compatible field changes.
 */
public class AgreementDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    @e_2(name="AgreementAsImageAsBase64String")
    public String agreementAsImageAsBase64String;

    @e_2(name="AnalyticsScreenName")
    public String analyticsScreenName;

    @e_2(name="Header")
    public String header;

    @e_2(name="SubmitUri")
    public String submitUri;

    @e_2(name="Text")
    public String text;
}
