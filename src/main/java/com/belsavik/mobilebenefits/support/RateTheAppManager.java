package com.belsavik.mobilebenefits.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.preferences.BooleanPreference;
import com.belsavik.mobilebenefits.preferences.CalendarPreference;
import com.belsavik.mobilebenefits.preferences.CalendarUtilsKt;
import com.belsavik.mobilebenefits.preferences.IntPreference;
import com.belsavik.mobilebenefits.preferences.PreferenceDelegatesKt;
import com.belsavik.mobilebenefits.preferences.StringPreference;

import java.util.Calendar;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Decides when to ask the user to rate the app. Its counters and dates live in a private
 * preferences file named "RateTheAppManager".
 */
public final class RateTheAppManager
{
    private static RateTheAppManager instance;

    private boolean claimSuccessfullySubmitted;
    private SharedPreferences prefs;

    // Setting
    private final BooleanPreference enabledPref;
    private final StringPreference ratedVersionPref;
    private final StringPreference currentVersionPref;
    private final IntPreference countByYearPref;
    private final IntPreference successfulCounterPref;
    private final CalendarPreference lastShowDatePref;


    /**
     * Constructor
     *
     * @param context The context.
     */
    public RateTheAppManager(final Context context)
    {
        prefs = context.getSharedPreferences("RateTheAppManager", Context.MODE_PRIVATE);
        enabledPref = PreferenceDelegatesKt.booleanPreference(prefs, "IsEnabled");
        ratedVersionPref = PreferenceDelegatesKt.stringPreference(prefs, "RateTheAppRatedVersionKey");
        currentVersionPref = PreferenceDelegatesKt.stringPreference(prefs, "RateTheAppCurrentVersionKey");
        countByYearPref = PreferenceDelegatesKt.intPreference(prefs, "RateTheAppCountByYearKey");
        successfulCounterPref = PreferenceDelegatesKt.intPreference(prefs, "RateTheAppCounterSuccessfulKey");
        lastShowDatePref = PreferenceDelegatesKt.calendarPreference(prefs, "RateTheAppLastShowDateKey");
    }

    /**
     * Creates the per app singleton instance
     *
     * @param context The context.
     */
    public static RateTheAppManager getInstance(final Context context)
    {
        // The first caller's context opens the preferences; contexts passed on later calls are
        // ignored.
        if (peekInstance() == null)
        {
            setInstance(new RateTheAppManager(context));
        }

        return peekInstance();
    }

    /**
     * Sets the per app singleton instance
     *
     * @param instance Instance of the singleton
     */
    private static void setInstance(final RateTheAppManager instance)
    {
        RateTheAppManager.instance = instance;
    }

    /**
     * Gets the per app singleton instance
     *
     * @return Instance of the singleton, which may be null.
     */
    private static RateTheAppManager peekInstance()
    {
        return instance;
    }

    public void checkYearAndVersion()
    {
        Calendar calendar = Calendar.getInstance();

        // Reads the raw key to learn whether a date was ever stored. On first run this seeds the
        // date, so the 30-day wait starts then. The key must match the one given to
        // lastShowDatePref.
        if (prefs.getString("RateTheAppLastShowDateKey", null) == null)
        {
            setLastShowDate(calendar);
        }

        // Reset counter at the beginning of a new year.
        if (CalendarUtilsKt.getYear(calendar) != CalendarUtilsKt.getYear(getLastShowDate()))
        {
            setCountByYear(0);
        }

        // Reset counter and timer if the current version is different from the last one.
        if (!getCurrentVersion().equals(MobileBenefits.getAppVersion()))
        {
            // A version change restarts the 30-day wait and the submission count. It leaves the
            // yearly count and the rated version as they are.
            setCurrentVersion(MobileBenefits.getAppVersion());
            setLastShowDate(calendar);
            setSuccessfulCounter(0);
        }
    }

    /**
     * Runs at most once per successful transaction. The flag is cleared before any other check, so
     * an early return still uses it up.
     */
    public void showRateTheAppDialogIfNecessary(Context context)
    {
        if (!claimSuccessfullySubmitted)
        {
            return;
        }
        claimSuccessfullySubmitted = false;

        // Do not show rate popup dialog if Rate the App setting is disabled.
        if (!isEnabled())
        {
            return;
        }

        // If there is no rate-the-app Uri, don't show a popup dialog.
        if (ServiceUris.getInstance().getRateTheAppUri() == null)
        {
            return;
        }

        // Already rated this version.
        if (getRatedVersion().equals(MobileBenefits.getAppVersion()))
        {
            return;
        }

        // Control display frequency: at most 3 times a year.
        if (getCountByYear() >= 3)
        {
            return;
        }

        // Show dialog if the count of filing successfully reaches 5 times.
        if (getSuccessfulCounter() >= 5)
        {
            // Example: on the 5th successful submission the dialog shows whatever the days
            // elapsed. Both paths raise the yearly count, which blocks showing once it reaches 3.
            setLastShowDate(Calendar.getInstance());
            setCountByYear(getCountByYear() + 1);
            showRateDialog(context);
            return;
        }

        // Show dialog if at least 30 days have passed since the last show date.
        Calendar now = Calendar.getInstance();
        // Reached only with fewer than 5 submissions. The date is reset here, so the next
        // time-based show needs another 30 days.
        if (CalendarUtilsKt.daysBetween(now, getLastShowDate()) >= 30)
        {
            setLastShowDate(Calendar.getInstance());
            setCountByYear(getCountByYear() + 1);
            showRateDialog(context);
        }
    }

