/*
 * Builds the home screen: four cards (accounts, quick links, tasks, charts), each a RecyclerView
 * whose adapter is created in onCreateView and filled from the server-supplied Screen in
 * bindScreen. bindScreen runs the setup methods in turn. Each one looks up keyed lists or items
 * with ResourceQuery and appends adapter items whose click handlers hand the item, a URI or a
 * screen type to HomeActivity. Quick links also depend on runtime checks: a camera, Google Play
 * services, a working barcode detector and AppConfig flags. The HSA investments link also writes
 * the investment login and logout URIs into the shared ServiceUris singleton for later use.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.card.MaterialCardView;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.adapter.AccountListAdapter;
import com.belsavik.mobilebenefits.adapter.ChartListAdapter;
import com.belsavik.mobilebenefits.adapter.QuickLinksAdapter;
import com.belsavik.mobilebenefits.adapter.TaskAdapter;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.helper.AccessibilityHelper;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends ScreenBaseFragment {
	/**
	 * The four adapters and the charts card and title are assigned only in onCreateView; the setup
	 * methods append to them, so none of those methods may run before the view is created.
	 */
	private AccountListAdapter mAccountAdapter;
	private QuickLinksAdapter mQuickLinksAdapter;
	private TaskAdapter mTaskAdapter;
	private ChartListAdapter mChartsAdapter;
	private MaterialCardView mChartsCardView;
	private TextView mChartsTitle;

	/**
	 * Maps the chart type tag of a chart's first line to its icon drawable, for example "PieChart"
	 * gives the pie chart icon.
	 */
	private int getIconByChartType(String chartType) {
		switch (chartType) {
			case "PieChart":
				return R.drawable.lmlline_piechart;
			case "PercentageChart":
				return R.drawable.lmlline_percentagechart;
		}
		// Any other tag gets a transparent color resource, so the chart row shows no visible icon.
		return android.R.color.transparent;
	}

	/**
	 * Reports whether the device exposes at least one camera. It returns false when there is no
	 * context or no CameraManager, or when listing camera ids fails.
	 */
	private boolean hasCameraDevice() {
		Context context = getContext();
		if (context != null) {
			CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			if (cameraManager != null) {
				try {
					// Catching Throwable rather than only the checked camera exception means that
					// any failure while listing cameras hides the scan link.
					return cameraManager.getCameraIdList().length > 0;
				} catch (Throwable e) {
					e.printStackTrace();
					// If camera2.getCameraIdList().length throws any kind of error, disallow use
				}
			}
		}
		return false;
	}

	/**
	 * Builds a detector limited to the formats the barcode scanner screen supports and asks
	 * whether it is operational on this device, for example whether its native parts are
	 * available.
	 */
	private boolean isBarcodeDetectorOperational(HomeActivity activity) {
		BarcodeDetector detector =
				new BarcodeDetector.Builder(activity)
						.setBarcodeFormats(BarcodeScannerFragment.SUPPORTED_BARCODE_FORMATS)
						.build();
		return detector.isOperational();
	}

	/**
	 * Returns true only when Play services reports SUCCESS. Otherwise it tells the user why and
	 * returns false: a resolvable status shows Google's own resolution dialog, and any other
	 * status shows the app's "not operational" message.
	 */
	private boolean isGooglePlayServicesAvailable(HomeActivity activity) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		final int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
		if (status != ConnectionResult.SUCCESS) {
			if (googleApiAvailability.isUserResolvableError(status)) {
				googleApiAvailability.getErrorDialog(activity, status, 143).show();
			} else {
				activity.showMessage(getString(R.string.home_playservicesnotoperational));
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Click handler for the scan-expense quick link. It opens the scanner item only after both
	 * checks pass; it returns quietly if the fragment is no longer attached.
	 */
	private void onScanExpense(ListItem listItem) {
		HomeActivity activity = (HomeActivity) getActivity();
		if (activity == null) {
			return;
		}

		// Play services is checked first because the barcode detector comes from Play services. If
		// it is missing, the Play services dialog or message has already been shown and nothing
		// more happens.
		if (isGooglePlayServicesAvailable(activity)) {
			if (isBarcodeDetectorOperational(activity)) {
				activity.openListItem(listItem, NavigationActivity.NavigationSource.TopLevel);
			} else {
				ErrorDialogFragment dialog = new ErrorDialogFragment();
				dialog.showTitleMessage(null,
						getString(R.string.home_barcodescannernotoperational));
				activity.showDialogFragment(dialog);
			}
		}
	}

	/**
	 * Fills the accounts card. It adds one clickable row per "Account" item, or, when there are
	 * none, a single text-only row taken from the "NoAccounts" item if the screen has one.
	 */
	private void setupAccounts(Screen screen) {
		List<ListItem> accountDataItems = ResourceQuery.getListItems("Account", screen);
		boolean hasAccounts = accountDataItems != null && !accountDataItems.isEmpty();
		if (hasAccounts) {
			for (ListItem listItem : accountDataItems) {
				Line line = listItem.lines.get(0);
				String subtitle = "";
				// The subtitle is used only when the item has exactly two lines. For example,
				// lines ["Checking", "Primary"] give the subtitle "Primary", while one line or
				// three lines leave it empty.
				if (listItem.lines.size() == 2 && listItem.lines.get(1) != null) {
					subtitle = listItem.lines.get(1).name;
				}
				// The activity is looked up when the row is clicked, not when the row is built, so
				// the cast applies to whatever activity hosts the fragment at that time.
				View.OnClickListener listener = v -> ((HomeActivity) getActivity()).openListItem(listItem, NavigationActivity.NavigationSource.TopLevel);
				// The row text is the first line's name and value.
				mAccountAdapter.addItem(new AccountListAdapter.AccountItem(line.name, line.value, subtitle, listener));
			}
		} else {
			ListItem listItem = ResourceQuery.getFirstListItem("NoAccounts", screen);
			if (listItem != null) {
				Line line = listItem.lines.get(0);
				mAccountAdapter.addItem(new AccountListAdapter.AccountItem(line.name));
			}
		}
	}

	/**
	 * Fills the charts card from the first "Charts" list. The whole card is hidden when the list
	 * is missing or empty, or when the quick-view flag in AppConfig is off.
	 */
	private void setupCharts(Screen screen) {
		ScreenList screenList = ResourceQuery.getFirstList("Charts", screen);
		boolean canViewCharts = AppConfig.getInstance().getBoolean(AppConfig.canViewQuickView);
		if (screenList == null || screenList.listItems.isEmpty() || !canViewCharts) {
			mChartsCardView.setVisibility(View.GONE);
		} else {
			mChartsTitle.setText(screenList.title);
			for (ListItem listItem : screenList.listItems) {
				// The icon is chosen from the first line's value image tag, while the two text
				// rows come from the names of the first and second lines. A missing second line
				// gives null.
				int chartIcon = getIconByChartType(listItem.lines.get(0).valueImageTag);
				ChartListAdapter.ChartItem chartItem = new ChartListAdapter.ChartItem(
						chartIcon,
						AccessibilityHelper.appendSuffix(listItem.screenTitle),
						listItem.lines.size() > 0 ? listItem.lines.get(0).name : null,
						listItem.lines.size() > 1 ? listItem.lines.get(1).name : null,
						view -> {
							// This click handler checks for a detached fragment before casting;
							// the other handlers in this class do not.
							if (getActivity() != null) {
								((HomeActivity) getActivity()).openListItem(listItem, NavigationActivity.NavigationSource.TopLevel);
							}
						}
				);
				mChartsAdapter.addItem(chartItem);
			}
		}
	}

	/**
	 * Adds the dashboard quick link when the screen has a "Dashboard" item. The visible label is
	 * the item's first line name, and the spoken label appends the configured button noun.
	 */
	private void setupDashboardQuickLink(Screen screen) {
		String screenKey = "Dashboard";
		final ListItem listItem = ResourceQuery.getFirstListItem(screenKey, screen);
		if (listItem != null) {
			String dashboardName = ResourceQuery.getFirstLineName(listItem);
			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinkItem(R.drawable.quicklinks_dashboard,
					AccessibilityHelper.joinWithSpace(
							dashboardName,
							AppConfig.getInstance().getString(AppConfig.buttonContentDescriptionNoun)
					),
					dashboardName,
					view -> ((HomeActivity) getActivity()).openListItem(listItem, NavigationActivity.NavigationSource.TopLevel)
			));
		}
	}

	private void setupFileAClaimQuickLink(Screen screen) {
		List<String> fileAClaimScreenKeys = new ArrayList<>();
		fileAClaimScreenKeys.add("RequestPayment");
		fileAClaimScreenKeys.add("FileClaimRequestPayment");
		fileAClaimScreenKeys.add("FileClaimRequestPaymentWithPayee");
		fileAClaimScreenKeys.add("FileClaimRequestPaymentByAccount");
		fileAClaimScreenKeys.add("FileClaimRequestPaymentByAccountWithPayee");
		// Takes the first list item that ResourceQuery matches against any of the five
		// payment-request keys, so at most one file-a-claim link is added whichever variants the
		// screen contains.
		final ListItem listItem = ResourceQuery.getFirstListItemByContent(fileAClaimScreenKeys, screen);
		if (listItem == null) {
			return;
		}

		String fileAClaimName = ResourceQuery.getFirstLineName(listItem);
		// Unlike the other links, this click goes through HomeActivity.onListItemClicked rather
		// than openListItem.
		mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinkItem(R.drawable.quicklinks_fileaclaim,
				AccessibilityHelper.joinWithSpace(
						fileAClaimName,
						AppConfig.getInstance().getString(AppConfig.buttonContentDescriptionNoun)
				),
				fileAClaimName,
				view -> ((HomeActivity) getActivity()).onListItemClicked(listItem))
		);
	}

	/**
	 * Two mutually exclusive layouts. With a dashboard URL, the link opens that URL directly. With
	 * only a login item, the link opens the HsaInvestments screen with no URI. The login and
	 * logout URLs are stored in ServiceUris in both cases, because HsaInvestmentsFragment loads
	 * from getHsaInvestmentsUri and InvestmentLogout posts to getHsaInvestmentsLogoutUri.
	 */
	private void setupHsaInvestmentsQuickLink(Screen screen) {
		final ListItem investmentViewItem = ResourceQuery.getFirstListItem("InvestmentsDashboardUrl", screen);
		final ListItem loginItem = ResourceQuery.getFirstListItem("HsaInvestmentUrl", screen);
		// The dashboard URL takes priority. When it is present, the link opens that URL, and the
		// login item, if any, only seeds ServiceUris.
		if (investmentViewItem != null) {
			String dashboardName = ResourceQuery.getFirstLineName(investmentViewItem);
			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinkItem(R.drawable.quicklinks_hsainvestments,
					AccessibilityHelper.joinWithSpace(
							dashboardName,
							AppConfig.getInstance().getString(AppConfig.buttonContentDescriptionNoun)),
					dashboardName,
					view -> ((HomeActivity) getActivity()).openUri(Uri.parse(investmentViewItem.lines.get(0).value), ResourceQuery.getFirstLineName(investmentViewItem), ScreenType.InvestmentsDashboard, NavigationActivity.NavigationSource.TopLevel)
			));

			if (loginItem != null) {
				final ListItem logoutItem = ResourceQuery.getFirstListItem("HsaInvestmentLogoutUrl", screen);
				// The logout URI is null when the screen has none.
				ServiceUris.getInstance().setHsaInvestmentsUri(Uri.parse(loginItem.lines.get(0).value));
				ServiceUris.getInstance().setHsaInvestmentsLogoutUri(logoutItem != null ? Uri.parse(logoutItem.lines.get(0).value) : null);
			}
		} else if (loginItem != null) {
			final ListItem logoutItem = ResourceQuery.getFirstListItem("HsaInvestmentLogoutUrl", screen);
			ServiceUris.getInstance().setHsaInvestmentsUri(Uri.parse(loginItem.lines.get(0).value));
			ServiceUris.getInstance().setHsaInvestmentsLogoutUri(logoutItem != null ? Uri.parse(logoutItem.lines.get(0).value) : null);
			String loginName = ResourceQuery.getFirstLineName(loginItem);
			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinkItem(R.drawable.quicklinks_hsainvestments,
					AccessibilityHelper.joinWithSpace(
							loginName,
							AppConfig.getInstance().getString(AppConfig.buttonContentDescriptionNoun)
					),
					loginName,
					view -> ((HomeActivity) getActivity()).openUri(null, ResourceQuery.getFirstLineName(loginItem), ScreenType.HsaInvestments, NavigationActivity.NavigationSource.TopLevel)
			));
		}
	}

	/**
	 * Shown only when an HSA transaction accounts URI exists. The link label comes from the
	 * screen's "IsHSATransactionAllowed" item, but the opened screen's title comes from a string
	 * resource.
	 */
	private void setupHsaQuicklink() {
		if (ServiceUris.getInstance().getHsaTransactionAccountsUri() != null) {
			String hsaScreenKey = "IsHSATransactionAllowed";
			// This reads the inherited screen field, not a parameter. bindScreen assigns that
			// field before calling setupQuickLinks, so the call order there matters.
			final ListItem listItem = ResourceQuery.getFirstListItem(hsaScreenKey, screen);
			String name = ResourceQuery.getFirstLineName(listItem);
			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinkItem(R.drawable.quicklinks_hsa,
					AccessibilityHelper.joinWithSpace(
							name,
							AppConfig.getInstance().getString(AppConfig.buttonContentDescriptionNoun)
					),
					name,
					view -> ((HomeActivity) getActivity()).openUri(null, getString(R.string.all_hsatransactiontitle), ScreenType.HsaTransactionAccounts, NavigationActivity.NavigationSource.TopLevel)));
		}
	}

	/**
	 * The call order fixes the order of the quick-link rows, because each method appends to the
	 * same adapter; a method that finds no data adds nothing.
	 */
	private void setupQuickLinks(Screen screen) {
		setupFileAClaimQuickLink(screen);
		setupHsaQuicklink();
		setupHsaInvestmentsQuickLink(screen);
		setupScanExpenseQuickLink(screen);
		setupDashboardQuickLink(screen);
		setupReceiptOrganizerQuickLink(screen);
	}

	private void setupReceiptOrganizerQuickLink(Screen screen) {
		final ListItem listItem = ResourceQuery.getFirstListItem("ReceiptOrganizerItem", screen);
		if (listItem != null) {
			// The receipt organizer label comes from the item's screen title, not from its first
			// line name as the other links do.
			String receiptorganizerName = listItem.screenTitle;
			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinkItem(R.drawable.quicklinks_receiptorganizer,
					AccessibilityHelper.joinWithSpace(
							receiptorganizerName,
							AppConfig.getInstance().getString(AppConfig.buttonContentDescriptionNoun)
					),
					receiptorganizerName,
					view -> ((HomeActivity) getActivity()).openUri(listItem.getUri(), listItem.screenTitle, ScreenType.ReceiptOrganizer, NavigationActivity.NavigationSource.TopLevel)));
		}
	}

	private void setupScanExpenseQuickLink(Screen screen) {
		String screenKey = "ScanAnEligibleExpense";
		String innerScreenKey = "ScanAnEligibleExpenseItem";
		ScreenList screenList = ResourceQuery.getFirstList(screenKey, screen);
		final ListItem listItem = ResourceQuery.getFirstListItem(innerScreenKey, screen);
		// All three conditions must hold: the "ScanAnEligibleExpense" list supplies the label, the
		// inner item is what gets opened, and a camera must exist.
		if (screenList != null && listItem != null && hasCameraDevice()) {
			String scanName = screenList.title;
			// A list without a title still gets a link, with an empty label, so joinWithSpace
			// never receives a null name from here.
			if (scanName == null) {
				scanName = "";
			}
			mQuickLinksAdapter.addItem(new QuickLinksAdapter.QuickLinkItem(R.drawable.quicklinks_scanexpense,
					AccessibilityHelper.joinWithSpace(
							scanName,
							AppConfig.getInstance().getString(AppConfig.buttonContentDescriptionNoun)
					),
					scanName,
					view -> onScanExpense(listItem)
			));
		}
	}

	/**
	 * Fills the tasks card. When a "NoMessageCenterMessagesItem" is present, it adds only that
	 * placeholder text and ignores any message list; otherwise it adds one clickable task per
	 * message.
	 */
	private void setupTasks(Screen screen) {
		ListItem listItem = ResourceQuery.getFirstListItem("NoMessageCenterMessagesItem", screen);
		if (listItem != null) {
			String body = listItem.lines.get(0).name;
			mTaskAdapter.addItem(new TaskAdapter.TaskItem(body));
		} else {
			ScreenList tasksList = ResourceQuery.getFirstList("MessageCenterMessageList", screen);
			if (tasksList != null) {
				for (ListItem li : tasksList.listItems) {
					String head = null;
					String body;
					// Exactly two lines give a heading and a body. For example, ["Reminder",
					// "Submit receipt"] gives the heading "Reminder" and the body "Submit
					// receipt". Any other count uses only the first line as the body, with no
					// heading.
					if (li.lines.size() == 2) {
						head = li.lines.get(0).name;
						body = li.lines.get(1).name;
					} else {
						body = li.lines.get(0).name;
					}
					TaskAdapter.TaskItem taskItem = new TaskAdapter.TaskItem(head, body, view -> {
						((HomeActivity) getActivity()).openListItem(li, NavigationActivity.NavigationSource.TopLevel);
					});
					mTaskAdapter.addItem(taskItem);
				}
			}
		}
	}

	@Override
	public void bindScreen(Screen screen) {
		// A null screen is ignored, and any previously stored screen is kept.
		if (screen == null) return;

		// The screen is stored before the view check, so a screen that arrives before onCreateView
		// is kept on the fragment.
		this.screen = screen;

		// Without a view, the adapters and chart views do not exist yet, so the method stops here.
		if (this.view == null) return;

		setupAccounts(screen);
		setupQuickLinks(screen);
		setupTasks(screen);
		setupCharts(screen);

		// The base class is called last, after all four cards have been filled.
		super.bindScreen(screen);
	}

	@Override
	public String getAnalyticsScreenKey() {
		return "Home";
	}

	/**
	 * The home layout uses the RecyclerViews built in onCreateView, so it offers no ListView or
	 * base adapter to the parent class.
	 */
	@Override
	public ListView getListView() {
		return null;
	}

	@Override
	BaseAdapter getNewBaseAdapter(List<ScreenList> screenListList) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is assigned first because bindScreen's view check and every findViewById below
		// depend on it.
		this.view = inflater.inflate(R.layout.fragment_home, container, false);

		// Theme Colorizer
		TextView textViewHomeAccounts = this.view.findViewById(R.id.textview_home_accounts);
		ThemeColorizer.tintCardHeader(textViewHomeAccounts);
		MaterialCardView materialCardViewHomeAccounts = this.view.findViewById(R.id.cardview_home_accounts);
		ThemeColorizer.tintCard(materialCardViewHomeAccounts);

		// Recycler View - Accounts
		mAccountAdapter = new AccountListAdapter();
		// The four cards are set up the same way: tint the header and card, create the adapter,
		// then attach a vertical layout with divider lines.
		LinearLayoutManager accountLayoutManager = new LinearLayoutManager(getActivity());
		RecyclerView recyclerViewAccounts = this.view.findViewById(R.id.recyclerview_home_accounts);
		recyclerViewAccounts.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		recyclerViewAccounts.setLayoutManager(accountLayoutManager);
		recyclerViewAccounts.setAdapter(mAccountAdapter);

		// Theme Colorizer
		TextView textViewHomeQuickLinks = this.view.findViewById(R.id.textview_home_quicklinks);
		ThemeColorizer.tintCardHeader(textViewHomeQuickLinks);
		MaterialCardView materialCardViewHomeQuickLinks = this.view.findViewById(R.id.cardview_home_quicklinks);
		ThemeColorizer.tintCard(materialCardViewHomeQuickLinks);

		// Recycler View - Quick Links
		mQuickLinksAdapter = new QuickLinksAdapter();
		LinearLayoutManager quickLinksLayoutManager = new LinearLayoutManager(getActivity());
		RecyclerView recyclerViewQuickLinks = this.view.findViewById(R.id.recyclerview_home_quicklinks);
		recyclerViewQuickLinks.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		recyclerViewQuickLinks.setLayoutManager(quickLinksLayoutManager);
		recyclerViewQuickLinks.setAdapter(mQuickLinksAdapter);

		// Theme Colorizer
		TextView textViewHomeTasks = this.view.findViewById(R.id.textview_home_tasks);
		ThemeColorizer.tintCardHeader(textViewHomeTasks);
		MaterialCardView materialCardViewHomeTasks = this.view.findViewById(R.id.cardview_home_tasks);
		ThemeColorizer.tintCard(materialCardViewHomeTasks);

		// Recycler View - Tasks
		mTaskAdapter = new TaskAdapter();
		LinearLayoutManager tasksLayoutManager = new LinearLayoutManager(getActivity());
		RecyclerView recyclerViewTasks = this.view.findViewById(R.id.recyclerview_home_tasks);
		recyclerViewTasks.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		recyclerViewTasks.setLayoutManager(tasksLayoutManager);
		recyclerViewTasks.setAdapter(mTaskAdapter);

		// Theme Colorizer
		mChartsCardView = this.view.findViewById(R.id.cardview_home_charts);
		mChartsTitle = this.view.findViewById(R.id.textview_home_charts);
		ThemeColorizer.tintCardHeader(mChartsTitle);
		ThemeColorizer.tintCard(mChartsCardView);

		// Recycler View - Charts
		mChartsAdapter = new ChartListAdapter();
		LinearLayoutManager chartsLayoutManager = new LinearLayoutManager(getActivity());
		RecyclerView recyclerViewCharts = this.view.findViewById(R.id.recyclerview_home_charts);
		recyclerViewCharts.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		recyclerViewCharts.setLayoutManager(chartsLayoutManager);
		recyclerViewCharts.setAdapter(mChartsAdapter);

		// Accessibility
		View imageViewPartnerBanner = this.view.findViewById(R.id.imageview_home_partnerbanner);
		// The banner's spoken description combines the configured logo adjective and noun, and it
		// is set up to be announced before the view is first drawn.
		imageViewPartnerBanner.setContentDescription(
				AccessibilityHelper.joinWithSpace(
						AppConfig.getInstance().getString(AppConfig.logoContentDescriptionAdjective),
						AppConfig.getInstance().getString(AppConfig.logoContentDescriptionNoun)
				));
		AccessibilityHelper.announceOnPreDraw(this.view.findViewById(R.id.imageview_home_partnerbanner));

		// Binding has to come after all adapters and chart views exist, because the setup methods
		// write to them directly.
		bindScreen();

		return this.view;
	}
}
