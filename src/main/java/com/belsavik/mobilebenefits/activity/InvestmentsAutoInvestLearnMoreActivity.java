/*
 * Shows one text-only information screen. Each bind inflates the layout, titles the toolbar from
 * the screen, and fills a single text view with the first line of a named list item, turning any
 * links in that text into tappable spans.
 */
package com.belsavik.mobilebenefits.activity;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.HtmlLinks;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

public final class InvestmentsAutoInvestLearnMoreActivity extends ScreenActivity {

    @Override
    public void bindScreenActivity(Screen screen, boolean isRestored) {

        setContentView(R.layout.activity_investmentsautoinvestlearnmore);

        // A null screen passes a null title here instead of dereferencing the screen.
        setToolbarTitle(screen != null ? screen.title : null);

        initBottomNavigation();

        // Populate screen text.
        TextView textView = findViewById(R.id.textview_investmentsautoinvest_screentext);
        String text = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsAutoInvestMoreInfoText", screen));
        textView.setText(HtmlLinks.toClickableLinks(text, this));
        // Without this movement method, taps are not routed to the link spans and the links do not
        // respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
