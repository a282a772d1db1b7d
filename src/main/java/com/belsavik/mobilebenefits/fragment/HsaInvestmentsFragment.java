/*
 * Shows the HSA investments web page in a WebView. The page address comes from ServiceUris, which
 * the home screen fills, and each load is authorized with a bearer token fetched from IdpRegistry.
 * Inside the loaded page, navigations are handed to other apps, and load errors or a token failure
 * replace the page with a styled error message. The static InvestmentLogout sends a GET request
 * carrying the token and the WebView's cookie for the logout URI on a background task, and
 * flushCookies clears every WebView cookie.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.headers.AuthHeaders;
import com.belsavik.mobilebenefits.connection.HttpsConnector;
import com.belsavik.mobilebenefits.helper.HtmlWrapper;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Displays the HSA Investment webpage.
 */
public class HsaInvestmentsFragment extends ScreenBaseFragment {
	private WebView webView;

	/**
	 * Does nothing when no logout URI is stored, when the token fetch reports an error, or when
	 * the WebView holds no cookie for the logout address.
	 */
	public static void InvestmentLogout(Context context) {
		Uri logoutUri = ServiceUris.getInstance().getHsaInvestmentsLogoutUri();
		if (logoutUri == null) {
			return;
		}

		IdpRegistry.getInstance().fetchAccessToken(context, (String accessToken, boolean hasError) -> {
			if (!hasError) {
				String cookie = CookieManager.getInstance().getCookie(logoutUri.toString());
				if (cookie != null) {
					new HsaInvestmentLogoutTask(logoutUri, accessToken, cookie).execute();
				}
			}
		});
	}

	private void LoadErrorText() {
		// A token fetch can fail after the user has left the screen; there is no page then.
		if (getContext() == null) return;
		String errorText = HtmlWrapper.wrapInStyledDiv(getString(R.string.hsainvestments_errormessage));

		webView.loadData(errorText, "text/html", null);
	}

	/**
	 * CookieManager is a single shared store, so this removes the cookies of every WebView in the
	 * app. flush then writes the cleared state to storage.
	 */
	public static void flushCookies() {
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.removeAllCookies(null);
		cookieManager.flush();
	}

	@Override
	public void bindScreen(Screen screen) {
		if (getContext() == null) return;

		this.screen = screen;
		if (this.view == null) return;

		// The address is read from ServiceUris each time the screen is bound, so it must have been
		// stored before this screen opens.
		String HSAInvestmentsUrl = ServiceUris.getInstance().getHsaInvestmentsUri().toString();
		webView = view.findViewById(R.id.webview_hsainvestments);

		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled for the investments page. The plain client keeps the error text
		// inside the WebView when the address is invalid.
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());

		if (!URLUtil.isValidUrl(HSAInvestmentsUrl)) {
			LoadErrorText();
		} else {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					// Every navigation started from the page is sent to an external app and
					// refused here (by returning true), so only the initial authorized load stays
					// in this WebView.
					Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
					view.getContext().startActivity(intent);
					return true;
				}

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					// The request-based callback also fires for sub-resources such as images, so
					// any failed resource replaces the whole page with the error text.
					LoadErrorText();
				}
			});

			// The token arrives asynchronously. The Authorization header applies to this one load,
			// which is why links are not followed inside the WebView.
			IdpRegistry.getInstance().fetchAccessToken(getContext(), (String accessToken, boolean hasError) -> {
				if (hasError) {
					LoadErrorText();
				} else {
					Map<String, String> additionalHeaders = new HashMap<>();
					additionalHeaders.put("Authorization", AuthHeaders.bearerAuth(accessToken));

					webView.loadUrl(HSAInvestmentsUrl, additionalHeaders);
				}
			});
		}

		super.bindScreen(screen);
	}

	@Override
	public boolean canGoBack() {
		return webView != null && webView.canGoBack();
	}

	@Override
	public String getAnalyticsScreenKey() {
		return "ViewHsaInvestment";
	}

	@Override
	public ListView getListView() {
		return null;
	}

	@Override
	BaseAdapter getNewBaseAdapter(List<ScreenList> screenListList) {
		return null;
	}

	@Override
	public void goBack() {
		// Unlike canGoBack, this assumes bindScreen has already assigned the WebView.
		webView.goBack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_hsainvestments, container, false);
		// Binding runs before the back button is set up, so a failed token fetch can show the
		// error text as soon as the view exists.
		bindScreen();

		MaterialButton buttonBack = view.findViewById(R.id.button_hsainvestments_back);
		ThemeColorizer.tintRaisedButton(buttonBack);
        // The back button is shown only when hosted by HomeActivity, where it triggers the
        // activity's normal back handling.
        if (getActivity() instanceof HomeActivity) {
            buttonBack.setOnClickListener(view -> getActivity().onBackPressed());
        } else {
            buttonBack.setVisibility(View.GONE);
        }
		return view;
	}

	/**
	 * A static class, so the pending request holds no reference to the fragment or its context.
	 */
	private static class HsaInvestmentLogoutTask extends AsyncTask<Void, Void, Void> {
		private String accessToken;
		private Uri uri;
		private String cookie;

		private HsaInvestmentLogoutTask(Uri uri, String accessToken, String cookie) {
			this.uri = uri;
			this.accessToken = accessToken;
			this.cookie = cookie;
		}

		@Override
		protected Void doInBackground(Void... args) {
			try {
				HttpsURLConnection logoutConnection = HttpsConnector.openConnection(uri);
				logoutConnection.setRequestMethod("GET");
				logoutConnection.setRequestProperty("Authorization", AuthHeaders.bearerAuth(accessToken));
				// Send the web view's cookie along with the logout request.
				logoutConnection.setRequestProperty("Cookie", cookie);
				logoutConnection.connect();
				// Reading the response message forces the request to be sent; the response itself
				// is ignored, and an IOException is only printed.
				logoutConnection.getResponseMessage();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
