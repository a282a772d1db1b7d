/*
 * Loads a document to accept (an agreement, a repayment disclaimer or HSA transaction
 * disclaimers), shows it in a scrolling WebView and posts the caller's form once the user has
 * accepted it. onCreate reads the title, the document URL and an optional serialized Form from the
 * arguments. onCreateView resolves credentials through IdpRegistry and GETs the document, with the
 * DTO class picked from the URL and the fragment itself as the callback. onCallback wraps the
 * result in an AcceptDocumentModel, which supplies the HTML, labels, messages, optional Base64
 * image and submit URL. Submitting needs hasRead and the checked box, may first save the image to
 * MediaStore (asking for storage permission with request code 2), and then POSTs the form with
 * PostResponse handling the reply.
 */
package com.belsavik.mobilebenefits.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.CustomAlertDialog;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.network.ResultCallback;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.RateTheAppManager;
import com.belsavik.mobilebenefits.view.ScrollingWebView;
import com.belsavik.mobilebenefits.webservice.datacontract.agreement.AgreementDto;
import com.belsavik.mobilebenefits.webservice.datacontract.agreement.RepaymentDisclaimerDto;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaTransactionDisclaimersDto;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Objects;

/**
 * This fragment allows user to accept a document, including
 * - agreements
 * - repayment disclaimers
 * - and disclaimers for HSA transactions.
 * This is done by presenting user with scrollable rich text and a series of controls
 * to confirm their acceptance and save the document as an image for future offline reference.
 */
public class AcceptDocumentFragment<T> extends Fragment implements ResultCallback<T>
{
	// Incoming arguments
	public static final String DOCUMENT_TITLE_KEY = "TitleId";
	/**
	 * The value is both the GET endpoint and the input to the substring matching in
	 * getDocumentDataClass.
	 */
	public static final String DOCUMENT_URI_KEY = "DocumentUri";
	public static final String PREVIOUS_SCREEN_AS_FORM_KEY = "PreviousScreenAsForm";
	/**
	 * When true, getDocumentDataClass returns AgreementDto whatever the URL contains.
	 */
	public static final String ArgumentKey_IsExpectedReturnTypeAgreementDto = "ArgumentKey_IsExpectedReturnTypeAgreementDto";

	// Local variables
	private String documentTitleText;
	private String documentUrl;
	private Form submitForm; // This will be an empty form if arguments did not contain PREVIOUS_SCREEN_AS_FORM_KEY key
	/** Is the document data expected to be deserialized as AgreementDto. */
	private boolean isExpectedReturnTypeAgreementDto;
	/** False if user did not scroll through the entire document. Submitting is then refused with a reminder. */
	private boolean hasRead = false;

	// Instance variables
	private AcceptDocumentModel model;
	/**
	 * These views are assigned in onCreateView before the document fetch starts there, so
	 * onCallback and the click listeners can use them.
	 */
	private TextView loadingText;
	private ViewGroup userInputLayout;
	private ScrollingWebView webView;
	private MaterialButton submitButton;
	private CheckBox agreementCheckBox;
	private CheckBox saveAsImageCheckBox;

	// Instance variables for dealing with callbacks
	private AcceptDocumentFragment<T>.PostResponse _postResponseCallback = new PostResponse();

	/**
	 * Both the submit click and the rationale dialog request this with request code 2, the only
	 * code onRequestPermissionsResult acts on.
	 */
	private static final String[] WRITE_EXTERNAL_STORAGE_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** Populate WebView with HTML obtained from supplied HashMap. */
	private void  bindHtmlWebView(HashMap<String, String> dataRow)
	{
		// "Text" must match the key AcceptDocumentModel.setDocumentHtml() stores. A null value
		// leaves the WebView empty, but the controls are still shown.
		String htmlText = dataRow.get("Text");
		if (htmlText != null) {
			// The asset base URL lets the HTML refer to files in the app's assets folder by
			// relative path.
			webView.loadDataWithBaseURL("file:///android_asset", htmlText, "text/html", "utf-8", null);
			// Plain text is shown at 300% with no zoom controls; markup is shown at 120% with
			// built-in zoom controls.
			if (isPlainText(htmlText)) {
				webView.getSettings().setBuiltInZoomControls(false);
				webView.setInitialScale(300);
			}
			else {
				webView.getSettings().setBuiltInZoomControls(true);
				webView.setInitialScale(120);
			}
		}
	}

