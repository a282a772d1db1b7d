/*
 * Shows a one-button error alert and, when the user presses OK, carries out the follow-up that the
 * chosen show method stored as flags in the fragment arguments. Each public show method calls
 * setDialogArguments, which replaces the whole arguments bundle. So one of them must be called
 * before the dialog is created, and the last call wins. onCreateDialog builds the alert from the
 * stored title and message, falling back to stock strings. On OK, ErrorDismissListener reads the
 * flags again to clear the saved login ticket, open the login screen or go home, and finish the
 * host. onDismiss separately completes the host screen when its own flag is set.
 */
package com.belsavik.mobilebenefits.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.IOwningActivity;
import com.belsavik.mobilebenefits.support.LoginPreferences;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

public class ErrorDialogFragment extends DialogFragment
{
    /**
     * Argument keys. The flags live in the arguments rather than in fields, so they come back when
     * the fragment manager rebuilds the dialog.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String DELETE_TICKET = "delete_ticket";
    private static final String GOTO_LOGIN = "goto_login";
    private static final String GOTO_HOME = "goto_home";
    private static final String FINISH_ACTIVITY = "finish_activity";
    private static final String COMPLETE_ACTIVITY_SCREEN_ON_DISMISS = "complete_activity_screen_on_dismiss";

    private class ErrorDismissListener implements DialogInterface.OnClickListener
    {
        private Activity activity;

        ErrorDismissListener(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Order matters: the ticket is cleared before any navigation. Login wins over home
            // when both flags are set, since only one branch runs. The go-home branch casts the
            // host to NavigationActivity, so that flag needs such a host.
            final Bundle args = getArguments();
            boolean deleteTicket = args.getBoolean(DELETE_TICKET, false);
            boolean gotoLogin = args.getBoolean(GOTO_LOGIN, false);
            boolean gotoHome = args.getBoolean(GOTO_HOME, false);
            boolean finishActivity = args.getBoolean(FINISH_ACTIVITY, false);

            if (deleteTicket)
                LoginPreferences.getInstance(activity).clearTicket();

            if (gotoLogin)
            {
                Intent intent = new Intent(activity, LoginActivity.class);
                startActivity(intent);
            }
            else if (gotoHome)
            {
                ((NavigationActivity) getActivity()).goToHome();
            }

            dialog.dismiss();

            // Runs after dismiss. A host that is not an IOwningActivity ignores the flag.
            if (finishActivity && activity instanceof IOwningActivity)
                ((IOwningActivity) activity).finishSuccessfully();
        }
    }

    /**
     * Stores all seven values in one new Bundle. A null title or message is kept as null and
     * replaced by default text in onCreateDialog.
     */
    private void setDialogArguments(String title, String message, boolean deleteTicket, boolean gotoLogin, boolean gotoHome, boolean finishActivity, boolean completeActivityScreenOnDismiss)
    {
        Bundle args = new Bundle(6);

        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putBoolean(DELETE_TICKET, deleteTicket);
        args.putBoolean(GOTO_LOGIN, gotoLogin);
        args.putBoolean(GOTO_HOME, gotoHome);
        args.putBoolean(FINISH_ACTIVITY, finishActivity);
        args.putBoolean(COMPLETE_ACTIVITY_SCREEN_ON_DISMISS, completeActivityScreenOnDismiss);

        this.setArguments(args);
    }

    /**
     * DeleteTicket and goto Login screen for locked-out statuses such as "MobileLockout", "DeviceIsBlocked", "TicketLocked".
     * Goto Login screen for session error statuses.
     * Otherwise goto Home screen when requested or for "TwoFactorAuthLoginStatusAccountLockedOut".
     * Only display error for other statuses.
     *
     * @param status A status value returned from a consumer login result.
     * @param message Error message to display.
     * @param finishActivityOnDismiss True:  Error message callback goes to the Home screen, unless it goes to the Login screen.
     *                                False: Error message callback goes to the Home screen only for an account lockout.
     */
    private void showStatusError(String status, String message, boolean finishActivityOnDismiss)
    {
        // For example, "PasswordChanged" is a lockout status, giving deleteTicket true, gotoLogin
        // true and gotoHome false. "InvalidToken" sets only gotoLogin. An unlisted status with
        // finishActivityOnDismiss false sets no flags, so OK just closes the dialog. The finish
        // and completion flags are always false on this path.
        boolean deleteTicket = isLockedOutStatus(status);
        boolean gotoLogin = deleteTicket || isSessionErrorStatus(status);
        boolean gotoHome = !gotoLogin &&
            (finishActivityOnDismiss || isAccountLockedOutStatus(status));
        setDialogArguments(null, message, deleteTicket, gotoLogin, gotoHome, false, false);
    }

