/*
 * Names the kinds of screen an intent can carry; Intents.getViewType returns one, and
 * AcceptDocumentActivity picks its title and document source by it.
 */
package com.belsavik.mobilebenefits;

public enum ScreenType {
    Generic,
    ContactUs,
    Profile,
    Account,
    Dashboard,
    HsaTransactionAccounts,
    HsaContributionDisclaimer,
    HsaDistributionDisclaimer,
    RepaymentDisclaimer,
    CreateExpense,
    EditExpense,
    Chart,
    DebitCardList,
    DebitCardDetails,
    DebitCardLostStolen,
    Payees,
    Html,
    Agreement,
    ExpensesReady,
    ClaimsRequiringReceipts,
    NextReimbursement,
    NextReimbursementVeba,
    NextReimbursementNonVeba,
    ScanEligible,
    PostLoginResources,
    HsaInvestments,
    ReceiptOrganizer,

    /**
     * These values cover the investment dashboard, realignment, auto-invest screens and their
     * disclaimers.
     */
    InvestmentsDashboard,
    InvestmentsRealign,
    InvestmentsRealignAndUpdate,
    InvestmentsRealignAndUpdateDisclaimer,
    InvestmentsRealignDisclaimer,
    InvestmentsAutoInvest,
    InvestmentsAutoInvestSettings,
    InvestmentsAutoInvestLearnMore

}
