package com.belsavik.mobilebenefits.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.CustomAlertDialog;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.producteligibility.AdditionalInfoDto;
import com.belsavik.mobilebenefits.webservice.datacontract.producteligibility.ProductEligibilityInfoDto;

public class ProductEligibilityInfoFragment extends BaseFragment {
  private static final String ARG_PRODUCT_INFO = "product_info";
  /**
   * Screens at least this many density-independent pixels wide count as tablets and get fixed
   * button widths.
   */
  private static final double MIN_TABLET_WIDTH_DP = 600;

  /**
   * Assumes the fragment was made by newInstance; otherwise getArguments or the DTO can be null.
   */
  private ProductEligibilityInfoDto getProductInfo() {
    return (ProductEligibilityInfoDto) getArguments().getSerializable(ARG_PRODUCT_INFO);
  }

  public static ProductEligibilityInfoFragment newInstance(ProductEligibilityInfoDto productInfo) {
    Bundle args = new Bundle();
    args.putSerializable(ARG_PRODUCT_INFO, productInfo);

    ProductEligibilityInfoFragment fragment = new ProductEligibilityInfoFragment();
    fragment.setArguments(args);

    return fragment;
  }

  private void onAdditionalInfoLink(AdditionalInfoDto additionalInfo) {
    // Warn the user that the additional info redirect link may lead to an external site.
    final CustomAlertDialog fragment = new CustomAlertDialog();
    // Runs only on the positive choice; it dismisses the dialog first, then hands the redirect URL
    // to whatever app handles ACTION_VIEW.
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();

        // Redirect externally
        Intent externalIntent = new Intent(Intent.ACTION_VIEW);
        externalIntent.setData(Uri.parse(additionalInfo.redirectUrl));
        startActivity(externalIntent);
      }
    };

    // The link label becomes the dialog's title text, with the shared external-link warning as its
    // message.
    fragment.configure(additionalInfo.label, getString(R.string.externallink_dialogmessage), dialogListener, getString(android.R.string.ok), getString(android.R.string.cancel));

    NavigationActivity activity = (NavigationActivity) getActivity();
    activity.showDialogFragment(fragment);
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_producteligibilityinfo, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Context context = getContext();
    if (context == null) return;

    final ProductEligibilityInfoDto info = getProductInfo();

    // Set the status icon based on whether it is eligible or questionable or error.
    // Also set the color tint.
    @DrawableRes int icon;
    @ColorRes int color;
    // Eligible is tested first, so a result flagged both eligible and questionable shows as
    // eligible; neither flag means error.
    if (info.isEligible) {
      icon = R.drawable.producteligibilityinfo_eligible;
      color = R.color.producteligibilityinfo_eligible;
    }
    else if (info.isQuestionable) {
      icon = R.drawable.producteligibilityinfo_questionable;
      color = R.color.producteligibilityinfo_questionable;
    }
    else {
      icon = R.drawable.producteligibilityinfo_error;
      color = R.color.producteligibilityinfo_error;
    }
    ImageView imageView = view.findViewById(R.id.imageview_producteligibilityinfo_statusicon);
    // The tint list is set on the ImageView, so it applies to the drawable set on the next line.
    imageView.setImageTintList(ContextCompat.getColorStateList(context, color));
    imageView.setImageDrawable(ContextCompat.getDrawable(context, icon));

    // Set the status message
    TextView textView = view.findViewById(R.id.textview_producteligibilityinfo_sigisresponse);
    textView.setText(info.statusMessage);

    // Set up the link to the additional info.
    final AdditionalInfoDto additionalInfo = info.additionalInfo;
    MaterialButton additionalInfoButton = view.findViewById(R.id.button_producteligibilityinfo_sigisadditionalinfo);
    TextView additionalInfoTextView = view.findViewById(R.id.textview_producteligibilityinfo_sigisadditionalinfo);
    // With no additional info, visibility is not changed here, so the layout's own setting decides
    // what shows.
    if (additionalInfo != null) {
      additionalInfoButton.setVisibility(View.VISIBLE);
      additionalInfoTextView.setVisibility(View.VISIBLE);
      additionalInfoButton.setText(getString(R.string.producteligibilityinfo_barcodeadditionalinfovisitformat, additionalInfo.label));

      additionalInfoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onAdditionalInfoLink(additionalInfo);
        }
      });
    }

    // Set up the link to the copyright info
    MaterialButton copyrightButton = view.findViewById(R.id.button_producteligibilityinfo_sigiscopyright);
    copyrightButton.setText(info.copyrightTitle);
    if (!TextUtils.isEmpty(info.copyrightUrl)) {
      copyrightButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Open the copyright link as an Html screen within this App
          Uri uri = ResourceHelper.parseUri(info.copyrightUrl);
          NavigationActivity navigationActivity = (NavigationActivity) getActivity();
          navigationActivity.openUri(uri, info.copyrightTitle, ScreenType.Html, NavigationActivity.NavigationSource.Other);
        }
      });
    }

    // Set up the 'Scan Another' at the bottom.
    MaterialButton scanAnotherButton = view.findViewById(R.id.button_producteligibilityinfo_scananother);

    // Set a minimum width if on tablet
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // Width in dp is pixels divided by density: 1080 px at density 2.625 is about 411 dp, below
    // 600, while 1600 px at density 2.0 is 800 dp and gets fixed widths.
    double dpWidth = displayMetrics.widthPixels / displayMetrics.density;
    if (dpWidth >= MIN_TABLET_WIDTH_DP) {
      // getDimension gives pixels as a float, truncated here to an int for the layout params.
      int width = (int) getResources().getDimension(R.dimen.size_all_widecoloredbutton);
      scanAnotherButton.getLayoutParams().width = width;
      copyrightButton.getLayoutParams().width = width;
      additionalInfoButton.getLayoutParams().width = width;
    }

    // The scan button gets the raised style, while the two link buttons use the plain tint.
    ThemeColorizer.tintRaisedButton(scanAnotherButton);
    ThemeColorizer.tintButton(additionalInfoButton);
    ThemeColorizer.tintButton(copyrightButton);
    scanAnotherButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Asks the host activity to load its scan screen again.
        ScanEligibleActivity activity = (ScanEligibleActivity) getActivity();
        activity.loadScreen();
      }
    });
  }

  @Override
  public String getAnalyticsScreenName() {
    // The analytics name comes from the result DTO, so it can differ from one result to the next.
    ProductEligibilityInfoDto info = getProductInfo();
    return info.analyticsScreenName;
  }
}
