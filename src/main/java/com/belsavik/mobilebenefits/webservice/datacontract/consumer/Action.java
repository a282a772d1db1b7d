package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import c.e.a.e_2;

import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.Serializable;

/**
 * Represents a clickable action in the consumer application.
 */
public class Action implements Serializable
{
    private static final long serialVersionUID = 1L;

    @e_2(name = "Behavior")
    public String behavior;

    @e_2(name = "ConfirmationButtonName")
    public String confirmationButtonName;

    @e_2(name = "ConfirmationHeader")
    public String confirmationHeader;

    @e_2(name = "ConfirmationMessage")
    public String confirmationMessage;

    @e_2(name = "MonitorTransaction")
    public boolean monitorTransaction;

    @e_2(name = "Name")
    public String name;

    @e_2(name = "SubmitFailureMessage")
    public String submitFailureMessage;

    @e_2(name = "Uri")
    public String uri;

    /**
     * Transient listeners are attached at runtime and are not serialized, so both are null after
     * deserialization.
     */
    public transient View.OnClickListener onClickListener;
    public transient DialogInterface.OnClickListener onDialogInterfaceClickListener;

    /**
     * Parses the uri field through ResourceHelper again on every call.
     */
    public Uri getUri()
    {
        return ResourceHelper.parseUri(this.uri);
    }
}
