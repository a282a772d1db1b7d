/*
 * Turns the DTO that AcceptDocumentFragment fetched into what its screen shows and sends: one HTML
 * row, an optional Base64 image, the submit URL, the analytics name, and localized labels and
 * messages. The constructor matches the exact runtime class against three DTO types; a null or any
 * other object leaves every field null and both flags false, which the fragment treats as a failed
 * load. Only HSA transaction disclaimers set isHsaTransaction and the monitoring flag.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Context;

import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.webservice.datacontract.agreement.AgreementDto;
import com.belsavik.mobilebenefits.webservice.datacontract.agreement.RepaymentDisclaimerDto;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaTransactionDisclaimersDto;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaTransactionDisclaimersImageDto;

import java.util.ArrayList;
import java.util.HashMap;

class AcceptDocumentModel<T>
{
	/**
	 * Compared exactly and case-sensitively with the agreement header to choose the disclaimer
	 * reminder over the agreement reminder.
	 */
	private static final String SIGIS_EULA_HEADER = "SIGIS End User License Agreement";

	/**
	 * Always holds exactly one map once a DTO matched, keyed by "Text".
	 */
	private ArrayList<HashMap<String, CharSequence>> documentDataSource;
	private String documentAsImageAsBase64String;
	private String documentImageCannotBeSavedMessage;
	private String invalidFormMessage;
	private String saveImageLabelText;
	private String submitButtonText;
	private String analyticsScreenName;

	/**
	 * Package-private so the fragment reads these flags directly when handling the submit reply.
	 */
	boolean isHsaTransaction = false;
	boolean shouldMonitorTransactionOnSubmit = false;
	private String submitUrl;

	public AcceptDocumentModel(T returnObject, String documentUrl, Context context)
	{
		// Uses an exact class comparison, so a subclass of a DTO type matches none of the
		// branches.
		if (returnObject != null && returnObject.getClass() == HsaTransactionDisclaimersDto.class) {
			HsaTransactionDisclaimersDto disclaimersDto = (HsaTransactionDisclaimersDto) returnObject;
			analyticsScreenName = disclaimersDto.analyticsScreenName;
			shouldMonitorTransactionOnSubmit = disclaimersDto.monitorTransaction;
			setDocumentHtml(disclaimersDto.disclaimersHtml);
			HsaTransactionDisclaimersImageDto imageDto = disclaimersDto.hsaTransactionDisclaimersImageDto;
			// The image DTO is optional; without it there is no image, and trySaveImage reports
			// failure.
			if (imageDto != null)
				documentAsImageAsBase64String = imageDto.disclaimerItemsAsImageAsBase64String;
			submitUrl = disclaimersDto.submitUrl;
			// A URL containing "Contribution" selects the contribution message; any other URL
			// selects the distribution message.
			documentImageCannotBeSavedMessage = context.getString(documentUrl.contains("Contribution")
					? R.string.acceptdocument_cannotsaveimagehsacont
					: R.string.acceptdocument_cannotsaveimagehsadist
			);
			saveImageLabelText = context.getString(R.string.acceptdocument_saveimagehsa);
			submitButtonText = context.getString(R.string.acceptdocument_buttonsubmit);
			invalidFormMessage = context.getString(R.string.acceptdocument_reminderviewentiredisclaimer);

			isHsaTransaction = true;
		}

		if (returnObject != null && returnObject.getClass() == RepaymentDisclaimerDto.class) {
			RepaymentDisclaimerDto repaymentDisclaimerDto = (RepaymentDisclaimerDto) returnObject;
			analyticsScreenName = repaymentDisclaimerDto.analyticsScreenName;
			setDocumentHtml(repaymentDisclaimerDto.text);
			documentAsImageAsBase64String = repaymentDisclaimerDto.disclaimerAsImageAsBase64String;
			submitUrl = repaymentDisclaimerDto.submitUri;
			documentImageCannotBeSavedMessage = context.getString(R.string.acceptdocument_cannotsaveimage);
			saveImageLabelText = context.getString(R.string.acceptdocument_saveimage);
			submitButtonText = context.getString(R.string.acceptdocument_buttonagree);
			invalidFormMessage = context.getString(R.string.acceptdocument_reminderviewentireagreement);
		}

		if (returnObject != null && returnObject.getClass() == AgreementDto.class) {
			AgreementDto agreementDto = (AgreementDto) returnObject;
			analyticsScreenName = agreementDto.analyticsScreenName;
			setDocumentHtml(agreementDto.text);
			documentAsImageAsBase64String = agreementDto.agreementAsImageAsBase64String;
			submitUrl = agreementDto.submitUri;
			documentImageCannotBeSavedMessage = context.getString(R.string.acceptdocument_cannotsaveimage);
			saveImageLabelText = context.getString(R.string.acceptdocument_saveimage);
			submitButtonText = context.getString(R.string.acceptdocument_buttonagree);
			// An agreement whose header is the SIGIS EULA is reminded as a disclaimer; any other
			// header gets the agreement reminder.
			invalidFormMessage = context.getString(SIGIS_EULA_HEADER.equals(agreementDto.header) ? R.string.acceptdocument_reminderviewentiredisclaimer : R.string.acceptdocument_reminderviewentireagreement);
		}
	}

	/** Store the supplied HTML text as the single row of the document data source. */
	private void setDocumentHtml(String htmlText) {
		// Each call replaces the list instead of appending, so the data source never holds more
		// than one row.
		documentDataSource = new ArrayList<HashMap<String, CharSequence>>();
		HashMap<String, CharSequence> hashMap = new HashMap<String, CharSequence>();
		hashMap.put("Text", htmlText);
		documentDataSource.add(hashMap);
	}

	///////////////////
	// Getters
	///////////////////

	public String getAnalyticsScreenName() { return analyticsScreenName; }

	public String getDocumentAsImageAsBase64String() { return documentAsImageAsBase64String; }

	public ArrayList<HashMap<String, CharSequence>> getDocumentDataSource() { return documentDataSource; }

	public String getDocumentImageCannotBeSavedMessage() { return documentImageCannotBeSavedMessage; }

	public String getInvalidFormMessage() { return invalidFormMessage; }

	public String getSaveImageLabelText() { return saveImageLabelText; }

	public String getSubmitButtonText() { return submitButtonText; }

	public String getSubmitUrl() { return submitUrl; }
}
