/*
 * Handles the internal timeout alarm by logging it, showing the logout message as a toast, and
 * then calling NavigationActivity.logout with the receiver's context.
 */
package com.belsavik.mobilebenefits.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.dbi.R;

/**
 * Receives the internal timeout alarm and logs the user out.
 */
public class InternalAlarmBroadcastReceiver extends BaseAlarmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("Timeout", "Internal ALARM!");

        // The toast is shown before logout begins and uses the long system duration.
        Toast.makeText(context, R.string.all_logoutmessage, Toast.LENGTH_LONG).show();

        // Perform a logout
        NavigationActivity.logout(context);
    }
}
