package com.belsavik.mobilebenefits.webservice.datacontract.authinfo;

import c.e.a.e_2;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

/**
 * Wraps the Screen for this challenge step. Same shape as the other authinfo bundles.
 */
public class RsaSecurityChallengeBundle
{
    @e_2(name="Screen")
    public Screen screen;
}
