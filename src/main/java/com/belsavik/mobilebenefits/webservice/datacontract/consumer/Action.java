/*
 * Describes a clickable action read from JSON: its name, behaviour, target URI, an optional
 * confirmation prompt and a failure message. The UI can attach click listeners to it at run time,
 * and getUri turns the stored string into an Android Uri each time it is called.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.squareup.moshi.Json;

import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.Serializable;

/**
 * Represents a clickable action in the consumer application.
 */
public class Action implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Behavior")
    public String behavior;

    @Json(name = "ConfirmationButtonName")
    public String confirmationButtonName;

    @Json(name = "ConfirmationHeader")
    public String confirmationHeader;

    @Json(name = "ConfirmationMessage")
    public String confirmationMessage;

    @Json(name = "MonitorTransaction")
    public boolean monitorTransaction;

    @Json(name = "Name")
    public String name;

    @Json(name = "SubmitFailureMessage")
    public String submitFailureMessage;

    @Json(name = "Uri")
    public String uri;

    /**
     * Being transient, these listeners are skipped by Java serialization and by Moshi, so they are
     * null after deserialization and must be attached again.
     */
    public transient View.OnClickListener onClickListener;
    public transient DialogInterface.OnClickListener onDialogInterfaceClickListener;

    /**
     * Parsing is delegated to ResourceHelper on every call without caching, so the result always
     * follows the current uri string.
     */
    public Uri getUri()
    {
        return ResourceHelper.parseUri(this.uri);
    }
}
