/*
 * Wraps the single Screen for the RSA security challenge, read from the Screen key.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.authinfo;

import com.squareup.moshi.Json;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class RsaSecurityChallengeBundle
{
    @Json(name="Screen")
    public Screen screen;
}
