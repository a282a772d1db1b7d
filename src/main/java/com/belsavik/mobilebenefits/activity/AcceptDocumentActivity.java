/*
 * Hosts an AcceptDocumentFragment, choosing its title and document URI from the ScreenType carried
 * by the intent. onCreate sets the bar title and then calls setup, while createFragment packs
 * TitleId and DocumentUri into the fragment's arguments. For the disclaimer types it also adds the
 * previous Form.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.fragment.AcceptDocumentFragment;
import com.belsavik.mobilebenefits.support.Intents;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;

public class AcceptDocumentActivity extends FragmentHostActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        ScreenType type = Intents.getViewType(this);
        // Both HSA disclaimer types share the HSA transaction title; every other type, repayment
        // and investment disclaimers included, gets the accept-document title.
        boolean hsaDisclaimer = type == ScreenType.HsaContributionDisclaimer || type == ScreenType.HsaDistributionDisclaimer;
        String title = hsaDisclaimer ? getString(R.string.all_hsatransactiontitle) : getString(R.string.acceptdocument_title);
        setActionBarTitle(title);

        setup(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only on creation.
        refreshActivityState();
    }

    @Override
    protected Fragment createFragment() {
        AcceptDocumentFragment fragment = new AcceptDocumentFragment();
        Uri documentUri;
        Bundle args = new Bundle();
        Form previousForm = Intents.getPreviousForm(this);
        ScreenType type = Intents.getViewType(this);
        if (type == ScreenType.HsaContributionDisclaimer) {
            args.putString("TitleId",
                    this.getString(R.string.acceptdocument_hsacontributiondisclaimertitle));
            documentUri = ServiceUris.getInstance().getHsaContributionDisclaimerUri();
            args.putString("DocumentUri", documentUri.toString());
            args.putSerializable("PreviousScreenAsForm", previousForm);
        } else if (type == ScreenType.HsaDistributionDisclaimer) {
            args.putString("TitleId",
                    this.getString(R.string.acceptdocument_hsadistributiondisclaimertitle));
            documentUri = ServiceUris.getInstance().getConsumerServiceUri();
            args.putString("DocumentUri", documentUri.toString());
            args.putSerializable("PreviousScreenAsForm", previousForm);
        } else if (type == ScreenType.RepaymentDisclaimer) {
            args.putString("TitleId",
                    this.getString(R.string.acceptdocument_repaymentdisclaimerrtitle));
            documentUri = ServiceUris.getInstance().getRepaymentDisclaimerUri();
            args.putString("DocumentUri", documentUri.toString());
            args.putSerializable("PreviousScreenAsForm", previousForm);
        } else if (type == ScreenType.InvestmentsRealignAndUpdateDisclaimer) {
            // The two investment disclaimers take their title from the intent rather than from a
            // string resource.
            args.putString("TitleId", Intents.getScreenTitle(this));
            documentUri = ServiceUris.getInstance().getRealignAndUpdateDisclaimerUri();
            args.putString("DocumentUri", documentUri.toString());
            args.putSerializable("PreviousScreenAsForm", previousForm);
        } else if (type == ScreenType.InvestmentsRealignDisclaimer) {
            args.putString("TitleId", Intents.getScreenTitle(this));
            documentUri = Intents.getDataUri(this);
            args.putString("DocumentUri", documentUri.toString());
            args.putSerializable("PreviousScreenAsForm", previousForm);
            // Only this branch sets the flag; every other type leaves it out of the bundle.
            args.putBoolean("ArgumentKey_IsExpectedReturnTypeAgreementDto", true);
        } else {
            // Any other type, Generic for example, gets the intent's title and data URI but no
            // previous Form.
            args.putString("TitleId", Intents.getScreenTitle(this));
            documentUri = Intents.getDataUri(this);
            args.putString("DocumentUri", documentUri.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

}