    /**
     * Public so other code can test the same lockout set. A null status is never a lockout, and
     * the match is exact and case-sensitive.
     */
    public static boolean isLockedOutStatus(@Nullable String status)
    {
        if (status == null)
            return false;

        switch (status)
        {
            case "MobileLockout":
            case "DeviceIsBlocked":
            case "TicketLocked":
            case "PasswordChanged":
            case "PasswordChangeRequired2":
                return true;

            default:
                return false;
        }
    }

    private static boolean isAccountLockedOutStatus(@Nullable String status)
    {
        if (status == null)
            return false;

        switch (status)
        {
            case "TwoFactorAuthLoginStatusAccountLockedOut":
                return true;

            default:
                return false;
        }
    }

    private static boolean isSessionErrorStatus(@Nullable String status)
    {
        if (status == null)
            return false;

        switch (status)
        {
            case "InvalidToken":
            case "ServiceRequestFailedWithoutConsumerLoginResult":
            case "NeedConfirmAgreementServiceAgreements":
                return true;

            default:
                return false;
        }
    }

    /**
     * Passes false, so an unlisted status only shows the message.
     */
    public void showLoginResult(ConsumerLoginResult result)
    {
        showLoginResult(result, false);
    }

    public void showLoginResult(ConsumerLoginResult result, boolean finishActivityOnDismiss)
    {
        showStatusError(result.getStatus(), result.getMessage(), finishActivityOnDismiss);
    }

    /**
     * Besides showing the message, this makes OK open the login screen, because gotoLogin is set.
     */
    public void showMessage(@Nullable String message)
    {
        setDialogArguments(null, message, false, true, false, false, false);
    }

    public void showTitleMessage(String title, @Nullable String message)
    {
        setDialogArguments(title, message, false, false, false, false, false);
    }

    /**
     * OK clears the saved ticket when deleteTicket is true but does not navigate.
     */
    public void showMessageWithDelete(String title, @Nullable String message, boolean deleteTicket)
    {
        setDialogArguments(title, message, deleteTicket, false, false, false, false);
    }

    /**
     * This is the only show method that can set the completion flag read in onDismiss.
     */
    public void showMessageWithNavigation(String title, @Nullable String message, boolean gotoHome, boolean completeScreenOnDismiss)
    {
        setDialogArguments(title, message, false, false, gotoHome, false, completeScreenOnDismiss);
    }

    /**
     * finishActivity makes OK call finishSuccessfully on an IOwningActivity host, after any
     * go-home step.
     */
    public void showMessageWithFlags(@Nullable String message, boolean gotoHome, boolean finishActivity)
    {
        setDialogArguments(null, message, false, false, gotoHome, finishActivity, false);
    }

    /**
     * Passes null, so the generic title and message are shown, and OK then opens the login screen
     * as with showMessage.
     */
    public void showGenericError()
    {
        showMessage(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The listener keeps the host captured here for the ticket and login steps. The go-home
        // step looks the activity up again when OK is pressed.
        DialogInterface.OnClickListener onDismissListener = new ErrorDismissListener(getActivity());
        Bundle args = getArguments();

        String error_title = args.getString(TITLE, null);
        String error_message = args.getString(MESSAGE, null);

        AlertDialog.Builder builder;

        if (error_title == null)
        {
            error_title = getString(R.string.all_titleerror);
        }
        if (error_message == null)
        {
            error_message = getString(R.string.all_genericerrormessage);
        }

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(error_title);
        builder.setMessage(error_message);
        // Back presses and outside taps do not close it, so the flags are acted on through OK.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, onDismissListener);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // The flag is read on any dismissal, not only the one from OK.
        boolean completeActivityScreenOnDismiss = getArguments().getBoolean(COMPLETE_ACTIVITY_SCREEN_ON_DISMISS, false);

        if (completeActivityScreenOnDismiss)
        {
            final Activity activity = getActivity();

            // Any other host leaves the flag without effect. completeWithMessage is given null.
            if (activity instanceof ScreenActivity)
            {
                ScreenActivity screenActivity = (ScreenActivity) activity;
                screenActivity.completeWithMessage(null);
            }
        }
    }
}
