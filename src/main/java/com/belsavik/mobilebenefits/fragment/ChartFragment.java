package com.belsavik.mobilebenefits.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.webservice.datacontract.chart.Chart;

/**
 * A {@link BaseFragment} that renders a chart in a web view.
 */
public class ChartFragment extends BaseFragment {
    private static final String ARG_CHART = "ARG_CHART";

    private Chart chart;

    /**
     * @param chart The chart that this fragment renders.
     * @return A new {@link ChartFragment} instance.
     */
    public static ChartFragment getInstance(Chart chart) {
        ChartFragment fragment = new ChartFragment();

        // put the chart in a bundle to be utilized in the ChartFragment.class
        Bundle args = new Bundle();
        // Keeping the chart in the arguments lets a recreated fragment read it again.
        args.putSerializable(ARG_CHART, chart);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getAnalyticsScreenName() {
        // This is valid only after onCreateView has read the chart from the arguments; before
        // that, chart is null.
        return chart.analyticsScreenName;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chart, container, false);

        //put the chart in a variable to start using
        chart = (Chart) getArguments().getSerializable(ARG_CHART);

        // get the html template and point the script references at the local js assets
        String chartHtml = chart.htmlTemplate
                .replace("highcharts.js", "file:///android_asset/highcharts.js")
                .replace("jquery.min.js", "file:///android_asset/jquery.min.js");

        // get the WebView
        WebView webview = view.findViewById(R.id.webview_chart);

        // enable javascript
        webview.getSettings().setJavaScriptEnabled(true);

        // load the chart html into the web view
        webview.loadDataWithBaseURL("file:///android_asset", chartHtml, "text/html", "utf-8", null);

        return view;
    }
}
