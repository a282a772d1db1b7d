/*
 * Translates screen identifiers into ScreenType values, and ScreenType values into the Activity
 * class or a new Fragment that displays them. parseScreen and toAccountScreen handle the
 * string-to-type step; activityFor and fragmentFor handle the type-to-destination step. A null or
 * unrecognized input in any of them falls back to Generic, ScreenActivity or ScreenFragment
 * instead of failing. The class keeps no state, and the two destination tables do not cover the
 * same set of types, so a type can have a dedicated activity but only the generic fragment.
 */
package com.belsavik.mobilebenefits.support;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.AcceptDocumentActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.ChartActivity;
import com.belsavik.mobilebenefits.activity.ClaimsRequiringReceiptsActivity;
import com.belsavik.mobilebenefits.activity.ContactUsActivity;
import com.belsavik.mobilebenefits.activity.DebitCardDetailsActivity;
import com.belsavik.mobilebenefits.activity.DebitCardLostStolenActivity;
import com.belsavik.mobilebenefits.activity.DebitCardsActivity;
import com.belsavik.mobilebenefits.activity.ExpenseOptionsActivity;
import com.belsavik.mobilebenefits.activity.ExpenseOptionsUpdateActivity;
import com.belsavik.mobilebenefits.activity.HsaInvestmentsActivity;
import com.belsavik.mobilebenefits.activity.HsaTransactionAccountsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestLearnMoreActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestSettingsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsDashboardActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsRealignActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsRealignAndUpdateActivity;
import com.belsavik.mobilebenefits.activity.NextReimbursementActivity;
import com.belsavik.mobilebenefits.activity.PostLoginResourcesActivity;
import com.belsavik.mobilebenefits.activity.ProfileActivity;
import com.belsavik.mobilebenefits.activity.ReceiptOrganizerActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.activity.WebViewActivity;
import com.belsavik.mobilebenefits.fragment.AcceptDocumentFragment;
import com.belsavik.mobilebenefits.fragment.ChartFragment;
import com.belsavik.mobilebenefits.fragment.ClaimsRequiringReceiptsFragment;
import com.belsavik.mobilebenefits.fragment.ContactUsFragment;
import com.belsavik.mobilebenefits.fragment.DebitCardDetailsFragment;
import com.belsavik.mobilebenefits.fragment.DebitCardLostStolenFragment;
import com.belsavik.mobilebenefits.fragment.DebitCardsFragment;
import com.belsavik.mobilebenefits.fragment.ExpenseOptionsFragment;
import com.belsavik.mobilebenefits.fragment.ExpenseOptionsUpdateFragment;
import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.fragment.HsaTransactionAccountsFragment;
import com.belsavik.mobilebenefits.fragment.NextReimbursementFragment;
import com.belsavik.mobilebenefits.fragment.ProfileFragment;
import com.belsavik.mobilebenefits.fragment.ResourceDetailFragment;
import com.belsavik.mobilebenefits.fragment.ScreenFragment;
import com.belsavik.mobilebenefits.fragment.WebViewFragment;

public class ScreenRouter {
    /**
     * Matching is exact and case-sensitive: "Dashboard" gives Dashboard, but "dashboard" falls to
     * the default and gives Generic; several names collapse onto one type.
     */
    public static ScreenType parseScreen(String screenString) {
        // A string switch calls hashCode on its value, so a null reaching the switch would throw
        // NullPointerException; the early return sends null to Generic instead.
        if (screenString == null)
            return ScreenType.Generic;

        switch (screenString) {
            // "MessageCenterMiddleScreenNextReimbursement" maps to Account, while
            // "MessageCenterNextReimbursement" below maps to NextReimbursement, so the two similar
            // names open different destinations.
            case "Account":
            case "MessageCenterMiddleScreenNextReimbursement":
                return ScreenType.Account;
            case "Dashboard":
                return ScreenType.Dashboard;
            // Four payment-flow names share Payees, which both destination tables route to the
            // resource detail screen.
            case "DashboardExpensePayFromAccountGoToPayees":
            case "DashboardExpensePayEobMakePaymentToOptionPayAnotherProvider":
            case "FileClaimRequestPaymentWithPayee":
            case "FileClaimRequestPaymentByAccountWithPayee":
                return ScreenType.Payees;
            case "NewExpense":
                return ScreenType.CreateExpense;
            case "DashboardExpenseActionsUpdate":
                return ScreenType.EditExpense;
            case "Chart":
                return ScreenType.Chart;
            case "MessageCenterReceiptsNeeded":
                return ScreenType.ClaimsRequiringReceipts;
            case "MessageCenterExpensesReady":
                return ScreenType.ExpensesReady;
            case "MessageCenterNextReimbursement":
                return ScreenType.NextReimbursement;
            case "ScanAnEligibleExpenseItem":
                return ScreenType.ScanEligible;
            case "InvestmentsManageActionRealign":
                return ScreenType.InvestmentsRealign;
            case "InvestmentsManageActionRealignAndUpdate":
                return ScreenType.InvestmentsRealignAndUpdate;
            case "InvestmentsAutoInvest":
                return ScreenType.InvestmentsAutoInvest;
            case "DashboardExpensePayFromAccountGoToHsa":
                return ScreenType.HsaTransactionAccounts;
            // These seven names share Html, which activityFor turns into WebViewActivity and
            // fragmentFor into WebViewFragment.
            case "ViewReadOnlyAgreement":
            case "AgreementsFeeSchedule":
            case "AgreementsInterestInformation":
            case "AnalyticsPrivacyPolicyLink":
            case "MessageCenterExceedIrsContribution":
            case "MessageCenterMiddleScreenExceedIrsContribution":
            case "MessageCenterMiddleScreenViewMore":
                return ScreenType.Html;
            case "Agreement":
                return ScreenType.Agreement;
            default:
                return ScreenType.Generic;
        }
    }