	/**
	 * Treats the string as plain text when rendering it as legacy HTML and taking its text gives
	 * back the same string; for example "<b>Agree</b>" becomes "Agree", so it counts as HTML.
	 */
	private boolean isPlainText(String html) {
		return html.equals(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString());
	}

	/**
	 * Casts the host to NavigationActivity, so this fragment has to be hosted by one.
	 */
	private void displayDefaultErrorDialog()
	{
		ErrorDialogFragment dialog = new ErrorDialogFragment();
		dialog.showGenericError();
		((NavigationActivity)getActivity()).showDialogFragment(dialog);
	}

	/**
	 * Shown when the image could not be saved: the positive button submits without the image,
	 * while cancel leaves the screen as it is and submits nothing.
	 */
	private void displayYesNoDialogFragment()
	{
		final CustomAlertDialog dialog = new CustomAlertDialog();
		dialog.configure(
				getString(R.string.acceptdocument_cannotsaveimagetitle),
				model.getDocumentImageCannotBeSavedMessage(),
				(dialogInterface, which) -> {
					// Closes the dialog before submit() replaces the screen with the loading view.
					dialog.dismiss();
					submit();
				},
				getString(R.string.acceptdocument_submit),
				getString(android.R.string.cancel)
		);
		((NavigationActivity) getActivity()).showDialogFragment(dialog);
	}

	/**
	 * Order matters: "Agreement", "RealignAndUpdate/Disclaimer" or the argument flag give
	 * AgreementDto, then "RepaymentDisclaimer" gives RepaymentDisclaimerDto, and any other URL
	 * falls back to HsaTransactionDisclaimersDto. For example, ".../RealignAndUpdate/Disclaimer"
	 * yields AgreementDto.
	 */
	private Class getDocumentDataClass()
	{
		if (documentUrl.contains("Agreement")
				|| documentUrl.contains("RealignAndUpdate/Disclaimer")
				|| isExpectedReturnTypeAgreementDto)
			return AgreementDto.class;
		else if (documentUrl.contains("RepaymentDisclaimer"))
			return RepaymentDisclaimerDto.class;
		else
			return HsaTransactionDisclaimersDto.class;
	}

	/**
	 * A simplistic version of MediaStore.Images.Media.insertImage().
	 * Returns the content URI of the stored JPEG as a String, or null if it could not be stored.
	 */
	private static String insertImage(ContentResolver cr, Bitmap source, String title, String description)
	{
		// Metadata for the new MediaStore row; DATE_TAKEN is the current time in epoch
		// milliseconds.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

		Uri uri = null;
		try {
			// The insert creates the row and returns its content URI first; the pixels are written
			// afterwards through an output stream opened on that URI.
			uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (source != null) {
				OutputStream imageOutput = cr.openOutputStream(uri);
				try {
					// Writes at full JPEG quality; the finally block closes the stream even if
					// compress throws.
					source.compress(Bitmap.CompressFormat.JPEG, 100, imageOutput);
				} finally {
					imageOutput.close();
				}
			} else {
				// A null bitmap (undecodable bytes) leaves an empty row, so it is deleted and null
				// is returned to report failure.
				cr.delete(uri, null, null);
				uri = null;
			}
		} catch (Exception e) {
			// Any failure while writing removes the partly created row, so no empty image entry is
			// left behind.
			if (uri != null) {
				cr.delete(uri, null, null);
				uri = null;
			}
		}
		return uri != null ? uri.toString() : null;
	}

	private void submit()
	{
		// Returns without submitting when the fragment is not attached.
		if(getContext() == null)
			return;

		((NavigationActivity) getActivity()).displayLoadingView(LoadingState.SubmittingHsaDistribution);

		// Credentials are resolved for the submit URL before posting; a failure shows the generic
		// error dialog instead.
		IdpRegistry.getInstance().fetchEndpoint(getContext(), model.getSubmitUrl(), (credentials, errorOccurred) -> {
			if (errorOccurred)
				displayDefaultErrorDialog();
			else {
				// Posts the serialized form and expects a ConsumerLoginResult. The monitoring flag
				// comes from the HSA DTO and is false for the other types. The reply goes to
				// PostResponse, because the fragment's own onCallback handles the document GET.
				RestRequestTask.postBytesWithOptions(model.getSubmitUrl(), submitForm.toByteArray(), ConsumerLoginResult.class, false, model.shouldMonitorTransactionOnSubmit, _postResponseCallback, credentials);
			}
		});
	}

