/*
 * Aggregates the startup configuration bundles into one JSON-mapped object: colors, external link,
 * login help URLs, product instance, new-user and pre-login resources, and analytics.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class StartupBundle implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "ColorsBundle")
    public ColorsBundle colorsBundle;

    /**
     * May be null or incomplete; ExternalLinkBundle.IsExternalLinkBundleValid accepts null, so it
     * can check this field directly.
     */
    @Json(name = "ExternalLinkBundle")
    public ExternalLinkBundle externalLinkBundle;

    @Json(name = "ForgotUsernamePasswordBundle")
    public ForgotUsernamePasswordBundle forgotUsernamePasswordBundle;

    @Json(name = "MobileProductInstanceBundle")
    public MobileProductInstanceBundle mobileProductInstanceBundle;

    @Json(name = "NewUserBundle")
    public NewUserBundle newUserBundle;

    @Json(name = "PreLoginResourcesBundle")
    public PreLoginResourcesBundle preLoginResourcesBundle;

    @Json(name = "StartupAnalyticsBundle")
    public StartupAnalyticsBundle startupAnalyticsBundle;
}
