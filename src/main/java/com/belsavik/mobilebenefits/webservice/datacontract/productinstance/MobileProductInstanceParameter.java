/*
 * One name/value string pair inside a product instance bundle's parameter list; package-private,
 * so visible only within this package.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.Json;

import java.io.Serializable;

class MobileProductInstanceParameter implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Name")
    public String name;

    @Json(name = "Value")
    public String value;
}
