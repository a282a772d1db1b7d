/*
 * Lists the kinds of pending work a loading screen can stand for, from logging in and submitting
 * claims to adding a payee.
 */
package com.belsavik.mobilebenefits;

public enum LoadingState {
    LoggingIn, Loading, SubmittingReceipt, SubmittingDocuments, SubmittingForm, SubmittingClaim,
    SubmittingReceiptWithCount, SubmittingDocumentWithCount, SubmittingExpense,
    DeletingExpense, UpdatingExpense, SubmittingLostStolen, ChangingLoginInformation,
    SettingSecurityQuestions, ValidatingAnswer, SubmittingHsaDistribution, AddingPayee
}
