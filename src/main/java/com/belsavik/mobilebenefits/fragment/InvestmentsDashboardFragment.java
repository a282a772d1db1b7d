/*
 * Fills an investments dashboard from a Screen sent by the web service, covering the investment
 * and cash balances, the auto-transfer amount, elections, portfolio, a manage button and a
 * custodian disclaimer. onCreateView inflates the layout, tints cards and headers, and creates the
 * adapters for the elections and portfolio RecyclerViews before it calls the inherited no-argument
 * bindScreen(). bindScreen(Screen) keeps the screen, stops until both data and view exist, and
 * then runs each setup method. Each setup method reads named lists or list items through
 * ResourceQuery and writes titles, values and click handlers into the views. Every click handler
 * casts the host activity to InvestmentsDashboardActivity to open a URI or a list item.
 */
package com.belsavik.mobilebenefits.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.InvestmentsDashboardActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.adapter.InvestmentElectionsAdapter;
import com.belsavik.mobilebenefits.adapter.InvestmentPortfolioAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.helper.HtmlLinks;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.List;

public class InvestmentsDashboardFragment extends ScreenBaseFragment {

    /**
     * Adapter for the elections RecyclerView, created in onCreateView and filled by
     * setupElections; it is null until onCreateView has run.
     */
    private InvestmentElectionsAdapter mInvestmentsDashboardElectionsAdapter;
    /**
     * Adapter for the portfolio RecyclerView, created in onCreateView and filled by
     * setupPortfolio; it is null until onCreateView has run.
     */
    private InvestmentPortfolioAdapter mInvestmentsDashboardPortfolioAdapter;

    /**
     * The amount text comes from the value of the first line of the first
     * "InvestmentsDashboardAutoTransferAmount" item, and the text view is left as laid out when no
     * such item exists. The update link and its container are hidden together when
     * "InvestmentsAutoInvest" has no items; otherwise the link shows that item's first line name.
     */
    private void setupAutoTransfer(Screen screen) {
        final List<ListItem> listItemsAutoTransferAmount = ResourceQuery.getListItems("InvestmentsDashboardAutoTransferAmount", screen);
        if (listItemsAutoTransferAmount != null && !listItemsAutoTransferAmount.isEmpty()) {
            final Line lineAutoTransferAmount = listItemsAutoTransferAmount.get(0).lines.get(0);
            final TextView textviewAutoTransfer = view.findViewById(R.id.textview_investmentsdashboard_autotransfer);
            textviewAutoTransfer.setText(lineAutoTransferAmount.value);
        }

        // Both views are looked up before the branch because the empty case hides them and the
        // other case fills the text view.
        final TextView textviewUpdateAutoTransfer = view.findViewById(R.id.textview_investmentsdashboard_updateautotransfer);
        final View relativelayoutUpdateAutoTransfer = view.findViewById(R.id.relativelayout_investmentsdashboard_updateautotransfer);
        final List<ListItem> listItemsUpdateAutoTransfer = ResourceQuery.getListItems("InvestmentsAutoInvest", screen);
        if (listItemsUpdateAutoTransfer == null || listItemsUpdateAutoTransfer.isEmpty()) {
            relativelayoutUpdateAutoTransfer.setVisibility(View.GONE);
            textviewUpdateAutoTransfer.setVisibility(View.GONE);
        } else {
            final ListItem listItemUpdateAutoTransfer = listItemsUpdateAutoTransfer.get(0);
            final Line lineUpdateAutoTransfer = listItemUpdateAutoTransfer.lines.get(0);
            // The label is upper-cased for display, so a name "Update" is shown as "UPDATE".
            final String lineUpdateAutoTransferName = lineUpdateAutoTransfer.name.toUpperCase();
            textviewUpdateAutoTransfer.setText(lineUpdateAutoTransferName);
            // Tapping opens the item's uri with its own screen title and content, reported as an
            // Other navigation source; the cast needs the host to be an
            // InvestmentsDashboardActivity.
            textviewUpdateAutoTransfer.setOnClickListener(v -> {
                ((InvestmentsDashboardActivity) getActivity()).openUriString(listItemUpdateAutoTransfer.uri, listItemUpdateAutoTransfer.screenTitle,
                        listItemUpdateAutoTransfer.content, NavigationActivity.NavigationSource.Other);
            });
        }
    }

