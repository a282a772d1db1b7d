package com.belsavik.mobilebenefits.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.belsavik.mobilebenefits.StandInTestBase;
import com.belsavik.mobilebenefits.activity.ChartActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.dbi.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChartJobsTest extends StandInTestBase {

    /** Home, Charts: the FSA's spending by category drawn from the app's local chart scripts. */
    @Test
    public void chart() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Spending by category");
        ChartActivity chart = next(home, ChartActivity.class);
        waitFor(() -> chart.findViewById(R.id.webview_chart) != null);
        assertEquals("Health Care FSA", chart.getTitle().toString());
        String html = shadowOf((WebView) chart.findViewById(R.id.webview_chart)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<script src=\"file:///android_asset/highcharts.js\">"));
        assertTrue(html, html.contains("{name:'Pharmacy',y:42.50}") && html.contains("title:{text:null}"));
    }

    /** A chart whose account the server no longer has: the app says it cannot show it and closes it. */
    @Test
    public void chartGone() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        synchronized (server.data) {
            server.data.users.get("alice").accounts.removeIf(a -> a.id.equals("fsa"));
        }
        tap(home, "Spending by category");
        ChartActivity chart = next(home, ChartActivity.class);
        waitFor(chart::isFinishing);
        assertEquals("The chart cannot be shown.", ShadowToast.getTextOfLatestToast());
    }

    /** The phone is turned while the chart still loads: the screen, made anew, shows the chart all the same. */
    @Test
    public void chartTurnedWhileLoading() {
        HomeActivity home = loginAs("alice", "Passw0rd!");
        tap(home, "Spending by category");
        ChartActivity chart;
        synchronized (server.data) {
            // The server answers once the phone has turned.
            chart = Robolectric.buildActivity(ChartActivity.class, nextStarted(home)).setup().recreate().get();
        }
        waitFor(() -> chart.findViewById(R.id.webview_chart) != null);
    }
}
