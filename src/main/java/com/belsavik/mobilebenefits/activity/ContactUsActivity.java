package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.ContactUsFragment;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.io.Serializable;

/**
 * Contact screen with a fixed title string. Each showScreen call resets the layout and builds a
 * new fragment.
 */
public class ContactUsActivity extends ScreenActivity {

    private ContactUsFragment contactUsFragment;

    @Override
    public void showScreen(Screen screen, boolean restore) {
        setContentView(R.layout.activity_fragment_container);

        String title = this.getString(R.string.all_contactustitle);
        setActionBarTitle(title);

        refreshActivityState();

        restoreScreen((Serializable) screen);

        // Any earlier fragment is passed to transaction.c first. An exception nulls the field,
        // which skips bindScreen below.
        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction transaction = d().a();
                if (contactUsFragment != null)
                    transaction.c(contactUsFragment);
                contactUsFragment = new ContactUsFragment();
                transaction.a(R.id.fragment_container, contactUsFragment);
                transaction.b();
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
