/*
 * Schedules and cancels one-shot wake-up alarms for two broadcast receivers, each with its own
 * delay read once from AppConfig in minutes. Callers go through onAlarmRequest. There the type
 * selects a receiver class, a fixed request code and a delay, and these build a PendingIntent that
 * AlarmManager either sets or cancels. Set and Cancel for the same type build equal
 * PendingIntents, so a cancel finds the alarm set earlier. A delay of zero or less turns
 * scheduling off for that type.
 */
package com.belsavik.mobilebenefits.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.belsavik.mobilebenefits.broadcastreceiver.ExternalAlarmBroadcastReceiver;
import com.belsavik.mobilebenefits.broadcastreceiver.InternalAlarmBroadcastReceiver;

/**
 * Manages setting/canceling alarms.
 */
@SuppressWarnings("deprecation")
public class AlarmScheduler {

    /**
     * Defines which type of alarm receiver to handle.
     */
    public enum AlarmReceiverType {
        /**
         * Unknown has no receiver, request code or delay; every per-type lookup throws
         * IllegalArgumentException for it.
         */
        Unknown,
        Internal,
        External
    }

    /**
     * Defines how to handle an alarm.
     */
    public enum AlarmAction { Set, Cancel }

    private AlarmManager alarmManager;
    /**
     * Both delays are captured once when the singleton is built, so later AppConfig changes are
     * not seen.
     */
    private int externalIntervalSetting;
    private int internalIntervalSetting;

    private Class<?> internalReceiverClass;
    private Class<?> externalReceiverClass;

    /**
     * Shared instance, created lazily on first use without any locking.
     */
    private static AlarmScheduler instance;

    private AlarmScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        internalIntervalSetting = AppConfig.getInstance().getInt(AppConfig.internalTimeoutDurationInMinutes);
        externalIntervalSetting = AppConfig.getInstance().getInt(AppConfig.externalTimeoutDurationInMinutes);

        internalReceiverClass = InternalAlarmBroadcastReceiver.class;
        externalReceiverClass = ExternalAlarmBroadcastReceiver.class;
    }

    private long minutesToMillis(int minutes) {
        // The product is computed in int before it widens to long: 15 minutes gives 900,000 ms,
        // and any input above 35,791 minutes overflows int.
        return 60 * 1000 * minutes;
    }

    private AlarmManager getAlarmManager() {
        return alarmManager;
    }

    public static AlarmScheduler getInstance(Context context) {
        if (instance == null) {
            // The context from the first call fixes the AlarmManager. Each request still builds
            // its intents with its own context.
            instance = new AlarmScheduler(context);
        }

        return instance;
    }

    private Class<?> getReceiverClass(AlarmReceiverType alarmReceiverType) {
        switch (alarmReceiverType) {
            case Internal:
                return internalReceiverClass;
            case External:
                return externalReceiverClass;
            default:
                throw new IllegalArgumentException();
        }
    }

    private void cancelAlarm(PendingIntent pi) {
        getAlarmManager().cancel(pi);
    }

    private void scheduleAlarm(PendingIntent pi, long delayMillis) {
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // Setting an alarm with an equal PendingIntent replaces the earlier alarm rather than
        // adding a second one.
        getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pi);
    }

    // Cancels any alarms scheduled for the receiver.
    private void cancelAlarmFor(AlarmReceiverType type, Context context) {
        // Rebuilds the same PendingIntent from the request code and receiver intent; AlarmManager
        // matches alarms by PendingIntent equality, so this cancels the one that scheduleFor set.
        PendingIntent pi = createPendingIntent(type, context);
        cancelAlarm(pi);
    }

    private int getRequestCode(AlarmReceiverType alarmReceiverType) {
        switch (alarmReceiverType) {
            case Internal:
                // Distinct codes keep the two receivers' PendingIntents apart, so cancelling one
                // type leaves the other type's alarm in place.
                return 0;
            case External:
                return 1;
            default:
                throw new IllegalArgumentException();
        }
    }

    private Intent createIntent(AlarmReceiverType alarmReceiverType, Context context) {
        Class<?> receiverClass = getReceiverClass(alarmReceiverType);
        return new Intent(context, receiverClass);
    }

    private PendingIntent createPendingIntent(AlarmReceiverType alarmReceiverType, Context context) {
        int requestCode = getRequestCode(alarmReceiverType);
        Intent intent = createIntent(alarmReceiverType, context);
        // Flags 0 return the existing matching PendingIntent if there is one, otherwise a new one.
        return PendingIntent.getBroadcast(context, requestCode, intent, 0);
    }

    // If an interval is set for the type.
    private boolean isIntervalSet(AlarmReceiverType type) {
        // Zero or negative minutes count as unset, so no alarm is scheduled for that type.
        return 0 < getIntervalMinutes(type);
    }

    private long getIntervalMillis(AlarmReceiverType type) {
        return minutesToMillis(getIntervalMinutes(type));
    }

    // Schedules an alarm for the specified interval.
    private void scheduleFor(AlarmReceiverType type, Context context) {
        PendingIntent pi = createPendingIntent(type, context);
        // Example: with an internal setting of 15, the alarm fires at elapsedRealtime plus 900,000
        // ms.
        scheduleAlarm(pi, getIntervalMillis(type));
    }

    private int getIntervalMinutes(AlarmReceiverType alarmReceiverType) {
        switch (alarmReceiverType) {
            case Internal:
                return internalIntervalSetting;
            case External:
                return externalIntervalSetting;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Sets alarms of various types based on the requested action.
     * @param action Indicates how alarms should be handled.
     */
    public void onAlarmRequest(AlarmAction action, AlarmReceiverType type, Context context) {
        // A Set request for a type with no interval leaves any earlier alarm in place; only Cancel
        // removes it.
        if (AlarmAction.Set == action) {
            if (isIntervalSet(type)) {
                scheduleFor(type, context);
            }
        }
        else if (AlarmAction.Cancel == action) {
            cancelAlarmFor(type, context);
        }
    }
}
