/*
 * Holds the new-user portal URL as a raw string, mapped from the NewUserPortalUrl JSON key.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class NewUserBundle implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "NewUserPortalUrl")
    public String newUserPortalUrl;
}
