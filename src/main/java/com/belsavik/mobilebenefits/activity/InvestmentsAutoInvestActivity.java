/*
 * Fills the auto-invest screen from named list items of the server Screen: three texts, a
 * learn-more button and a settings button, each button opening its item's URI as a new screen of a
 * fixed type.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.NavigationActivity.NavigationSource;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

public final class InvestmentsAutoInvestActivity extends ScreenActivity {

    @Override
    public void bindScreenActivity(Screen screen, boolean isRestored) {
        this.setContentView(R.layout.activity_investmentsautoinvest);
        String text;
        // A null screen leaves the toolbar title null; the lookups below still receive the null
        // screen.
        if (screen != null) {
            text = screen.title;
        } else {
            text = null;
        }

        this.setToolbarTitle(text);
        this.initBottomNavigation();
        final TextView textHeader = this.findViewById(R.id.textview_investmentsautoinvest_header);
        final TextView textSubtitle = this.findViewById(R.id.textview_investmentsautoinvest_subtitle);
        final TextView textScreen = this.findViewById(R.id.textview_investmentsautoinvest_screentext);
        final MaterialButton learnMore = this.findViewById(R.id.button_investmentsautoinvest_learnmore);
        final MaterialButton setting = this.findViewById(R.id.button_investmentsautoinvest_submit);
        final AppCompatImageView picture = this.findViewById(R.id.imageview_investmentsautoinvest_picture);
        // Header, subtitle and body each show the name of the first line of their list item.
        text = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem(
                "InvestmentsAutoInvestHeaderText", screen));
        textHeader.setText(text);
        text = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem(
                "InvestmentsAutoInvestPrimaryText", screen));
        textSubtitle.setText(text);
        text = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem(
                "InvestmentsAutoInvestAdditionalText", screen));
        textScreen.setText(text);
        ListItem listItem = ResourceQuery.getFirstListItem("InvestmentsAutoInvestMoreInfoLink", screen);
        // A missing learn-more item throws after the three texts are set and before either button
        // is configured.
        if (listItem == null) {
            throw new IllegalArgumentException("Required value was null.");
        } else {
            final ListItem moreInfoLink = listItem;
            ThemeColorizer.tintButton(learnMore);
            // The learn-more label is the first line's value, while the settings label below uses
            // the first line's name.
            learnMore.setText(ResourceQuery.getFirstLineValue(listItem));
            learnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {
                    // Opens with no transition label, whereas the settings button passes the
                    // item's screenTitle.
                    InvestmentsAutoInvestActivity.this.openUri(Uri.parse(moreInfoLink.uri),
                            null, ScreenType.InvestmentsAutoInvestLearnMore,
                            NavigationSource.Other);
                }
            });
            listItem = ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsLink", screen);
            // A missing settings item throws after learn-more is already configured, and the
            // picture stays untinted.
            if (listItem == null) {
                throw new IllegalArgumentException(
                        "Required value was null.");
            } else {
                final ListItem settingsLink = listItem;
                ThemeColorizer.tintRaisedButton(setting);
                setting.setText(ResourceQuery.getFirstLineName(listItem));
                setting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        InvestmentsAutoInvestActivity.this.openUri(Uri.parse(settingsLink.uri),
                                settingsLink.screenTitle, ScreenType.InvestmentsAutoInvestSettings,
                                NavigationSource.Other);
                    }
                });
                // The picture is tinted only when both link items were found.
                ThemeColorizer.tintAppCompatImage(picture);
            }
        }
    }
}