	/**
	 * Returns false when the model has no image (for example, HSA disclaimers without an image
	 * DTO) or the MediaStore write fails; callers then offer displayYesNoDialogFragment.
	 */
	private boolean trySaveImage()
	{
		if (model.getDocumentAsImageAsBase64String() == null) {
			return false;
		}
		byte[] docImageBytes = Base64.decode(model.getDocumentAsImageAsBase64String(), Base64.DEFAULT);
		// decodeByteArray yields null for bytes that are not an image; insertImage turns that into
		// a failure.
		Bitmap docImageBitmap = BitmapFactory.decodeByteArray(docImageBytes, 0, docImageBytes.length);

		ContentResolver cr = getContext().getContentResolver();
		String imagePath = insertImage(cr, docImageBitmap, documentTitleText, documentTitleText);
		return imagePath != null;
	}

	////////////////////////////////////////////
	// Lifecycle methods
	////////////////////////////////////////////

	/**
	 * Optional fragment arguments:
	 * - DOCUMENT_TITLE_KEY
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = this.getArguments();
		// Arguments are required for the URL, so a missing bundle fails immediately instead of
		// later.
		if (arguments == null)
			throw new IllegalArgumentException("Fragment arguments were not found. Use setArguments().");

		documentTitleText = arguments.getString(DOCUMENT_TITLE_KEY);
		documentUrl = arguments.getString(DOCUMENT_URI_KEY);

		// getBoolean returns false when the key is absent, so URL matching alone then picks the
		// DTO class.
		isExpectedReturnTypeAgreementDto = arguments.getBoolean(AcceptDocumentFragment.ArgumentKey_IsExpectedReturnTypeAgreementDto);
		Form previousScreenForm = (Form) arguments.getSerializable(AcceptDocumentFragment.PREVIOUS_SCREEN_AS_FORM_KEY);
		submitForm = (previousScreenForm == null) ? new Form() : previousScreenForm;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_acceptdocument, container, false);

		// Cache some references to views
		loadingText = v.findViewById(R.id.textview_acceptdocument_loading);
		// Hidden (GONE) until onCallback confirms that document data arrived.
		userInputLayout = v.findViewById(R.id.linearlayout_acceptdocument_userinput);
		TextView titleTextView = v.findViewById(R.id.textview_acceptdocument_title);

		titleTextView.setText(documentTitleText);
		ThemeColorizer.tintTitleBar(titleTextView);
		webView = v.findViewById(R.id.scrollingwebview_acceptdocument);
		submitButton = v.findViewById(R.id.button_acceptdocument_submit);
		agreementCheckBox = v.findViewById(R.id.checkbox_acceptdocument_accept);
		// By default, everything is hidden except Loading text
		saveAsImageCheckBox = v.findViewById(R.id.checkbox_acceptdocument_saveimage);
		saveAsImageCheckBox.setVisibility(View.INVISIBLE);

		// Starting state of this fragment is when data is loading
		loadingText.setVisibility(View.VISIBLE);
		ThemeColorizer.tintPrimaryText(loadingText);
		userInputLayout.setVisibility(View.GONE);
		ThemeColorizer.tintCheckBox(agreementCheckBox);
		ThemeColorizer.tintRaisedButton(submitButton);
		// The submit button stays hidden until onCallback has built the model it depends on for
		// its messages.
		submitButton.setVisibility(View.INVISIBLE);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView)
			{
                // Both the scroll tracking and the checkbox must pass; model is non-null here
                // because the button only becomes visible after onCallback.
                if( !hasRead || !agreementCheckBox.isChecked() ) {
                    Toast.makeText(getActivity(), model.getInvalidFormMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                if( saveAsImageCheckBox.isChecked() ) {
                    // Without the permission the click stops here; the flow resumes in
                    // onRequestPermissionsResult once the user answers.
                    if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?
                        if( shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                            new RequestPermissionRationaleDialog().show(getChildFragmentManager(), "Dialog");
                        }
                        else {
                            // Request code 2 must match the check in onRequestPermissionsResult.
                            requestPermissions(WRITE_EXTERNAL_STORAGE_PERMISSION, 2);
                        }
                        return;
                    }

                    // If saving fails, the user is asked whether to submit without the image
                    // instead of submitting silently.
                    if( !trySaveImage() ) {
                        displayYesNoDialogFragment();
                        return;
                    }
                }

                // Reached when no image was requested or the image was saved.
                submit();
            }
        });

		// On Android, home button results in a generic back navigation
		MaterialButton backButton = v.findViewById(R.id.button_acceptdocument_back);
		ThemeColorizer.tintRaisedButton(backButton);

		// The back button works only in a HomeActivity host; in any other host it is removed from
		// the layout.
		if(getActivity() instanceof HomeActivity)
		{
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					getActivity().onBackPressed();
				}
			});
		}
		else
			backButton.setVisibility(View.GONE);

		// -----------------------------------------------------------------------------
		// Load the document data that drives the UI
		// -----------------------------------------------------------------------------

		if(getContext() == null)
			return v;

		// Credentials for the document URL come first; the GET then reports back to this
		// fragment's onCallback.
		IdpRegistry.getInstance().fetchEndpoint(getContext(), documentUrl, (credentials, errorOccurred) -> {
			if (errorOccurred)
				displayDefaultErrorDialog();
			else {
				RestRequestTask.getWithCredentials(documentUrl, getDocumentDataClass(), false, this, credentials);
			}
		});

		return v;
	}

	////////////////////////////////////////////
	// ResultCallback methods
	////////////////////////////////////////////

	@Override
	public void onCallback(ResultHolder<T> result)
	{
		// The model is built even when result.data is null; its fields then stay null and the else
		// branch below runs.
		model = new AcceptDocumentModel(result.data, documentUrl, this.getContext());

		AnalyticsManager.getInstance().trackRawScreen(model.getAnalyticsScreenName());

		loadingText.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);

		// Is our response populated with data?
		if( model != null && model.getDocumentDataSource() != null ) {
			webView.setVisibility(View.VISIBLE);
			// Only row 0 is used, and setDocumentHtml always stores exactly one row; the raw cast
			// bridges the model's CharSequence values and bindHtmlWebView's String map.
			bindHtmlWebView((HashMap) model.getDocumentDataSource().get(0));
			// Counts as read unless the content turns out to be scrollable
			hasRead = true;
			// Runs on draw: if the content is taller than the view (say 2400 versus 1200), hasRead
			// is reset and the listener removes itself, so the check happens once; shorter content
			// stays marked as read.
			webView.setOnDrawIsContentScrollableListener(new ScrollingWebView.ContentScrollableListener(){
				@Override
				public void onDrawIsContentScrollable(int contentHeight, int webViewHeight) {
					// If content is scrollable, refuse submitting until complete scroll
					if(contentHeight > webViewHeight) {
						hasRead = false;
						webView.setOnDrawIsContentScrollableListener(null);
					}
				}
			});
			// Only overscrolling at the bottom (not the top) marks the document as read
			ScrollingWebView.OverScrollListener currentListener = new ScrollingWebView.OverScrollListener() {
				@Override
				public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
					// A vertical clamp with a nonzero scrollY means the user hit the bottom edge;
					// the listener then removes itself, so hasRead stays true.
					if (clampedY && scrollY != 0) {
						hasRead = true;
						webView.setOnOverScrolledListener(null);
					}
				}
			};
			webView.setOnOverScrolledListener(currentListener);

			userInputLayout.setVisibility(View.VISIBLE);
			saveAsImageCheckBox.setText(model.getSaveImageLabelText());
			saveAsImageCheckBox.setVisibility(View.VISIBLE);
			submitButton.setText(model.getSubmitButtonText());
			submitButton.setVisibility(View.VISIBLE);
		}
		else {
			// A failed request shows the server's login result; a successful one that carried no
			// usable data gets the generic error.
			if( result.isUnsuccessful() ) {
				ErrorDialogFragment dialog = new ErrorDialogFragment();
				dialog.showLoginResult(result.loginResult);
				((NavigationActivity) getActivity()).showDialogFragment(dialog);
			}
			else
				displayDefaultErrorDialog();
		}
	}

	/**
	 * Separate callback for the POST reply, since the fragment already implements
	 * ResultCallback<T> for the document GET.
	 */
	class PostResponse implements ResultCallback<ConsumerLoginResult>
	{
		private void processResult(ConsumerLoginResult login)
		{
			// When the fragment is detached the activity is null and the reply is ignored.
			NavigationActivity activity = (NavigationActivity) getActivity();
			if(activity != null)
			{
				// This will get passed as the result to whoever opened this Activity
				if(login.getIsSuccessful())
					activity.setResult(Activity.RESULT_OK);

				// If the message is empty or null, we go back. Otherwise we show it.
				if(login.getMessage() == null || login.getMessage().isEmpty())
					activity.onBackPressed();
				else
					activity.showLoginResult(login, getString(R.string.acceptdocument_dialogtitlehsatransactionsubmitted));
			}
		}

