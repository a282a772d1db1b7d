/*
 * Wraps Android runtime permission requests for activities and shows related messages through
 * ResourceMessageDialog. requestPermissions asks the platform whether a rationale is due for the
 * first permission; if so, it shows a dialog whose listener starts the system request, otherwise
 * it starts the request at once. The request code and both message texts are chosen from a single
 * permission string only. checkOrRequestPermission is the single-permission entry point: it
 * answers true when access is already granted, or starts the request and answers false. In that
 * case the outcome arrives later in the activity's permission-result callback.
 * showPermissionDeniedAndFinish shows a denial message whose listener closes the activity.
 */
package com.belsavik.mobilebenefits.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ResourceMessageDialog;

public class PermissionHelper
{
    public static void requestPermissions(final FragmentActivity activity, final String[] permissions)
    {
        // Precondition: permissions must be non-empty, since only element 0 is read; other entries
        // affect neither the rationale, the request code nor the message.
        if (shouldShowRationale(activity, permissions[0]))
        {
            ResourceMessageDialog dialog = new ResourceMessageDialog();
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The system request is deferred to this listener, so the permission prompt
                    // follows the rationale instead of appearing alongside it.
                    ActivityCompat.requestPermissions(activity, permissions, getPermissionRequestCode(permissions[0]));
                }
            };
            dialog.configure(R.string.permissions_dialogtitle, getRationaleMessage(activity, permissions[0]), listener);
            // NavigationActivity shows the dialog through its own showDialogFragment; other
            // activities use the manual fragment handling below.
            if (activity instanceof NavigationActivity)
            {
                ((NavigationActivity)activity).showDialogFragment(dialog);
            }
            else
            {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // Any fragment already under the "Dialog" tag is removed before this one is added
                // under the same tag.
                Fragment currentDialog = fragmentManager.findFragmentByTag("Dialog");
                if (currentDialog != null)
                {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(currentDialog);
                    try
                    {
                        // commitAllowingStateLoss lets the removal run even after the activity
                        // state has been saved; any other exception is printed and ignored.
                        transaction.commitAllowingStateLoss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    // show can throw once the activity state is saved; the exception is only
                    // printed, so the rationale and the request it would trigger are skipped.
                    dialog.show(fragmentManager, "Dialog");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            ActivityCompat.requestPermissions(activity, permissions, getPermissionRequestCode(permissions[0]));
        }
    }

    public static void showPermissionDeniedAndFinish(final NavigationActivity activity, final String permission)
    {
        PermissionHelper.showPermissionDialog(activity, permission, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                activity.finish();
            }
        });
    }

    private static void showPermissionDialog(NavigationActivity activity, String permission, DialogInterface.OnClickListener listener)
    {
        final ResourceMessageDialog permissionDialog = new ResourceMessageDialog();
        permissionDialog.configure(R.string.permissions_dialogtitle, getDeniedMessage(activity, permission), listener);
        activity.showDialogFragment(permissionDialog);
    }

    public static boolean shouldNotShowRationale(Activity activity, String permission)
    {
        return !shouldShowRationale(activity, permission);
    }

    public static boolean hasPermission(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when access is already granted; false means a request (possibly behind a
     * rationale) was started, not that access was refused.
     */
    public static boolean checkOrRequestPermission(FragmentActivity activity, String permission)
    {
        if (PermissionHelper.hasPermission(activity, permission))
        {
            return true;
        }
        else
        {
            PermissionHelper.requestPermission(activity, permission);
            return false;
        }
    }

    private static void requestPermission(FragmentActivity activity, String permission)
    {
        PermissionHelper.requestPermissions(activity, new String[] { permission });
    }

    private static boolean shouldShowRationale(Activity activity, String permission)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Request codes by permission: both location permissions and READ_PHONE_STATE give 3, CAMERA
     * gives 1, either storage permission gives 2, and anything else gives 0. For example, {CAMERA,
     * RECORD_AUDIO} is requested with code 1. Result handlers must test against these same
     * numbers.
     */
    private static int getPermissionRequestCode(String permission)
    {
        switch (permission)
        {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.READ_PHONE_STATE:
                return 3;
            case Manifest.permission.CAMERA:
                return 1;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Location and phone-state share one rationale text; WRITE_EXTERNAL_STORAGE and any unlisted
     * permission get an empty message.
     */
    private static String getRationaleMessage(Context context, String permission)
    {
        int resourceId = 0;
        switch (permission)
        {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.READ_PHONE_STATE:
                resourceId = R.string.permissions_rationalersa;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                resourceId = R.string.permissions_rationalestorage;
                break;
            case Manifest.permission.CAMERA:
                resourceId = R.string.permissions_rationalecamera;
                break;
            default:
                return "";
        }
        return context.getString(resourceId);
    }

    /**
     * Denial texts exist only for READ_EXTERNAL_STORAGE and CAMERA; every other permission yields
     * an empty message in the dialog.
     */
    private static String getDeniedMessage(Context context, String permission)
    {
        int resourceId = 0;
        switch (permission)
        {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                resourceId = R.string.permissions_deniedstorage;
                break;
            case Manifest.permission.CAMERA:
                resourceId = R.string.permissions_deniedcamera;
                break;
            default:
                return "";
        }
        return context.getString(resourceId);
    }
}
