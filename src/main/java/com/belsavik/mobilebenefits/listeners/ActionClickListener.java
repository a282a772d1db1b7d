/*
 * Abstract base for listeners that handle both view clicks and dialog-button clicks; callers store
 * an Action with setAction before a click, and subclasses read it back.
 */
package com.belsavik.mobilebenefits.listeners;

import android.content.DialogInterface;
import android.view.View;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;

public abstract class ActionClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    private Action action;

    protected ActionClickListener() {
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
