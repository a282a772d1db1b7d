/*
 * Shows an HsaTransactionAccountsFragment built from the intent's data URI, passed under the same
 * argument key HomeActivity uses for that fragment.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.HsaTransactionAccountsFragment;

public class HsaTransactionAccountsActivity extends FragmentHostActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);
        setToolbarTitle(getString(R.string.all_hsatransactiontitle));

        setup(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bottom navigation is set up again on every resume, not just once in onCreate.
        initBottomNavigation();
    }

    @Override
    protected Fragment createFragment() {
        HsaTransactionAccountsFragment fragment = new HsaTransactionAccountsFragment();

        Uri uri = getIntent().getData();
        // Without a data URI the fragment is created with no arguments.
        if (uri != null) {
            Bundle bundle = new Bundle();
            bundle.putString("HsaTransactionAccountsUri", uri.toString());
            fragment.setArguments(bundle);
        }

        return fragment;
    }
}
