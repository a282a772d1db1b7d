package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.ContactUsFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

/**
 * Contact screen with a fixed title string. Each bindScreenActivity call resets the layout and
 * builds a new fragment.
 */
public class ContactUsActivity extends ScreenActivity {

    private ContactUsFragment contactUsFragment;

    @Override
    public void bindScreenActivity(Screen screen, boolean restore) {
        setContentView(R.layout.activity_fragment_container);

        String title = this.getString(R.string.all_contactustitle);
        setActionBarTitle(title);

        refreshActivityState();

        restoreScreen(screen);

        // Any earlier fragment is passed to transaction.remove first. An exception nulls the field,
        // which skips bindScreen below.
        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (contactUsFragment != null)
                    transaction.remove(contactUsFragment);
                contactUsFragment = new ContactUsFragment();
                transaction.add(R.id.fragment_container, contactUsFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                contactUsFragment = null;
            }
        }

        if (contactUsFragment != null) {
            contactUsFragment.bindScreen(screen);
        }
    }
}
