/*
 * Shows a chart. A loading fragment fills the container while credentials for the data URI are
 * fetched, and then a GET for a Chart runs with them. onCallback either swaps in a ChartFragment
 * or shows an error and finishes. The activity itself is the ResultCallback for that request.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.fragment.ChartFragment;
import com.belsavik.mobilebenefits.fragment.LoadingFragment;
import com.belsavik.mobilebenefits.network.ResultCallback;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.Intents;
import com.belsavik.mobilebenefits.webservice.datacontract.chart.Chart;

public class ChartActivity extends NavigationActivity implements ResultCallback<Chart> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        String title = Intents.getScreenTitle(this);
        setActionBarTitle(title);

        refreshActivityState();

        // Shown at once, so the container is not empty while the endpoint and the chart load.
        LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.loadingViewType = LoadingState.Loading;
        this.replaceFragment(loadingFragment);

        final Uri uri = Intents.getDataUri(this);
        // Appends showTitle=false to any query already present; for example, a data URI with query
        // id=5 becomes id=5&showTitle=false.
        Uri chartUri = uri.buildUpon().appendQueryParameter("showTitle", "false").build();
        IdpRegistry.getInstance().fetchEndpoint(this, chartUri.toString(), (credentials, error) -> {
            // On an endpoint error no request is sent from here; only the error dialog is shown.
            if(error) {
                showGenericErrorDialog();
            }
            else {
                // Uses the same showTitle=false URI that was passed to fetchEndpoint, and this
                // activity receives the result in onCallback.
                RestRequestTask.getWithCredentials(chartUri.toString(), Chart.class, false, this, credentials);
            }
        });
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Allowing state loss lets the swap go through even when it lands after the activity has
        // saved its state, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCallback(ResultHolder<Chart> result) {
        // A null result, one without a chart (a failed request) and an unsuccessful one are handled
        // alike: the error message is shown and the activity finishes.
        if (result != null && result.data != null && !result.isUnsuccessful()) {
            Chart chartDto = result.data;
            // Replaces the loading fragment in the same container.
            this.replaceFragment(ChartFragment.getInstance(chartDto));
        } else {
            this.showErrorMessage(getString(R.string.screen_charterrormessage));
            this.finish();
        }
    }

    private void showGenericErrorDialog() {
        ErrorDialogFragment errorDialog = new ErrorDialogFragment();
        errorDialog.showGenericError();
        showDialogFragment(errorDialog);
    }
}