    /**
     * The card title comes from the first list named "InvestmentsDashboardCash". The balance comes
     * from the value of the first line of the first "InvestmentsDashboardCashBalance" item and is
     * set only when that item exists.
     */
    private void setupCashBalance(Screen screen) {
        final ScreenList screenListCash = ResourceQuery.getFirstList("InvestmentsDashboardCash", screen.lists);
        final TextView textviewCashTitle = view.findViewById(R.id.textview_investmentsdashboard_cashtitle);
        ThemeColorizer.tintTitleBar(textviewCashTitle);
        textviewCashTitle.setText(screenListCash.title);

        final List<ListItem> listItemsCashBalance = ResourceQuery.getListItems("InvestmentsDashboardCashBalance", screen);
        if (listItemsCashBalance != null && !listItemsCashBalance.isEmpty()) {
            final Line lineCashBalance = listItemsCashBalance.get(0).lines.get(0);
            final TextView textviewCashBalance = view.findViewById(R.id.textview_investmentsdashboard_cashbalance);
            textviewCashBalance.setText(lineCashBalance.value);
        }
    }

    /**
     * Everything happens only when an "InvestmentsCustodianDisclaimer" list exists, and in that
     * case the card is made visible. The disclaimer body is the first line name of the
     * "InvestmentsCustodianDisclaimerText" item, treated as HTML and turned into link spans that
     * are tied to the host ScreenActivity.
     */
    private void setupCustodianDisclaimerText(Screen screen) {
        // Populate labels and text, show the cardview with content
        final ScreenList screenListCustodianDisclaimer = ResourceQuery.getFirstList("InvestmentsCustodianDisclaimer", screen);
        if (screenListCustodianDisclaimer != null) {
            final TextView textviewCustodianDisclaimerTitle = view.findViewById(R.id.textview_investmentsdashboard_disclaimertitle);
            ThemeColorizer.tintTitleBar(textviewCustodianDisclaimerTitle);
            textviewCustodianDisclaimerTitle.setText(screenListCustodianDisclaimer.title);

            final TextView textviewCustodianDisclaimer = view.findViewById(R.id.textview_investmentsdashboard_custodiandisclaimer);
            final MaterialCardView cardviewCustodianDisclaimer = view.findViewById(R.id.cardview_investmentsdashboard_disclaimer);
            final ListItem listItemCustodianDisclaimer = ResourceQuery.getFirstListItem("InvestmentsCustodianDisclaimerText", screen);
            final String disclaimerHtml = ResourceQuery.getFirstLineName(listItemCustodianDisclaimer);
            final CharSequence clickableDisclaimer = HtmlLinks.toClickableLinks(disclaimerHtml, (ScreenActivity) getContext());
            textviewCustodianDisclaimer.setText(clickableDisclaimer);
            // Without a LinkMovementMethod the TextView does not pass taps to its link spans, so
            // the converted links would show but do nothing.
            textviewCustodianDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
            cardviewCustodianDisclaimer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title comes from the first "InvestmentsDashboardElections" list, and when that list has
     * no items the whole elections card is hidden. Otherwise each item becomes one ElectionItem in
     * the adapter. Example: lines [{name "$1,200"}, {name "Fund A", value "40%"}] give
     * ElectionItem("Fund A", "40%", "$1,200", listener), so the second line supplies the first two
     * arguments.
     */
    private void setupElections(Screen screen) {
        final List<ScreenList> listsElections = ResourceQuery.getLists("InvestmentsDashboardElections", screen.lists);
        final ScreenList screenListElections = listsElections.get(0);
        final TextView textviewElectionsTitle = view.findViewById(R.id.textview_investmentsdashboard_electionstitle);
        ThemeColorizer.tintTitleBar(textviewElectionsTitle);
        textviewElectionsTitle.setText(screenListElections.title);
        final List<ListItem> listItems = screenListElections.listItems;

        if (listItems.isEmpty()) {
            final MaterialCardView cardviewDashboardElections = view.findViewById(R.id.cardview_investmentsdashboard_elections);
            cardviewDashboardElections.setVisibility(View.GONE);
        } else {
            for (ListItem listItem : listItems) {
                // Each item needs at least two lines: the first holds the amount in its name, the
                // second holds a name and value pair.
                final Line valueLine = listItem.lines.get(0);
                final Line titleLine = listItem.lines.get(1);
                // The listener captures this item, so tapping a row opens that same item as a
                // TopLevel navigation.
                final View.OnClickListener onClickListener = v -> {
                    ((InvestmentsDashboardActivity) getActivity()).openListItem(listItem, NavigationActivity.NavigationSource.TopLevel);
                };
                final InvestmentElectionsAdapter.ElectionItem electionItem = new InvestmentElectionsAdapter.ElectionItem(titleLine.name,
                        titleLine.value, valueLine.name, onClickListener);
                mInvestmentsDashboardElectionsAdapter.addItem(electionItem);
            }
        }
    }

    /**
     * Fills the investments card in three independent steps: the balance, the as-of date and the
     * details link. Each step is skipped on its own when its named item is missing. The card title
     * comes from the first "InvestmentsDashboardInvestments" list.
     */
    private void setupInvestmentBalance(Screen screen) {
        final ScreenList screenListInvestments = ResourceQuery.getFirstList("InvestmentsDashboardInvestments", screen.lists);
        final TextView textviewInvestmentTitle = view.findViewById(R.id.textview_investmentsdashboard_investmentstitle);
        ThemeColorizer.tintTitleBar(textviewInvestmentTitle);
        textviewInvestmentTitle.setText(screenListInvestments.title);

        final List<ListItem> listItemsInvestmentBalance = ResourceQuery.getListItems("InvestmentsDashboardInvestmentBalance", screen);
        if (listItemsInvestmentBalance != null && !listItemsInvestmentBalance.isEmpty()) {
            final Line lineInvestmentBalance = listItemsInvestmentBalance.get(0).lines.get(0);
            final TextView textviewInvestmentBalance = view.findViewById(R.id.textview_investmentsdashboard_investmentsbalance);
            textviewInvestmentBalance.setText(lineInvestmentBalance.value);
        }

        final List<ListItem> listItemsInvestmentBalanceAsOfDate = ResourceQuery.getListItems("InvestmentsDashboardInvestmentBalanceAsOfDate", screen);
        if (listItemsInvestmentBalanceAsOfDate != null && !listItemsInvestmentBalanceAsOfDate.isEmpty()) {
            final Line lineInvestmentBalanceAsOfDate = listItemsInvestmentBalanceAsOfDate.get(0).lines.get(0);
            final TextView textviewInvestmentBalanceAsOfDate = view.findViewById(R.id.textview_investmentsdashboard_asofdate);
            textviewInvestmentBalanceAsOfDate.setText(lineInvestmentBalanceAsOfDate.value);
        }

        // Only the label of the "InvestmentPortal" item is used; the link opens with a null uri,
        // the fixed title "View HSA Investments" and ScreenType.HsaInvestments, and never uses the
        // item's uri.
        final List<ListItem> listItemsInvestmentDetails = ResourceQuery.getListItems("InvestmentPortal", screen);
        if (listItemsInvestmentDetails != null && !listItemsInvestmentDetails.isEmpty()) {
            final Line lineInvestmentDetails = listItemsInvestmentDetails.get(0).lines.get(0);
            final String textInvestmentDetails = lineInvestmentDetails.name.toUpperCase();
            final TextView textviewInvestmentDetails = view.findViewById(R.id.textview_investmentsdashboard_investmentsdetails);
            textviewInvestmentDetails.setText(textInvestmentDetails);
            textviewInvestmentDetails.setOnClickListener(v -> {
                ((InvestmentsDashboardActivity) getActivity()).openUri(null, "View HSA Investments", ScreenType.HsaInvestments, NavigationActivity.NavigationSource.TopLevel);
            });
        }
    }

    /**
     * The button is tinted in every case, but it gets text and a click handler only when an
     * "InvestmentsManage" item exists.
     */
    private void setupManageInvestmentsButton(Screen screen) {
        final MaterialButton buttonManageInvestments = view.findViewById(R.id.button_investmentsdashboard_manageinvestments);
        ThemeColorizer.tintButton(buttonManageInvestments);

        final List<ListItem> listItemsManageInvestments = ResourceQuery.getListItems("InvestmentsManage", screen);
        if (listItemsManageInvestments != null && !listItemsManageInvestments.isEmpty()) {
            final ListItem listItemManageInvestments = listItemsManageInvestments.get(0);
            final Line lineManageInvestments = listItemManageInvestments.lines.get(0);
            buttonManageInvestments.setText(lineManageInvestments.name);
            buttonManageInvestments.setOnClickListener(v -> {
                // The item's uri is parsed when the button is tapped, not when it is bound, and
                // the result opens as a Generic screen titled with the button text.
                final Uri baseUri = ResourceHelper.parseUri(listItemManageInvestments.uri);
                ((InvestmentsDashboardActivity) getActivity()).openUri(baseUri, lineManageInvestments.name,
                        ScreenType.Generic, NavigationActivity.NavigationSource.Other);
            });
        }
    }

    /**
     * Mirrors setupElections for the first "InvestmentsDashboardPortfolio" list. An empty list
     * hides the portfolio card; otherwise each item's second line gives the name and value and its
     * first line's name gives the amount of one PortfolioItem.
     */
    private void setupPortfolio(Screen screen) {
        final List<ScreenList> listsPortfolio = ResourceQuery.getLists("InvestmentsDashboardPortfolio", screen.lists);
        final ScreenList screenListPortfolio = listsPortfolio.get(0);
        final TextView textviewPortfolioTitle = view.findViewById(R.id.textview_investmentsdashboard_portfoliotitle);
        ThemeColorizer.tintTitleBar(textviewPortfolioTitle);
        textviewPortfolioTitle.setText(screenListPortfolio.title);
        final List<ListItem> listItems = screenListPortfolio.listItems;

        if (listItems.isEmpty()) {
            final MaterialCardView cardviewDashboardPortfolio = view.findViewById(R.id.cardview_investmentsdashboard_portfolio);
            cardviewDashboardPortfolio.setVisibility(View.GONE);
        } else {
            for (ListItem listItem : listItems) {
                final Line valueLine = listItem.lines.get(0);
                final Line titleLine = listItem.lines.get(1);
                final View.OnClickListener onClickListener = (v) -> {
                    ((InvestmentsDashboardActivity) getActivity()).openListItem(listItem, NavigationActivity.NavigationSource.TopLevel);
                };
                final InvestmentPortfolioAdapter.PortfolioItem portfolioItem = new InvestmentPortfolioAdapter.PortfolioItem(titleLine.name,
                        titleLine.value, valueLine.name, onClickListener);
                mInvestmentsDashboardPortfolioAdapter.addItem(portfolioItem);
            }
        }
    }

    /**
     * A null screen leaves any earlier stored screen in place. A missing view stores the screen
     * but binds nothing. The setup calls run before super.bindScreen, and each call appends items
     * to the existing adapters.
     */
    @Override
    public void bindScreen(Screen s) {
        if (s == null) {
            return; // Detect no data condition
        }
        // The field is set before the view check, so a Screen that arrives before onCreateView
        // stays in the field.
        screen = s; // Stash data for later

        if (view == null) {
            return; // Detect case layout is not ready or valid
        }

        // The analytics screen name is recorded only when both the data and the view are present,
        // so an early call records nothing.
        AnalyticsManager.getInstance().trackRawScreen(s.analyticsScreenName);

        setupInvestmentBalance(s);
        setupCashBalance(s);
        setupAutoTransfer(s);
        setupElections(s);
        setupPortfolio(s);
        setupManageInvestmentsButton(s);
        setupCustodianDisclaimerText(s);

        super.bindScreen(s);
    }

    /**
     * No ListView is used; this screen shows its lists through the two RecyclerViews set up in
     * onCreateView.
     */
    @Override
    public ListView getListView() {
        return null;
    }

    /**
     * No BaseAdapter is built, because the rows go into the RecyclerView adapters through addItem
     * instead.
     */
    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> lists) {
        return null;
    }

    /**
     * The order matters: the view is inflated, the adapters are created and attached, and only
     * then is binding done. This is because setupElections and setupPortfolio call addItem on
     * those adapters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_investmentsdashboard, container, false);

        ThemeColorizer.tintCardHeader(view.findViewById(R.id.textview_investmentsdashboard_investmentstitle));
        ThemeColorizer.tintCard(view.findViewById(R.id.cardview_investmentsdashboard_totalinvestments));
        ThemeColorizer.tintActionText(view.findViewById(R.id.textview_investmentsdashboard_investmentsdetails));
        ThemeColorizer.tintCardHeader(view.findViewById(R.id.textview_investmentsdashboard_cashtitle));
        ThemeColorizer.tintCard(view.findViewById(R.id.cardview_investmentsdashboard_cashtotal));
        ThemeColorizer.tintActionText(view.findViewById(R.id.textview_investmentsdashboard_updateautotransfer));

        ThemeColorizer.tintCardHeader(view.findViewById(R.id.textview_investmentsdashboard_electionstitle));
        ThemeColorizer.tintCard(view.findViewById(R.id.cardview_investmentsdashboard_elections));
        mInvestmentsDashboardElectionsAdapter = new InvestmentElectionsAdapter();
        final LinearLayoutManager layoutManagerElections = new LinearLayoutManager(getActivity());
        final RecyclerView recyclerViewElections = view.findViewById(R.id.recyclerview_investmentsdashboard_elections);
        // A vertical divider draws a line between rows of the elections list; the portfolio list
        // below gets its own.
        final DividerItemDecoration dividerElections = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerViewElections.addItemDecoration(dividerElections);
        recyclerViewElections.setLayoutManager(layoutManagerElections);
        recyclerViewElections.setAdapter(mInvestmentsDashboardElectionsAdapter);

        ThemeColorizer.tintCardHeader(view.findViewById(R.id.textview_investmentsdashboard_portfoliotitle));
        ThemeColorizer.tintCard(view.findViewById(R.id.cardview_investmentsdashboard_portfolio));
        mInvestmentsDashboardPortfolioAdapter = new InvestmentPortfolioAdapter();
        final LinearLayoutManager layoutManagerPortfolio = new LinearLayoutManager(getActivity());
        final RecyclerView recyclerViewPortfolio = view.findViewById(R.id.recyclerview_investmentsdashboard_portfolio);
        final DividerItemDecoration dividerPortfolio = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerViewPortfolio.addItemDecoration(dividerPortfolio);
        recyclerViewPortfolio.setLayoutManager(layoutManagerPortfolio);
        recyclerViewPortfolio.setAdapter(mInvestmentsDashboardPortfolioAdapter);

        ThemeColorizer.tintCardHeader(view.findViewById(R.id.textview_investmentsdashboard_disclaimertitle));
        ThemeColorizer.tintCard(view.findViewById(R.id.cardview_investmentsdashboard_disclaimer));

        bindScreen(); // Care that this is called here, otherwise the controls will not be ready at this time

        return view;
    }
}