    /**
     * Both buttons reset the submission counter, so the next count-based show needs 5 new
     * successful submissions.
     */
    private void showRateDialog(final Context context)
    {
        AnalyticsManager.getInstance().trackScreen("RateTheAppPopup");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ratetheapp_title);
        builder.setMessage(String.format(context.getString(R.string.ratetheapp_message), context.getString(R.string.ApplicationLabel)));
        builder.setPositiveButton(R.string.ratetheapp_buttonpositive, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                RateTheAppManager.this.setSuccessfulCounter(0);
                AnalyticsManager.getInstance().trackAction("RateTheAppRateNow");

                // Remember the current version we rated.
                // This will be useful in the future to know if we should show the rate dialog if the user has already rated for a specific version.
                setRatedVersion(MobileBenefits.getAppVersion());
                // The rate-the-app Uri is read again at click time; it was checked non-null only
                // before the dialog was shown.
                Uri uri = ServiceUris.getInstance().getRateTheAppUri();
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
        builder.setNegativeButton(R.string.ratetheapp_buttonnegative, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                RateTheAppManager.this.setSuccessfulCounter(0);
                AnalyticsManager.getInstance().trackAction("RateTheAppMaybeLater");
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Increases the successful submission counter.
     */
    public void indicateSuccessfulTransaction()
    {
        // Counting happens only while enabled. It also arms the flag that
        // showRateTheAppDialogIfNecessary consumes.
        if (isEnabled())
        {
            setSuccessfulCounter(getSuccessfulCounter() + 1);
            claimSuccessfullySubmitted = true;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Setting (shared preference)
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isEnabled()
    {
        // Each accessor passes a fixed index into delegatedProperties: 0 enabled, 1 rated version,
        // 2 current version, 3 yearly count, 4 successful counter, 5 last show date.
        return enabledPref.getValue(this, delegatedProperties[0]);
    }

    public void setEnabled(boolean enabled)
    {
        this.enabledPref.setValue(this, delegatedProperties[0], enabled);
    }

    private int getSuccessfulCounter()
    {
        return successfulCounterPref.getValue(this, delegatedProperties[4]);
    }

    private void setSuccessfulCounter(int count)
    {
        successfulCounterPref.setValue(this, delegatedProperties[4], count);
    }

    private int getCountByYear()
    {
        return countByYearPref.getValue(this, delegatedProperties[3]);
    }

    private void setCountByYear(int count)
    {
        countByYearPref.setValue(this, delegatedProperties[3], count);
    }

    private String getCurrentVersion()
    {
        return currentVersionPref.getValue(this, delegatedProperties[2]);
    }

    private void setCurrentVersion(String currentVersion)
    {
        currentVersionPref.setValue(this, delegatedProperties[2], currentVersion);
    }

    private String getRatedVersion()
    {
        return ratedVersionPref.getValue(this, delegatedProperties[1]);
    }

    private void setRatedVersion(String ratedVersion)
    {
        ratedVersionPref.setValue(this, delegatedProperties[1], ratedVersion);
    }

    private Calendar getLastShowDate()
    {
        return lastShowDatePref.getValue(this, delegatedProperties[5]);
    }

    private void setLastShowDate(Calendar lastShowDate)
    {
        lastShowDatePref.setValue(this, delegatedProperties[5], lastShowDate);
    }

    /**
     * Entry order fixes the index each accessor above uses, so entries must not be reordered
     * without updating those accessors.
     */
    static final KProperty[] delegatedProperties = new KProperty[] {
        Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateTheAppManager.class), "isEnabled", "isEnabled()Z")),
        Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateTheAppManager.class), "ratedVersion", "getRatedVersion()Ljava/lang/String;")),
        Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateTheAppManager.class), "currentVersion", "getCurrentVersion()Ljava/lang/String;")),
        Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateTheAppManager.class), "countByYear", "getCountByYear()I")),
        Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateTheAppManager.class), "successfulCounter", "getSuccessfulCounter()I")),
        Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateTheAppManager.class), "lastShowDate", "getLastShowDate()Ljava/util/Calendar;"))
    };

    /**
     * Holder of the singleton accessor.
     */
    public static final class Companion
    {
        private Companion()
        {
            super();
        }

        /**
         * Gets the per app singleton instance, creating it if needed.
         *
         * @param context The context.
         */
        public RateTheAppManager getInstance(final Context context)
        {
            // Same lazy creation as the static getInstance, and it shares the one static instance.
            if (RateTheAppManager.peekInstance() == null)
            {
                RateTheAppManager.setInstance(new RateTheAppManager(context));
            }
            return RateTheAppManager.peekInstance();
        }
    }

    public static final Companion companion = new Companion();
}
