package com.belsavik.mobilebenefits.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.CameraRollFragment;
import com.belsavik.mobilebenefits.support.PermissionHelper;

/**
 * Lets the user pick a photo from the device, shown in a grid.
 */
public class CameraRollActivity extends NavigationActivity {

    /**
     * Kept so the permission callback can set up the grid once storage access is granted.
     */
    private CameraRollFragment cameraRollFragment;

    public Uri outputUri;

    public String getConfirmationMessage() {
        return confirmationMessage;
    }

    private String confirmationMessage;

    // region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_fragment_container);
        String title = this.getString(R.string.cameraroll_title);
        setActionBarTitle(title);

        setupToolbar();

        // Any earlier fragment, such as the one restored after a rotation, is passed to
        // transaction.remove before a new one is added. An exception leaves the field null.
        cameraRollFragment = (CameraRollFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (cameraRollFragment != null)
                    transaction.remove(cameraRollFragment);
                cameraRollFragment = new CameraRollFragment();
                transaction.add(R.id.fragment_container, cameraRollFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                cameraRollFragment = null;
            }
        }

        // Read from the intent after the fragment transaction; the fragment reaches both values
        // through this activity's public members.
        outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        confirmationMessage = getIntent().getStringExtra("ExtraConfirmationMessage");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Other request codes are ignored.
        switch (requestCode) {
            // storage permission request
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Only the first result is checked. An empty array skips every branch, leaving
                    // the screen open without a grid.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        cameraRollFragment.setupGridView(cameraRollFragment.getView());
                    } else if (PermissionHelper.shouldNotShowRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Which denial path runs depends on shouldNotShowRationale; the other path
                        // only calls finish.
                        PermissionHelper.showPermissionDeniedAndFinish(this, permissions[0]);
                    } else {
                        // Close the screen on fail.
                        finish();
                    }
                }
            }
        }
    }
}
