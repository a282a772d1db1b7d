/*
 * Wraps the single Screen for login information, read from the JSON key Screen.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.authinfo;

import com.squareup.moshi.Json;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class LoginInformationBundle
{
    @Json(name="Screen")
    public Screen screen;
}
