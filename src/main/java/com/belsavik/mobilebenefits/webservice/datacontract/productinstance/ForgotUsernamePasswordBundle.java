/*
 * Holds the forgot-password and forgot-username portal addresses as strings and exposes each as an
 * Android Uri via ResourceHelper.parseUri.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import android.net.Uri;

import com.squareup.moshi.Json;

import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.Serializable;

public class ForgotUsernamePasswordBundle implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "ForgotPasswordPortalUrl")
    public String forgotPasswordPortalUrl;

    @Json(name = "ForgotUsernamePortalUrl")
    public String forgotUsernamePortalUrl;

    /**
     * Parses on every call; the stored string is left unchanged, so both getters reflect later
     * field edits.
     */
    public Uri getForgotPasswordPortalUrlAsUri()
    {
        return ResourceHelper.parseUri(forgotPasswordPortalUrl);
    }

    public Uri getForgotUsernamePortalUrlAsUri()
    {
        return ResourceHelper.parseUri(forgotUsernamePortalUrl);
    }
}
