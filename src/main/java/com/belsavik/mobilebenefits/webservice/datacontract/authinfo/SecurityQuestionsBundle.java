package com.belsavik.mobilebenefits.webservice.datacontract.authinfo;

import c.e.a.e_2;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

/**
 * Wraps the Screen for security questions. Same shape as the other authinfo bundles.
 */
public class SecurityQuestionsBundle
{
    @e_2(name="Screen")
    public Screen screen;

}
