package com.belsavik.mobilebenefits.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.fragment.BarcodeScannerFragment;
import com.belsavik.mobilebenefits.fragment.LoadingFragment;
import com.belsavik.mobilebenefits.fragment.ProductEligibilityInfoFragment;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.network.ResultCallback;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.Intents;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.webservice.datacontract.producteligibility.ProductEligibilityInfoDto;

/**
 * Scans a product barcode and shows whether the product is eligible. The scanner fragment asks for
 * the camera permission itself; each accepted barcode is looked up on the product eligibility
 * service and the answer replaces the scanner until "Scan another" calls loadScreen again.
 */
public class ScanEligibleActivity extends NavigationActivity
        implements BarcodeScannerFragment.BarcodeScannerListener, ResultCallback<ProductEligibilityInfoDto> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        setActionBarTitle(Intents.getScreenTitle(this));

        refreshActivityState();

        // On recreation the fragment manager restores the fragment that was showing.
        if (savedInstanceState == null) {
            loadScreen();
        }
    }

    /**
     * Shows the barcode scanner.
     */
    public void loadScreen() {
        replaceFragment(BarcodeScannerFragment.newInstance());
    }

    @Override
    public void onBarcode(String value) {
        LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.loadingViewType = LoadingState.Loading;
        replaceFragment(loadingFragment);

        final String uri = ServiceUris.getInstance().buildProductInfoUri(value).toString();
        IdpRegistry.getInstance().fetchEndpoint(this, uri, (credentials, error) -> {
            if (error) {
                onCallback(new ResultHolder<ProductEligibilityInfoDto>().setGenericError());
            } else {
                RestRequestTask.getWithCredentials(uri, ProductEligibilityInfoDto.class, false, this, credentials);
            }
        });
    }

    /**
     * A fault answer comes without data and with the server's login result, which is shown before
     * the scanner comes back.
     */
    @Override
    public void onCallback(ResultHolder<ProductEligibilityInfoDto> result) {
        if (result.data != null && !result.isUnsuccessful()) {
            replaceFragment(ProductEligibilityInfoFragment.newInstance(result.data));
            return;
        }

        ErrorDialogFragment dialog = new ErrorDialogFragment();
        if (result.loginResult != null) {
            dialog.showLoginResult(result.loginResult);
        } else {
            dialog.showGenericError();
        }
        showDialogFragmentAllowingStateLoss(dialog);
        loadScreen();
    }

    private void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }
}