		/**
		 * Order of cases: a missing result gives the generic error; success goes to processResult;
		 * HSA monitoring challenge and logout statuses get special handling; anything else shows
		 * the login result as an error.
		 */
		@Override
		public void onCallback(ResultHolder<ConsumerLoginResult> result)
		{
			// Validate login results
			if (result == null || result.loginResult == null)
				displayDefaultErrorDialog();
			else {
				ConsumerLoginResult loginResult = result.loginResult;

				if (loginResult.getIsSuccessful()) {
					// Only HSA transactions count as successful transactions for the rate-the-app
					// prompt.
					if(getContext() != null && model.isHsaTransaction)
						RateTheAppManager.getInstance(getContext()).indicateSuccessfulTransaction();
					processResult(result.loginResult);
				} else if (model.isHsaTransaction && "TransactionMonitoringChallenge".equals(result.loginResult.getStatus()))
					((NavigationActivity) Objects.requireNonNull(getActivity())).openUriWithMonitoring(Uri.parse(result.loginResult.link.uri), result.loginResult.link.screenTitle, ScreenType.Generic, submitForm, model.getSubmitUrl(), false, NavigationActivity.NavigationSource.Other);
				else if (model.isHsaTransaction && "TransactionMonitoringLogOut".equals(result.loginResult.getStatus())) {
					// The server's message is shown before the session is ended.
					Toast.makeText(getContext(), result.loginResult.getMessage(), Toast.LENGTH_SHORT).show();
					NavigationActivity.logout(getContext());
				// Show a useful error message to user
				}
				else {
					ErrorDialogFragment dialog = new ErrorDialogFragment();
					dialog.showLoginResult(result.loginResult, true);
					((NavigationActivity) Objects.requireNonNull(getActivity())).showDialogFragment(dialog);
				}
			}
		}
	}

	/**
	 * Not cancelable, so the user must choose: OK requests the permission again through the parent
	 * fragment, while cancel finishes the whole activity. The public no-argument constructor lets
	 * the framework recreate the dialog.
	 */
	static class RequestPermissionRationaleDialog extends DialogFragment {
		public RequestPermissionRationaleDialog() {
			this.setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.permissions_rationalestorage)
					.setTitle(R.string.permissions_dialogtitle)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						dialog.dismiss();
						// The parent fragment is found because the dialog is shown with
						// getChildFragmentManager.
						AcceptDocumentFragment parentFragment = (AcceptDocumentFragment) getParentFragment();
						if (parentFragment != null)
							parentFragment.requestPermissions(WRITE_EXTERNAL_STORAGE_PERMISSION, 2);
					})
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
						dialog.dismiss();
						Activity activity = getActivity();
						if (activity != null)
							activity.finish();
					})
					.create();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only code 2 is handled. Empty grantResults (an interrupted request) does nothing; a
		// grant followed by a successful save submits, and a denial or a failed save offers
		// submitting without the image.
		if(requestCode == 2) {
			if(grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED && trySaveImage()) {
					submit();
				} else {
					displayYesNoDialogFragment();
				}
			}
		}
	}
}
