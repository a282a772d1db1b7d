/*
 * Full-screen host for a CameraSnapshotFragment, which receives the output URI taken from the
 * starting intent.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.CameraSnapshotFragment;
import com.belsavik.mobilebenefits.support.AnalyticsManager;

/**
 * Allow user to capture a photo.
 */
public class CameraActivity extends NavigationActivity {

    // region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        // Hide the status bar at the top
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Tracked on every creation, re-creations included, because it runs before the early
        // return below.
        AnalyticsManager.getInstance().trackScreenByKey("Camera");

        configureWindow();
        setupToolbar();

        // On re-creation the fragment manager restores the earlier fragment, so adding another
        // would stack a second one in the container.
        if (savedInstanceState != null)
            return;

        if (findViewById(R.id.fragment_container) != null) {
            // Null when the caller put no EXTRA_OUTPUT in the intent; it is passed on without a
            // check.
            Uri outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            CameraSnapshotFragment fragment = CameraSnapshotFragment.create(outputUri);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }
    }
}