    /**
     * The bounded return type makes the compiler reject any class here that does not extend
     * NavigationActivity; an enum switch also throws on null, hence the separate null branch.
     */
    public static Class<? extends NavigationActivity> activityFor(ScreenType type) {
        if (type == null)
            return ScreenActivity.class;

        switch (type) {
            case ContactUs:
                return ContactUsActivity.class;
            case Profile:
                return ProfileActivity.class;
            // ExpensesReady, Dashboard and the separate Payees case all resolve to
            // ResourceDetailActivity, matching the ResourceDetailFragment chosen by fragmentFor.
            case ExpensesReady:
            case Dashboard:
                return ResourceDetailActivity.class;
            case Payees:
                return ResourceDetailActivity.class;
            case HsaTransactionAccounts:
                return HsaTransactionAccountsActivity.class;
            case CreateExpense:
                return ExpenseOptionsActivity.class;
            case EditExpense:
                return ExpenseOptionsUpdateActivity.class;
            case Chart:
                return ChartActivity.class;
            case DebitCardList:
                return DebitCardsActivity.class;
            case DebitCardDetails:
                return DebitCardDetailsActivity.class;
            case DebitCardLostStolen:
                return DebitCardLostStolenActivity.class;
            // All six document types open AcceptDocumentActivity, but fragmentFor maps only
            // HsaContributionDisclaimer, HsaDistributionDisclaimer and Agreement to
            // AcceptDocumentFragment; the other three get ScreenFragment there.
            case HsaContributionDisclaimer:
            case HsaDistributionDisclaimer:
            case RepaymentDisclaimer:
            case Agreement:
            case InvestmentsRealignAndUpdateDisclaimer:
            case InvestmentsRealignDisclaimer:
                return AcceptDocumentActivity.class;
            case Html:
                return WebViewActivity.class;
            case ClaimsRequiringReceipts:
                return ClaimsRequiringReceiptsActivity.class;
            case NextReimbursement:
            case NextReimbursementVeba:
            case NextReimbursementNonVeba:
                return NextReimbursementActivity.class;
            case ScanEligible:
                return ScanEligibleActivity.class;
            case ReceiptOrganizer:
                return ReceiptOrganizerActivity.class;
            case PostLoginResources:
                return PostLoginResourcesActivity.class;
            case HsaInvestments:
                return HsaInvestmentsActivity.class;
            case InvestmentsDashboard:
                return InvestmentsDashboardActivity.class;
            case InvestmentsRealign:
                return InvestmentsRealignActivity.class;
            case InvestmentsRealignAndUpdate:
                return InvestmentsRealignAndUpdateActivity.class;
            case InvestmentsAutoInvest:
                return InvestmentsAutoInvestActivity.class;
            case InvestmentsAutoInvestSettings:
                return InvestmentsAutoInvestSettingsActivity.class;
            case InvestmentsAutoInvestLearnMore:
                return InvestmentsAutoInvestLearnMoreActivity.class;
            // Every type without its own case lands here, for example parseScreen("Account") gives
            // Account, which has no case above and so opens ScreenActivity.
            default:
                return ScreenActivity.class;
        }
    }

    /**
     * Builds a new, argument-free instance on each call, so the caller owns it and must supply any
     * arguments. Types such as ScanEligible, ReceiptOrganizer, PostLoginResources and the
     * Investments screens have no case and get ScreenFragment.
     */
    public static Fragment fragmentFor(ScreenType type) {
        if (type == null)
            return new ScreenFragment();

        switch (type) {
            case ContactUs:
                return new ContactUsFragment();
            case Profile:
                return new ProfileFragment();
            case ExpensesReady:
            case Dashboard:
                return new ResourceDetailFragment();
            case Payees:
                return new ResourceDetailFragment();
            case CreateExpense:
                return new ExpenseOptionsFragment();
            case EditExpense:
                return new ExpenseOptionsUpdateFragment();
            case Chart:
                return new ChartFragment();
            case DebitCardList:
                return new DebitCardsFragment();
            case DebitCardDetails:
                return new DebitCardDetailsFragment();
            case DebitCardLostStolen:
                return new DebitCardLostStolenFragment();
            case HsaContributionDisclaimer:
            case HsaDistributionDisclaimer:
            case Agreement:
                return new AcceptDocumentFragment<>();
            case HsaTransactionAccounts:
                return new HsaTransactionAccountsFragment();
            case Html:
                return new WebViewFragment();
            case ClaimsRequiringReceipts:
                return new ClaimsRequiringReceiptsFragment();
            case NextReimbursement:
            case NextReimbursementVeba:
            case NextReimbursementNonVeba:
                return new NextReimbursementFragment();
            case HsaInvestments:
                return new HsaInvestmentsFragment();
            // Covers Generic, Account and any other type not listed above.
            default:
                return new ScreenFragment();
        }
    }

    /**
     * A narrower mapping than parseScreen: only "Dashboard" and "AccountDetails" are recognized,
     * so "Account", which parseScreen turns into Account, yields Generic here.
     */
    public static ScreenType toAccountScreen(String screenString) {
        if (screenString == null)
            return ScreenType.Generic;

        switch (screenString) {
            case "Dashboard":
                return ScreenType.Dashboard;
            case "AccountDetails":
                return ScreenType.Account;  //Send "Generic" for other screens
            default:
                return ScreenType.Generic;
        }
    }
}
