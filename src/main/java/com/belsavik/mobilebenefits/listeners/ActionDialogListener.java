/*
 * Abstract listener for view and dialog-button clicks that holds one Action; setAction is public,
 * but getAction is protected, so only subclasses and this package can read it.
 */
package com.belsavik.mobilebenefits.listeners;

import android.content.DialogInterface;
import android.view.View;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;

public abstract class ActionDialogListener implements View.OnClickListener, DialogInterface.OnClickListener {

    private Action action;

    protected ActionDialogListener() {
    }

    protected Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
