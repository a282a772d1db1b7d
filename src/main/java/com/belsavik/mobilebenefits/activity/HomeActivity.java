/*
 * Shows the home screen and stacks tagged "DETAILS" fragments over it in the same container as
 * screens are opened. bindScreenActivity replaces the home fragment, copies URIs from the home
 * screen into ServiceUris and, when analytics are allowed, fetches an analytics bundle. A screen
 * request goes from loadScreenFromUri through IdpRegistry credentials to a GET, or to a form POST,
 * and ScreenDataCallback hands the result to showScreenFragment, which picks and configures a
 * fragment and pushes it on the back stack. Back presses call stepBack for the top details screen
 * and any failed-load ones under it, then reload the remaining details screen from the values
 * stored on that fragment.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.NavigationActivity.NavigationSource;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.fragment.AcceptDocumentFragment;
import com.belsavik.mobilebenefits.fragment.HomeFragment;
import com.belsavik.mobilebenefits.fragment.HsaTransactionAccountsFragment;
import com.belsavik.mobilebenefits.fragment.ScreenBaseFragment;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.RateTheAppManager;
import com.belsavik.mobilebenefits.support.ScreenRouter;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.network.ProgressListener;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.network.ResultCallbackBase;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.AnalyticsBundleResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts HomeFragment and navigates between it and the details fragments.
 */
public class HomeActivity extends ScreenActivity{

    /**
     * HomeFragment added by the last bindScreenActivity; it is removed before the next one is
     * added so only one sits in the container, and it is null after a failed transaction.
     */
    private HomeFragment homeFragment;

    /**
     * returns the details fragment if it is a ScreenBaseFragment
     **/
    private ScreenBaseFragment getDetailsFragment() {
        // Uses the same tag that replaceDetailsFragment adds under, so this is the newest details
        // fragment; null when the tag is unused or its fragment is not a ScreenBaseFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("DETAILS");
        if (fragment instanceof ScreenBaseFragment)
            return (ScreenBaseFragment)fragment;
        else
            return null;
    }

    /**
     reloads the current details screen unless it is submittable as a form; without a details fragment the loading view is removed
     **/
    private void reloadDetailsScreen() {
        ScreenBaseFragment screenBaseFragment = getDetailsFragment();
        if (screenBaseFragment != null) {
            // Screens submittable as a form are left as they are: nothing is reloaded and the
            // loading view is not removed on this path.
            if (!ResourceHelper.getIsScreenSubmittableAsForm(screenBaseFragment.getScreen())) {
                // Read before popDetailsFragments so the request is rebuilt from this fragment and
                // not from whatever is on top afterwards.
                Uri uri = screenBaseFragment.getUri();
                ScreenType screenType = screenBaseFragment.getViewType();
                NavigationSource source = screenBaseFragment.getNavigationLevel();
                Form previousForm = screenBaseFragment.getPreviousScreenAsForm();
                // False keeps popDetailsFragments from calling reloadDetailsScreen again, which would
                // otherwise re-enter this method.
                popDetailsFragments(false, 0);
                // A non-null previousForm turns the reload into a POST of that form, so a screen
                // first reached by submitting a form is re-requested the same way.
                loadScreenFromUri(uri, screenType, source, previousForm);
            }
        } else {
            removeLoadingView();
        }
    }

