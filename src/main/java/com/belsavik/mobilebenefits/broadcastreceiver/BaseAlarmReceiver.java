package com.belsavik.mobilebenefits.broadcastreceiver;

import android.content.BroadcastReceiver;

/**
 * Base class for the alarm broadcast receivers.
 */
public abstract class BaseAlarmReceiver extends BroadcastReceiver {
}
