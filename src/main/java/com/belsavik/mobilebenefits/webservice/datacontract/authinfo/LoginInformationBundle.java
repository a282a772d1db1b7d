package com.belsavik.mobilebenefits.webservice.datacontract.authinfo;

import c.e.a.e_2;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

/**
 * Wraps a single Screen. Unlike the agreement and chart types, it is not Serializable.
 */
public class LoginInformationBundle
{
    @e_2(name="Screen")
    public Screen screen;
}