    // Removes the loading fragment, if any.
    private void removeLoadingView() {
        // commitAllowingStateLoss lets removal happen after the state has been saved without
        // throwing IllegalStateException; any other exception is printed and the loading fragment
        // stays.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            try {
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * start display of the screen fragment from uri
     **/
    private void loadScreenFromUri(Uri uri, ScreenType screenType, NavigationSource source, Form previousScreenAsForm)
    {
        // The loading view goes up before the asynchronous credential fetch, so it covers both the
        // credential lookup and the request.
        displayLoginOrLoadingView();

        // The callback keeps type, URI, source and form so the response can be passed to
        // showScreenFragment together with the values that produced it.
        final ScreenDataCallback<Screen, HomeActivity> screenDataCallback = new ScreenDataCallback<Screen, HomeActivity>(this, screenType, uri, source, previousScreenAsForm);
        final IdpRegistry idpRegistry = IdpRegistry.getInstance();
        String stringUri = uri.toString();
        // A null form means a plain GET; otherwise the form's bytes are POSTed to the same URI.
        if (previousScreenAsForm == null)
            idpRegistry.fetchEndpoint(this, stringUri, (credentials, hasError) -> {
                // A credential failure is reported like a failed request, with a generic error in
                // a fresh ResultHolder, and no screen fragment is shown.
                if (hasError) {
                    ResultHolder<Screen> resultHolder = new ResultHolder<Screen>();
                    resultHolder.setGenericError();
                    handleObjectFromUnsuccessfulRequest(resultHolder);
                } else
                    RestRequestTask.getWithCredentials(uri.toString(), Screen.class, true, screenDataCallback, credentials);
            });
        else
            idpRegistry.fetchEndpoint(this, stringUri, (credentials, hasError) -> {
                if (hasError) {
                    ResultHolder<Screen> resultHolder = new ResultHolder<Screen>();
                    resultHolder.setGenericError();
                    handleObjectFromUnsuccessfulRequest(resultHolder);
                } else
                    RestRequestTask.postBytesWithCredentials(uri.toString(), previousScreenAsForm.toByteArray(), Screen.class, true, screenDataCallback, credentials);
            });
    }

    /**
     * replaces the current details fragment with the given one, optionally adding the transaction
     * to the back stack
     * **/
    private void replaceDetailsFragment(Fragment fragment, boolean addToBackStack)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Because the removal below is part of this transaction, popping it from the back stack
        // re-adds the details fragment that was removed.
        if (addToBackStack)
            transaction.addToBackStack(null);

        // Removing the old one keeps a single fragment under the "DETAILS" tag, so
        // findFragmentByTag stays unambiguous.
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("DETAILS");
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }
        transaction.add(R.id.framelayout_home_mastercontainer, fragment, "DETAILS");

