/*
 * Maps screen content names to LoadingState values and LoadingState values to formatted display
 * text. getLoadingType chooses the state for a screen; getLoadingMessage turns a state into a
 * string resource through getLoadingStringId and fills its placeholders from the caller's args;
 * isSubmitting marks the four states that describe sending receipts or documents.
 */
package com.belsavik.mobilebenefits.support;

import android.app.Activity;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.dbi.R;

public class LoadingMessages {

    /**
     * Maps a screen content name to its loading state, or null for unknown names. A null
     * screenContent makes the String switch throw NullPointerException.
     */
    public static LoadingState getLoadingType(String screenContent) {
        // Several names share one state by falling through, e.g. both ExpenseOptions and
        // DashboardExpenseForm give SubmittingExpense, and eight names give plain Loading.
        switch (screenContent) {
            case "MobileAgreementOptions":
                return LoadingState.SubmittingForm;
            case "ClaimOptions":
                return LoadingState.SubmittingClaim;
            case "ExpenseOptions":
            case "DashboardExpenseForm":
                return LoadingState.SubmittingExpense;
            case "ExpenseOptionsUpdate":
                return LoadingState.UpdatingExpense;
            case "LoginInformationOptions":
                return LoadingState.ChangingLoginInformation;
            case "SecurityQuestionsOptions":
                return LoadingState.SettingSecurityQuestions;
            case "ElevatePermissionsOptions":
            case "RsaSecurityChallengeOptionsTransactionMonitoring":
                return LoadingState.ValidatingAnswer;
            case "PayeeForm":
                return LoadingState.AddingPayee;
            case "HsaContributionOptions":
            case "HsaDistributionOptions":
            case "ForgotPasswordForms":
            case "DashboardExpensePayEobForm":
            case "DashboardExpensePayEobSummary":
            case "HsaDistributionAdvanceAccountAffirmation":
            case "IdpFingerprintTokenAgreementForm":
            case "RsaSecurityChallengeOptionsLogin":
                return LoadingState.Loading;
            case "UploadIdvDocuments":
                return LoadingState.SubmittingDocuments;
            default:
                return null;
        }
    }

    /**
     * Format specifiers in the resource are filled from args, and String.format ignores surplus
     * args; a null or unmapped state yields id -1, for which getString throws
     * Resources.NotFoundException.
     */
    public static String getLoadingMessage(Activity sender, LoadingState loadingState, Object... args) {
        int stringId = getLoadingStringId(loadingState);
        return String.format(sender.getString(stringId), args);
    }

    /**
     * Only these four states count as submitting; other submit-like states such as SubmittingClaim
     * or SubmittingExpense return false.
     */
    public static boolean isSubmitting(LoadingState loadingState) {
        return LoadingState.SubmittingReceiptWithCount == loadingState ||
               LoadingState.SubmittingDocumentWithCount == loadingState ||
               LoadingState.SubmittingReceipt == loadingState ||
               LoadingState.SubmittingDocuments == loadingState;
    }

    /**
     * Returns -1 both for null and for any state without a case here; several states share one
     * string, e.g. SubmittingForm, SubmittingLostStolen and SubmittingHsaDistribution all use
     * loading_submitting.
     */
    private static int getLoadingStringId(LoadingState loadingState) {
        if (loadingState == null)
            return -1;

        switch (loadingState) {
            case LoggingIn:
                return R.string.loading_loggingin;
            case Loading:
                return R.string.all_loading;
            case SubmittingReceipt:
                return R.string.loading_submittingreceipt;
            case SubmittingForm:
            case SubmittingLostStolen:
            case SubmittingHsaDistribution:
                return R.string.loading_submitting;
            case SubmittingClaim:
                return R.string.loading_submittingclaim;
            case SubmittingReceiptWithCount:
                return R.string.loading_submittingreceiptformat;
            case SubmittingDocumentWithCount:
                return R.string.loading_submittingdocumentformat;
            case SubmittingExpense:
                return R.string.loading_submittingexpense;
            case DeletingExpense:
                return R.string.loading_deletingexpense;
            case UpdatingExpense:
                return R.string.loading_updatingexpense;
            case ChangingLoginInformation:
                return R.string.loading_changinglogininformation;
            case SettingSecurityQuestions:
                return R.string.loading_settingsecurityquestions;
            case ValidatingAnswer:
                return R.string.loading_validating;
            case AddingPayee:
                return R.string.loading_addingpayee;
            case SubmittingDocuments:
                return R.string.loading_submittingdocuments;
        }

        return -1;
    }
}
