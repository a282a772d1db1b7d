package com.belsavik.mobilebenefits.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.dbi.R;

/**
 * Activity that shows one fragment, made by createFragment, in R.id.fragment_container.
 */
public abstract class FragmentHostActivity extends NavigationActivity {

    protected abstract Fragment createFragment();

    /**
     * Call after setContentView. On recreation the fragment manager restores the fragment, so a
     * new one is added only on the first creation.
     */
    protected void setup(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }
}