        try {
            transaction.commitAllowingStateLoss();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     *  assigns the screen fragment with the values given
     */
    private void showScreenFragment(Screen screen, ScreenType screenType, Uri uri, boolean isGetDataUnsuccessful, NavigationSource source, Form previousScreenAsForm) {
        // Generic screens are routed by their content; a null screen keeps the type it was
        // requested with.
        if (screen != null && screenType == ScreenType.Generic)
            screenType = ScreenRouter.toAccountScreen(screen.content);

        Fragment fragment = ScreenRouter.fragmentFor(screenType);
        // These values are what reloadDetailsScreen later reads back to rebuild the same request.
        if (fragment instanceof ScreenBaseFragment) {
            ScreenBaseFragment screenBaseFragment = (ScreenBaseFragment) fragment;
            if (screen != null)
                screenBaseFragment.bindScreen(screen);
            screenBaseFragment.setUri(uri);
            screenBaseFragment.setViewType(screenType);
            screenBaseFragment.setIsGetDataUnsuccessful(isGetDataUnsuccessful);
            screenBaseFragment.setNavigationLevel(source);
            screenBaseFragment.setPreviousScreenAsForm(previousScreenAsForm);
        }
        else if (fragment instanceof HsaTransactionAccountsFragment && uri != null) {
            Bundle bundle = new Bundle();
            bundle.putString("HsaTransactionAccountsUri", uri.toString());
            fragment.setArguments(bundle);
        }
        else if (fragment instanceof AcceptDocumentFragment) {
            Bundle bundle = new Bundle();
            Uri lookupUri;

            // Agreement takes its title and document URI from the fetched screen, so it expects a
            // non-null screen. The two disclaimers use local titles and a URI that bindScreenLists
            // set: consumer service from the Logout menu item, lookup from the Documents item.
            // Other types get an empty bundle.
            switch (screenType) {
                case Agreement:
                    bundle.putString("TitleId", screen.title);
                    bundle.putString("DocumentUri", uri.toString());
                    break;
                case HsaDistributionDisclaimer:
                    bundle.putString("TitleId", getString(R.string.acceptdocument_hsadistributiondisclaimertitle));
                    lookupUri = ServiceUris.getInstance().getConsumerServiceUri();
                    bundle.putString("DocumentUri", lookupUri.toString());
                    bundle.putSerializable("PreviousScreenAsForm", previousScreenAsForm);
                    break;
                case HsaContributionDisclaimer:
                    bundle.putString("TitleId", getString(R.string.acceptdocument_hsacontributiondisclaimertitle));
                    lookupUri = ServiceUris.getInstance().getLookupUri();
                    bundle.putString("DocumentUri", lookupUri.toString());
                    bundle.putSerializable("PreviousScreenAsForm", previousScreenAsForm);
                    break;
            }
            fragment.setArguments(bundle);
        }
        // Every details fragment is pushed onto the back stack, which is what the back-press path
        // later unwinds.
        replaceDetailsFragment(fragment, true);
    }

    /**
     *  pops details fragments with the given parameters
     */
    private void popDetailsFragments(boolean reloadScreen, int detailsFragment) {
        ScreenBaseFragment screenBaseFragment = getDetailsFragment();
        Screen currentScreen = (screenBaseFragment != null) ? screenBaseFragment.getScreen() : null;
        // Steps back from the current details screen, which is null when no ScreenBaseFragment is
        // on top.
        stepBack(currentScreen);
        // Both callers pass 0, so the skip below always runs: it steps back over each top fragment
        // built with isGetDataUnsuccessful true. The loop ends only when the top is absent or
        // loaded successfully, so it depends on stepBack changing which fragment carries the tag.
        if (detailsFragment == 0) {
            while (true) {
                ScreenBaseFragment topFragment = getDetailsFragment();
                if (topFragment != null && topFragment.getIsGetDataUnsuccessful()) {
                    Screen screen = topFragment.getScreen();
                    stepBack(screen);
                } else
                    break;
            }
        }
        // Only the back-press path passes true; the reload path passes false so that
        // reloadDetailsScreen is not re-entered.
        if (reloadScreen)
            reloadDetailsScreen();
    }

    /**
     * Copies URIs from the home screen's list and menu items into ServiceUris. Most entries keep
     * their earlier value when the item is missing, but IsHSATransactionAllowed,
     * ReceiptOrganizerItem and Documents clear theirs to null.
     */
    private void bindScreenLists(Screen screen) {
        ListItem analyticsListItem = ResourceQuery.getFirstListItem("Analytics", screen);
        if (analyticsListItem != null) {
            ServiceUris.getInstance().setAnalyticsUri(analyticsListItem.getUri());
        }

        ListItem  isRateTheAppEnabledListItem = ResourceQuery.getFirstListItem("IsRateTheAppEnabled", screen);
        RateTheAppManager rateTheAppManager = RateTheAppManager.getInstance(this);
        // Rate-the-app is enabled exactly when its flag item exists; the URL is stored only when
        // both items exist, so a missing URL item leaves the earlier URI in place.
        rateTheAppManager.setEnabled(isRateTheAppEnabledListItem != null);
        ListItem rateTheAppListItem = ResourceQuery.getFirstListItem("RateTheAppURLAndroid", screen);
        if (isRateTheAppEnabledListItem != null && rateTheAppListItem != null)
            ServiceUris.getInstance().setRateTheAppUri(rateTheAppListItem.getUri());

        ListItem debitCardListItem = ResourceQuery.getFirstListItem("DebitCard", screen);
        if (debitCardListItem != null) {
            ServiceUris.getInstance().setDebitCardsUri(debitCardListItem.getUri());
        }

        ListItem lostStolenListItem = ResourceQuery.getFirstListItem("LostStolenDetails", screen);
        if (lostStolenListItem != null) {
            ServiceUris.getInstance().setLostStolenDetailsUri(lostStolenListItem.getUri());
        }
        ListItem reportlostStolenListItem = ResourceQuery.getFirstListItem("ReportLostStolen", screen);
        if (reportlostStolenListItem != null) {
            ServiceUris.getInstance().setReportLostStolenUri(reportlostStolenListItem.getUri());
        }

        ListItem loginInformationListItem = ResourceQuery.getFirstListItem("StartupBundleLoginInformationAdHoc", screen);
        if (loginInformationListItem != null) {
            ServiceUris.getInstance().setLoginInformationUri(loginInformationListItem.getUri());
        }

        ListItem hsaTransactionListItem = ResourceQuery.getFirstListItem("IsHSATransactionAllowed", screen);
        ServiceUris.getInstance().setHsaTransactionAccountsUri(hsaTransactionListItem == null ? null : hsaTransactionListItem.getUri());

        ListItem actionBaseListItem = ResourceQuery.getFirstListItem("ReceiptOrganizerItem", screen);
        ServiceUris.getInstance().setActionBaseUri(actionBaseListItem != null ? actionBaseListItem.getUri() : null);

        ListItem lookuplistItem = ResourceQuery.getFirstListItem("Documents", screen);
        ServiceUris.getInstance().setLookupUri(lookuplistItem != null ? lookuplistItem.getUri() : null);

        // Both menu-item URIs are written on every bind; the Help value is stored as returned,
        // while the Logout value is parsed with ResourceHelper.parseUri first.
        ServiceUris.getInstance().setVersionedServiceUri(ResourceQuery.getMenuItemUri(screen, "Help"));
        ServiceUris.getInstance().setConsumerServiceUri(ResourceHelper.parseUri(ResourceQuery.getMenuItemUri(screen, "Logout")));
    }

    /**
     * Delegates unchanged to ScreenActivity, as do the other one-line overrides below up to
     * hideLoadingView.
     */
    @Override
    public void reloadScreen() {
        super.reloadScreen();
    }
    @Override
    public void openUri(Uri uri, String transitionLabel, ScreenType screenType, Form postData, HashMap<String, String> extraInfo, int requestCode, NavigationSource source) {
        super.openUri(uri, transitionLabel, screenType, postData, extraInfo, requestCode, source);
    }

    @Override
    protected void saveScreenToBundle(Bundle savedInstanceState) {
        super.saveScreenToBundle(savedInstanceState);
    }

    public void onListItemClicked(ListItem listItem) {
        // Items carrying a message show it in an error dialog instead of navigating; the rest open
        // as top-level screens.
        if (listItem.listItemMessage == null)
            openListItem(listItem, NavigationSource.TopLevel);
        else {
            ErrorDialogFragment dialog = new ErrorDialogFragment();
            dialog.showTitleMessage(listItem.listItemMessage.title, listItem.listItemMessage.text);
            showDialogFragment(dialog);
        }
    }

    @Override
    public void bindScreenActivity(Screen screen, boolean isRestored) {
        setContentView(R.layout.activity_home);
        restoreScreen(screen);
        // Without the master container no home fragment is added, and homeFragment keeps its
        // earlier value.
        if (findViewById(R.id.framelayout_home_mastercontainer) != null) {
            try {
                HomeFragment fragment = new HomeFragment();

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (homeFragment != null)
                    transaction.remove(homeFragment);
                transaction.add(R.id.framelayout_home_mastercontainer, fragment);
                transaction.commitAllowingStateLoss();
                // Assigned only after the commit succeeds; an exception clears it, which skips
                // bindScreen at the end.
                homeFragment = fragment;
            }
            catch (Exception exception) {
                exception.printStackTrace();
                homeFragment = null;
            }
        }
        // Runs the commit now, so the new HomeFragment's transaction has executed before
        // homeFragment.bindScreen is called below.
        getSupportFragmentManager().executePendingTransactions();
        // ServiceUris must be filled here before getAnalyticsUri is read in the analytics block
        // below.
        bindScreenLists(screen);

        StartupState.getInstance().loadScreenSettings(screen);

        if (StartupState.getInstance().getStartupAnalyticsBundle().analyticsAllowed) {
            // bindScreenLists sets the analytics URI only when the Analytics item exists, so this
            // may be a value kept from an earlier bind.
            final String analyticsUri = ServiceUris.getInstance().getAnalyticsUri().toString();
            IdpRegistry.getInstance().fetchEndpoint(this, analyticsUri,(credentials, hasError) -> {
                if (hasError) {
                    ResultHolder<Screen> resultHolder = new ResultHolder<Screen>();
                    resultHolder.setGenericError();
                    handleObjectFromUnsuccessfulRequest(resultHolder);
                } else
                    RestRequestTask.getWithCredentials(analyticsUri, AnalyticsBundleResult.class, false, result -> {
                        // Success needs both a successful result and non-null data; otherwise any
                        // error the result carried is replaced by a generic one.
                        if (!result.isUnsuccessful() && result.data != null)
                            AnalyticsManager.getInstance().applyAnalyticsBundle(result.data, getApplicationContext());
                        else {
                            ResultHolder<AnalyticsBundleResult> errorHolder = new ResultHolder<AnalyticsBundleResult>();
                            errorHolder.setGenericError();
                            handleObjectFromUnsuccessfulRequest(errorHolder);
                        }
                    }, credentials);
            });
        }

        setupBottomNavigation(ITEM_HOME);

        if (homeFragment != null)
            homeFragment.bindScreen(screen);
    }

    @Override
    public void postFormBytes(byte[] postData, Uri uri, LoadingState loadingState) {
        super.postFormBytes(postData, uri, loadingState);
    }

    @Override
    public void bindFragmentScreen(Screen screen) {
        super.bindFragmentScreen(screen);
    }

    @Override
    public ProgressListener displayLoadingView(LoadingState loadingState, Object... paramToDisplayOnLoading) {
        return super.displayLoadingView(loadingState, paramToDisplayOnLoading);
    }

    @Override
    public void finishSuccessfully() {
        super.finishSuccessfully();
    }

    @Override
    public Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> getListItemOnClickBehaviorTypeToBehaviorMap() {
        return super.getListItemOnClickBehaviorTypeToBehaviorMap();
    }

    @Override
    public void hideLoadingView() {
        super.hideLoadingView();
    }

    /**
     *  lets the current details fragment go back if it can, otherwise pops the details fragments and reloads
     */
    @Override
    public void onBackPressed() {
        ScreenBaseFragment fragment = getDetailsFragment();

        // The details fragment handles back itself first; only when it cannot go back are details
        // fragments popped and the remaining one reloaded.
        if (fragment != null && fragment.canGoBack()) {
            fragment.goBack();
        } else {
            popDetailsFragments(true, 0);
        }
    }

    /**
     * Carries the request's type, URI, source and form from loadScreenFromUri to the response
     * handlers, which call back into the activity they are given.
     */
    private static class ScreenDataCallback<TResult, TActivity extends HomeActivity> extends ResultCallbackBase<TResult, TActivity> {

        ScreenDataCallback(TActivity activity, ScreenType screenType, Uri uri, NavigationSource source, Form previousScreenAsForm) {
            super(activity);
            this.viewType = screenType;
            this.uri = uri;
            this.navigationLevel = source;
            this.form = previousScreenAsForm;
        }

        ScreenType viewType;
        Uri uri;
        NavigationSource navigationLevel;
        Form form;

        /**
         * A successful load shows the screen with isGetDataUnsuccessful false; a null resultHolder
         * yields a fragment with no bound screen.
         */
        @Override
        public void handleGetDataIsSuccessful(ResultHolder<TResult> resultHolder, TActivity mainactivity) {
            ((HomeActivity) mainactivity).showScreenFragment(resultHolder == null ? null : (Screen) resultHolder.data, viewType, uri, false, navigationLevel, form);
        }

        @Override
        public void handleGetDataIsUnsuccessful(ResultHolder<TResult> resultHolder, TActivity mainactivity) {
            String status = resultHolder.loginResult.getStatus();
            // These two statuses also push a screen-less fragment marked unsuccessful with source
            // Other, which popDetailsFragments steps over on back; every failure, these included,
            // then goes to the shared error handling.
            if ("HSATransactionPermissionsRequired".equals(status) || "UsernamePasswordPermissionsRequired".equals(status)) {
                ((HomeActivity) mainactivity).showScreenFragment(null, viewType, uri, true, NavigationSource.Other, form);
            }
            mainactivity.handleObjectFromUnsuccessfulRequest(resultHolder);
        }
    }
}
