package stubserver;

import static stubserver.Lml.clr;
import static stubserver.Lml.fault;
import static stubserver.Lml.item;
import static stubserver.Lml.line;
import static stubserver.Lml.lines;
import static stubserver.Lml.link;
import static stubserver.Lml.screen;
import static stubserver.Lml.screenList;
import static stubserver.StandInServer.list;
import static stubserver.StandInServer.money;
import static stubserver.StandInServer.obj;
import static stubserver.StandInServer.parseMoney;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Data.Account;
import stubserver.Data.Card;
import stubserver.Data.Expense;
import stubserver.Data.Kind;
import stubserver.Data.Payee;
import stubserver.Data.Receipt;
import stubserver.Data.Token;
import stubserver.Data.Txn;
import stubserver.Data.User;
import stubserver.Lml.FormData;
import stubserver.StandInServer.Call;

/**
 * Part of the stand-in of the app's server.
 * The consumer service: home screen, accounts, expenses and claims, payees, receipts, documents, debit
 * cards and product eligibility. HSA transfers, charts and investments are in {@link HsaService}.
 * Every call needs the bearer consumer token from the authorization service. Without a valid one,
 * screens and form posts get a ConsumerLoginResult with status InvalidToken; data objects and
 * files (parsed another way by the app) get HTTP 401.
 */
final class ConsumerService {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    static final int PAGE_SIZE = 5;
    static final long MAX_UPLOAD = 10 * 1024 * 1024;
    static final int LABEL_MAX = 30;
    static final String[][] CATEGORIES = {{"Medical", "MED"}, {"Dental", "DEN"}, {"Vision", "VIS"}, {"Pharmacy", "RX"}};
    /** GETs answered with a data object or a file rather than a Screen. */
    private static final String PLAIN = "Analytics|DebitCards(/[^/]+)?|LostStolenDetails/[^/]+|Charts/[^/]+|Agreements/[^/]+"
            + "|Files/.*|Hsa/TransactionAccounts|Hsa/[A-Za-z]+Disclaimer|Investments/(Realign|RealignAndUpdate)/Disclaimer"
            + "|Expenses/[^/]+/RepaymentDisclaimer|Investments/Portal(/Logout)?";

    private final Data data;
    private final HsaService hsa;

    ConsumerService(StandInServer server) {
        this.data = server.data;
        this.hsa = new HsaService(server.data);
    }

    void handle(Call c) {
        Token token = data.valid(c.bearer(), Kind.ConsumerToken);
        User u = token == null ? null : data.users.get(token.user);
        if (u == null) {
            String path = String.join("/", Arrays.copyOfRange(c.seg, 1, c.seg.length));
            if (c.method.equals("GET") && path.matches(PLAIN)) c.status(401);
            else c.json(fault("InvalidToken", "Your session has expired. Please log in again."));
            return;
        }
        if (c.is("GET", "Service.svc/Accounts")) c.json(home(c, u));
        else if (c.is("GET", "Accounts/*")) account(c, u.account(c.arg(0)));
        else if (c.is("GET", "Accounts/*/Transactions")) transactions(c, u.account(c.arg(0)));
        else if (c.is("GET", "Analytics")) c.json(obj("OptedIn", false, "AnalyticsProperties", list(obj("Name", "PlanType", "Value", u.accounts.get(0).type)),
                "AnalyticsPrivacyInfoScreenUrl", c.url("consumer/Help")));
        else if (c.is("GET", "Help") || c.is("GET", "Resources")) c.json(help(c));
        else if (c.is("GET", "Logout") || c.is("POST", "Logout")) logout(c, token);
        else if (c.is("POST", "ClientSessionService/SsoLoginClientSession")) ssoLogin(c, u);
        else if (c.is("GET", "Documents")) c.json(documents(c, u));
        else if (c.is("GET", "Files/Documents/*")) document(c, u, c.arg(0));
        else if (c.is("GET", "Files/ReceiptImage")) receiptImage(c, u.receipt(String.valueOf(c.query.get("receiptId"))));
        else if (c.is("GET", "Agreements/*")) agreement(c, u, c.arg(0));
        else if (c.is("POST", "Agreements/*/Accept")) acceptAgreement(c, u, c.arg(0));
        else if (c.is("GET", "Expenses")) c.json(expenses(c, u, "Dashboard", "DashboardExpenses", "DashboardActions", false));
        else if (c.is("GET", "ExpensesReady")) c.json(expenses(c, u, "MessageCenterExpensesReady", "Expenses", "ExpensesActions", true));
        else if (c.is("GET", "Expenses/New")) c.json(expenseForm(c, null));
        else if (c.is("POST", "Expenses/New")) saveExpense(c, u, null);
        else if (c.is("GET", "Claims/New")) c.json(claimForm(c, u));
        else if (c.is("POST", "Claims/New")) saveClaim(c, u);
        else if (c.is("GET", "Payees/New")) c.json(payeeForm(c));
        else if (c.is("POST", "Payees/New")) addPayee(c, u);
        else if (c.is("GET", "Claims/CareDays")) c.json(careClaimForm(c));
        else if (c.is("POST", "Claims/CareDays")) saveCareClaim(c, u);
        else if (c.is("GET", "Claims/*/Submitted")) claimSubmitted(c, u.expense(c.arg(0)));
        else if (c.is("POST", "Claims/*/Withdraw")) withdrawClaim(c, u, u.expense(c.arg(0)));
        else if (c.is("GET", "Claims/ReceiptsNeeded")) c.json(claimsNeedingReceipts(c, u));
        else if (c.is("GET", "MessageCenter/NextReimbursement")) c.json(nextReimbursement(c, u));
        else if (c.is("GET", "Receipts")) c.json(receipts(c, u, "add".equals(c.query.get("actionType"))));
        else if (c.is("POST", "Receipts/Add")) upload(c, u, null);
        else if (c.is("POST", "Receipts/*/Remove")) removeReceipt(c, u, u.receipt(c.arg(0)));
        else if (c.is("POST", "Receipts/*/Label")) labelReceipt(c, u.receipt(c.arg(0)));
        else if (c.is("GET", "DebitCards")) c.json(obj("AnalyticsScreenName", "DebitCards", "DebitCards", cards(u)));
        else if (c.is("GET", "DebitCards/*")) card(c, u.card(c.arg(0)));
        else if (c.is("GET", "LostStolenDetails/*")) lostStolenDetails(c, u, u.card(c.arg(0)));
        else if (c.is("POST", "ReportLostStolen/*")) reportLostStolen(c, u, u.card(c.arg(0)));
        else if (c.is("GET", "ProductEligibilityService/ProductEligibility")) c.json(screen("Scan a product", "ScanAnEligibleExpense",
                list(screenList(null, "ScanAnEligibleExpense", list(item("ScanAnEligibleExpenseText",
                        "Lines", lines("Point the camera at the barcode of a product to see if it is eligible.")))))));
        else if (c.is("GET", "ProductEligibilityService/ProductEligibility/Info")) eligibility(c, u, c.query.get("gtin"));
        else if (c.seg.length > 2 && c.seg[1].equalsIgnoreCase("Expenses")) expense(c, u, u.expense(c.seg[2]));
        else hsa.handle(c, u, token);
    }

    static String day(LocalDate d) {
        return d.format(DAY);
    }

    static Account firstOfType(User u, String type) {
        for (Account a : u.accounts) if (a.type.equals(type)) return a;
        return null;
    }

    // ---------------------------------------------------------------- home and accounts

    private Map<String, Object> home(Call c, User u) {
        List<Object> accounts = list();
        for (Account a : u.accounts) {
            accounts.add(link(c, "Account", a.name, c.url("consumer/Accounts/" + a.id),
                    list(line(a.name, money(a.balance)), obj("Name", "Available balance"))));
        }
        if (accounts.isEmpty()) accounts.add(item("NoAccounts", "Lines", lines("You have no benefit accounts.")));

        List<Object> tasks = list();
        int needReceipt = 0, ready = 0;
        long pending = 0;
        for (Expense e : u.expenses) {
            if (e.needsReceipt()) needReceipt++;
            if (!e.claim) ready++;
            if (e.claim && !e.paid && !e.receiptIds.isEmpty()) pending += e.amount;
        }
        if (needReceipt > 0) tasks.add(link(c, "MessageCenterReceiptsNeeded", "Receipts needed", c.url("consumer/Claims/ReceiptsNeeded"),
                lines("Action needed", needReceipt + (needReceipt == 1 ? " claim needs" : " claims need") + " a receipt")));
        if (pending > 0) tasks.add(link(c, "MessageCenterNextReimbursement", "Next reimbursement", c.url("consumer/MessageCenter/NextReimbursement"),
                lines("Next reimbursement", money(pending) + " on " + day(nextBusinessDay()))));
        if (ready > 0) tasks.add(link(c, "MessageCenterExpensesReady", "Expenses ready", c.url("consumer/ExpensesReady"),
                lines("Expenses ready", ready + (ready == 1 ? " expense" : " expenses") + " can be filed for reimbursement")));
        if (tasks.isEmpty()) tasks.add(item("NoMessageCenterMessagesItem", "Lines", lines("You're all caught up.")));

        List<Object> quick = list();
        Account fsa = firstOfType(u, "FSA");
        if (fsa != null) {
            Map<String, Object> fileClaim = link(c, "FileClaimRequestPayment", "File a claim", c.url("consumer/Claims/New"), lines("File a claim"));
            // With nothing left to claim, the link tells why instead of opening the form.
            if (fsa.balance <= 0) fileClaim.put("Message", obj("Title", "File a claim", "Text", "Your " + fsa.name + " has no available balance to claim."));
            quick.add(fileClaim);
        }
        if (firstOfType(u, "HSA") != null) {
            quick.add(item("IsHSATransactionAllowed", "Uri", c.url("consumer/Hsa/TransactionAccounts"), "Lines", lines("Move HSA money")));
        }
        if (!u.funds.isEmpty()) {
            if (data.investmentsDashboardLink) quick.add(item("InvestmentsDashboardUrl", "Lines", list(line("Investments", c.url("consumer/Investments/Dashboard")))));
            quick.add(item("HsaInvestmentUrl", "Lines", list(line("Investment portal", c.url("consumer/Investments/Portal")))));
            if (data.portalLogoutLink) quick.add(item("HsaInvestmentLogoutUrl", "Lines", list(line("Log out of the portal", c.url("consumer/Investments/Portal/Logout")))));
        }
        quick.add(link(c, "Dashboard", "Expenses", c.url("consumer/Expenses"), lines("Expenses")));
        quick.add(item("ReceiptOrganizerItem", "Uri", c.url("consumer/Receipts"), "ScreenTitle", "Receipts", "Lines", lines("Receipts")));

        List<Object> charts = list();
        for (Account a : u.accounts) {
            boolean pie = a.type.equals("FSA");
            charts.add(link(c, "Chart", a.name, c.url("consumer/Charts/" + a.id),
                    list(obj("Name", pie ? "Spending by category" : "Cash and investments", "ValueImageTag", pie ? "PieChart" : "PercentageChart"),
                            obj("Name", a.name))));
        }

        // Items the app reads for its settings and links; the home screen does not show them.
        List<Object> settings = list(
                item("StartupBundleLoginInformationAdHoc", "Uri", c.url("identity/Service.svc/LoginInformationOptions"), "Lines", lines("Change password")),
                item("Analytics", "Uri", c.url("consumer/Analytics"), "Lines", lines("Analytics")),
                item("IsCameraRollEnabled", "Lines", lines("true")),
                item("AreMobileReceiptOrganizerLabelsEnabled", "Lines", lines("true")),
                item("ReceiptOrganizerLabelMaxLength", "Lines", lines(String.valueOf(LABEL_MAX))),
                item("IsRateTheAppEnabled", "Lines", lines("true")),
                item("RateTheAppURLAndroid", "Uri", "market://details?id=com.belsavik.mobilebenefits.dbi", "Lines", lines("Rate the app")),
                item("ExternalLink", "Uri", c.url("productinstance/Pages/Benefits"), "ScreenTitle", "Benefits website", "Lines", lines("1")),
                item("PostLoginResources", "Uri", c.url("consumer/Resources"), "ScreenTitle", "Resources", "Lines", lines("2")));
        if (!u.noDocuments) settings.add(0, item("Documents", "Uri", c.url("consumer/Documents"), "Lines", lines("Documents")));
        if (!u.cards.isEmpty()) {
            settings.add(item("DebitCard", "Uri", c.url("consumer/DebitCards"), "Lines", lines("Debit cards")));
            settings.add(item("LostStolenDetails", "Uri", c.url("consumer/LostStolenDetails"), "Lines", lines("Lost or stolen card")));
            settings.add(item("ReportLostStolen", "Uri", c.url("consumer/ReportLostStolen"), "Lines", lines("Report a lost or stolen card")));
        }

        return screen("Home", "Accounts", list(
                        screenList("Accounts", "Accounts", accounts),
                        screenList("Tasks", "MessageCenterMessageList", tasks),
                        screenList("Quick links", "QuickLinks", quick),
                        screenList("Scan a product", "ScanAnEligibleExpense", list(item("ScanAnEligibleExpenseItem",
                                "Uri", c.url("consumer/ProductEligibilityService/ProductEligibility"), "ScreenTitle", "Scan a product",
                                "Lines", lines("Scan a product")))),
                        screenList("Charts", "Charts", charts),
                        screenList(null, "Settings", settings)),
                "Uri", c.url("consumer/Service.svc/Accounts"),
                "MenuItems", list(obj("Behavior", "Help", "Uri", c.url("consumer/Help")),
                        obj("Behavior", "Logout", "Uri", c.url("consumer/Logout"))));
    }

    static LocalDate nextBusinessDay() {
        LocalDate d = LocalDate.now().plusDays(1);
        while (d.getDayOfWeek().getValue() > 5) d = d.plusDays(1);
        return d;
    }

    private void account(Call c, Account a) {
        if (a == null) {
            c.json(fault("ResourceNotFound", "This account could not be found."));
            return;
        }
        List<Object> actions = list(link(c, "Chart", a.name, c.url("consumer/Charts/" + a.id), lines("Chart")));
        if (a.type.equals("FSA")) {
            actions.add(0, link(c, "FileClaimRequestPayment", "File a claim", c.url("consumer/Claims/New"), lines("File a claim")));
            actions.add(1, link(c, "FileClaimCareDays", "Claim care days", c.url("consumer/Claims/CareDays"), lines("Claim care days")));
        }
        actions.add(Lml.file("AccountStatement", "application/pdf", c.url("consumer/Files/Documents/Statement.pdf"), lines("Statement", "PDF")));
        String claimable = a.type.equals("FSA") ? "Claims up to " + money(a.balance) + " can be paid from it now."
                : "You can spend or invest up to " + money(a.balance) + ".";
        List<Object> help = list(
                item("AccountBalanceInfo", "OnClick", "ShowMessage", "Message", obj("Title", "Available balance",
                        "Text", "Your " + a.name + " has " + money(a.balance) + " available. " + claimable), "Lines", lines("About your balance")),
                item("ContactPhone", "Uri", "tel:18005550100", "Lines", lines("Call us", "1-800-555-0100")),
                item("ContactEmail", "Uri", "mailto:support@example.com", "Lines", lines("Email us", "support@example.com")),
                item("UrlControl", "Uri", c.url("productinstance/Pages/Benefits"), "Lines", lines("Benefits website")));
        // One flat list: actions and help first, then the transactions, whose next page loads at the end.
        List<Object> items = list();
        items.addAll(actions);
        items.addAll(help);
        items.addAll(transactionPage(c, a, 1));
        c.json(screen(a.name, "AccountDetails", list(screenList(null, "AccountDetails", items)),
                "Heading", money(a.balance), "Subheading", "Available balance", "Uri", c.url("consumer/Accounts/" + a.id)));
    }

    /** GET Accounts/{id}/Transactions?page=n: the next slice as a ScreenList. */
    private void transactions(Call c, Account a) {
        int page;
        try {
            page = Integer.parseInt(c.query.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (a == null || page < 1) {
            c.json(fault("ResourceNotFound", "These transactions could not be found."));
            return;
        }
        c.json(screenList(null, "Transactions", transactionPage(c, a, page)));
    }

    private List<Object> transactionPage(Call c, Account a, int page) {
        List<Object> items = list();
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(from + PAGE_SIZE, a.transactions.size()); i++) {
            Txn t = a.transactions.get(i);
            items.add(item("Transaction", "Lines", list(line(t.description, money(t.amount)), obj("Name", day(t.date)))));
        }
        if (from + PAGE_SIZE < a.transactions.size()) {
            items.add(obj("Style", "NextPage", "Uri", c.url("consumer/Accounts/" + a.id + "/Transactions?page=" + (page + 1)),
                    "Lines", lines("Show more")));
        }
        if (items.isEmpty()) items.add(item("NoTransactions", "Lines", lines("No transactions yet.")));
        return items;
    }

    private Map<String, Object> help(Call c) {
        return screen("Help", "Help", list(screenList("Contact us", "ContactInformation", list(
                        item("ContactPhone", "Uri", "tel:18005550100", "Lines", lines("Call us", "1-800-555-0100")),
                        item("ContactEmail", "Uri", "mailto:support@example.com", "Lines", lines("Email us", "support@example.com")))),
                screenList("More help", "Help", list(
                        item("UrlControl", "Uri", c.url("productinstance/Pages/Benefits"), "Lines", lines("Benefits website")),
                        Lml.file("PlanSummary", "application/pdf", c.url("consumer/Files/Documents/PlanSummary.pdf"), lines("Plan summary", "PDF"))))));
    }

    /** Ends the session: the consumer token and the IdP tokens of the user on this device. */
    private void logout(Call c, Token token) {
        token.revoked = true;
        for (Token t : data.tokens.values()) {
            if (t.user.equals(token.user) && t.device.equals(token.device) && t.kind != Kind.IdpFingerprintToken) t.revoked = true;
        }
        c.json(clr("Success", "You have been logged out."));
    }

    /** After an OpenID sign-in the app opens its session here, as a password login would: the login is recorded. */
    private void ssoLogin(Call c, User u) {
        String lastLogin = u.lastLogin;
        u.lastLogin = "Last login: " + java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
        c.json(clr("Success", "", "ConsumerFullName", u.fullName, "LastLoginDisplayMessage", lastLogin));
    }

    // ---------------------------------------------------------------- documents and agreements

    private Map<String, Object> documents(Call c, User u) {
        boolean accepted = u.acceptedAgreements.contains("TermsOfUse");
        return screen("Documents", "Documents", list(screenList(null, "Documents", list(
                Lml.file("Document", "application/pdf", c.url("consumer/Files/Documents/PlanSummary.pdf"), lines("Plan summary", "PDF")),
                Lml.file("Document", "application/pdf", c.url("consumer/Files/Documents/Statement.pdf"), lines("Account statement", "PDF")),
                link(c, "Agreement", "Terms of use", c.url("consumer/Agreements/TermsOfUse"),
                        lines("Terms of use", accepted ? "Accepted" : "Please review and accept"))))));
    }

    private void document(Call c, User u, String name) {
        List<String> text = new ArrayList<>();
        String title;
        if (name.equals("PlanSummary.pdf")) {
            title = "Plan summary";
            text.add("Health Care FSA: eligible medical, dental, vision and pharmacy expenses.");
            text.add("Claims need a receipt showing the date, provider and amount.");
            // One page for each plan.
            text.add("\f");
            text.add("Health Savings Account: contributions up to the IRS limit; invest above $1,000.00.");
        } else if (name.equals("Statement.pdf")) {
            title = "Account statement for " + u.fullName;
            for (Account a : u.accounts) {
                // One page for each account.
                if (!text.isEmpty()) text.add("\f");
                text.add(a.name + ": available " + money(a.balance));
                for (Txn t : a.transactions.subList(0, Math.min(10, a.transactions.size()))) {
                    text.add("    " + day(t.date) + "  " + t.description + "  " + money(t.amount));
                }
            }
        } else {
            c.status(404);
            return;
        }
        c.send(200, "application/pdf", Files.pdf(title, text));
    }

    private void agreement(Call c, User u, String id) {
        if (!id.equals("TermsOfUse")) {
            c.status(404);
            return;
        }
        c.json(obj("AnalyticsScreenName", "Agreement", "Header", "Terms of use",
                "Text", "<h3>Terms of use</h3><p>You agree to use this app only for your own benefit accounts and to keep"
                        + " your password and passcode secret.</p><p>Claims you file must be for eligible expenses.</p>",
                "SubmitUri", c.url("consumer/Agreements/" + id + "/Accept"),
                "AgreementAsImageAsBase64String", Base64.getEncoder().encodeToString(Files.receiptPng("Terms of use", u.username))));
    }

    private void acceptAgreement(Call c, User u, String id) {
        if (!id.equals("TermsOfUse")) {
            c.json(fault("ResourceNotFound", "This agreement could not be found."));
            return;
        }
        if (!u.acceptedAgreements.contains(id)) u.acceptedAgreements.add(id);
        c.json(clr("Success", "Thank you for accepting the terms of use."));
    }

    // ---------------------------------------------------------------- expenses and claims

    private Map<String, Object> expenseItem(Call c, Expense e) {
        return link(c, "DashboardExpense", e.provider, c.url("consumer/Expenses/" + e.id),
                list(line(e.provider, money(e.amount)), obj("Name", day(e.date) + " - " + status(e))));
    }

    static String status(Expense e) {
        if (e.repaymentDue > 0) return "Repayment due: " + money(e.repaymentDue);
        if (!e.claim) return "Not filed";
        if (e.paid) return "Paid";
        return e.receiptIds.isEmpty() ? "Receipt needed" : "Pending";
    }

    /** The expense tracker (Dashboard) or the expenses ready to file (MessageCenterExpensesReady). */
    private Map<String, Object> expenses(Call c, User u, String content, String listContent, String actionsContent, boolean readyOnly) {
        List<Expense> sorted = new ArrayList<>(u.expenses);
        sorted.sort((a, b) -> b.date.compareTo(a.date));
        List<Object> items = list();
        for (Expense e : sorted) {
            if (!readyOnly || !e.claim) items.add(expenseItem(c, e));
        }
        boolean empty = items.isEmpty();
        if (empty) items.add(item("NoExpenses", "Lines", lines("No expenses yet.")));
        return screen(readyOnly ? "Ready to file" : "Expenses", content, list(
                screenList(readyOnly ? "Ready to file" : "Your expenses", empty && !readyOnly ? "DashboardExpensesEmpty" : listContent, items),
                screenList(null, actionsContent, list(link(c, "NewExpense", "New expense", c.url("consumer/Expenses/New"), lines("Add an expense"))))));
    }

    private void expense(Call c, User u, Expense e) {
        if (e == null) {
            c.json(fault("ResourceNotFound", "This expense could not be found."));
        } else if (c.is("GET", "Expenses/*")) {
            c.json(expenseDetail(c, u, e));
        } else if (c.is("GET", "Expenses/*/Edit")) {
            c.json(e.claim ? fault("ExpenseLocked", "A filed claim can't be changed.") : expenseForm(c, e));
        } else if (c.is("POST", "Expenses/*/Edit")) {
            if (e.claim) c.json(fault("ExpenseLocked", "A filed claim can't be changed."));
            else saveExpense(c, u, e);
        } else if (c.is("POST", "Expenses/*/Delete")) {
            if (e.claim) {
                c.json(fault("ExpenseLocked", "A filed claim can't be deleted."));
            } else {
                u.expenses.remove(e);
                for (String id : e.receiptIds) if (u.receipt(id) != null) u.receipt(id).used = false;
                c.json(clr("Success", "Your expense was deleted."));
            }
        } else if (c.is("POST", "Expenses/*/File")) {
            fileExpense(c, u, e);
        } else if (c.is("POST", "Expenses/*/Receipts")) {
            if (c.body.length == 0 && c.query.containsKey("receiptId")) attachReceipt(c, u, e, u.receipt(c.query.get("receiptId")));
            else upload(c, u, e);
        } else if (c.is("POST", "Expenses/*/Finalize")) {
            for (String id : Lml.form(c).all("ClaimOptionTemporaryReceiptImageLinkedResource")) attach(u, e, id);
            c.json(clr("Success", "Saved with " + e.receiptIds.size() + (e.receiptIds.size() == 1 ? " receipt." : " receipts.")));
        } else if (c.is("GET", "Expenses/*/Payees")) {
            c.json(payees(c, u, e));
        } else if (c.is("POST", "Expenses/*/PayTo/*")) {
            payTo(c, u, e, u.payee(c.arg(1)));
        } else if (c.is("GET", "Expenses/*/Repayment")) {
            c.json(e.repaymentDue <= 0 ? fault("NothingToRepay", "Nothing is due for this expense.") : repaymentForm(c, e));
        } else if (c.is("POST", "Expenses/*/Repayment")) {
            repayment(c, e);
        } else if (c.is("GET", "Expenses/*/RepaymentDisclaimer")) {
            long amount = parseMoney(c.query.get("amount"));
            c.json(obj("AnalyticsScreenName", "RepaymentDisclaimer", "Header", "Repay " + money(amount),
                    "Text", "<p>By submitting, you agree to repay " + money(amount) + " for the expense at " + e.provider
                            + " by " + ("BANK".equals(c.query.get("method")) ? "bank transfer" : "check") + ".</p>",
                    "SubmitUri", c.url("consumer/Expenses/" + e.id + "/Repay?amount=" + c.query.get("amount") + "&method=" + c.query.get("method")),
                    "DisclaimerAsImageAsBase64String", Base64.getEncoder().encodeToString(Files.receiptPng("Repayment", money(amount)))));
        } else if (c.is("POST", "Expenses/*/Repay")) {
            long amount = parseMoney(c.query.get("amount"));
            if (amount <= 0 || amount > e.repaymentDue) {
                c.json(fault("RepaymentFailed", "The repayment amount is no longer valid."));
            } else {
                e.repaymentDue -= amount;
                Account a = u.account(e.accountId);
                if (a != null) {
                    a.balance += amount;
                    a.transactions.add(0, new Txn(LocalDate.now(), "Repayment: " + e.provider, amount));
                }
                c.json(clr("Success", "Thank you. Your repayment of " + money(amount) + " was received."));
            }
        }
    }

    private Map<String, Object> expenseDetail(Call c, User u, Expense e) {
        List<Object> items = list(
                item("ExpenseProvider", "Lines", list(line("Provider", e.provider))),
                item("ExpenseAmount", "Lines", list(line("Amount", money(e.amount)))),
                item("ExpenseDate", "Lines", list(line("Date of service", day(e.date)))),
                item("ExpenseCategory", "Lines", list(line("Category", categoryName(e.category)))),
                item("ExpenseStatus", "Lines", list(line("Status", status(e)))));
        if (e.description != null) items.add(item("ExpenseDescription", "Lines", list(line("Description", e.description))));
        if (e.needsReceipt()) {
            items.add(item("NewReceipt", "Uri", c.url("consumer/Expenses/" + e.id + "/Receipts"), "Lines", lines("Add a receipt", "This claim needs a receipt.")));
        }
        if (e.repaymentDue > 0) {
            items.add(link(c, "Repayment", "Repay", c.url("consumer/Expenses/" + e.id + "/Repayment"),
                    lines("Repay " + money(e.repaymentDue), "This expense was not eligible.")));
        }
        for (String id : e.receiptIds) {
            Receipt r = u.receipt(id);
            if (r != null) items.add(Lml.file("DashboardExpenseReceipt", r.mimeType, c.url("consumer/Files/ReceiptImage?receiptId=" + r.id),
                    lines("Receipt", day(r.date))));
        }
        if (!e.claim) {
            items.add(link(c, "DashboardExpensePayFromAccountGoToPayees", "Pay a provider", c.url("consumer/Expenses/" + e.id + "/Payees"),
                    lines("Pay the provider", "From your FSA, with no claim to file")));
            items.add(item("FileExpense", "OnClick", "PostToUriWithConfirm", "Uri", c.url("consumer/Expenses/" + e.id + "/File"),
                    "Message", obj("Title", "File a claim?", "Text", "Ask to be reimbursed " + money(e.amount) + " from your FSA?"),
                    "Lines", lines("File for reimbursement")));
            items.add(link(c, "DashboardExpenseActionsUpdate", "Edit expense", c.url("consumer/Expenses/" + e.id + "/Edit"), lines("Edit")));
            items.add(item("DeleteExpense", "OnClick", "PostToUri", "Uri", c.url("consumer/Expenses/" + e.id + "/Delete"), "Lines", lines("Delete")));
        }
        return screen(e.provider, "DashboardExpense", list(screenList(null, "DashboardExpense", items)),
                "Uri", c.url("consumer/Expenses/" + e.id));
    }

    static String categoryName(String data) {
        for (String[] cat : CATEGORIES) if (cat[1].equals(data)) return cat[0];
        return data;
    }

    /** The new-expense form (ExpenseOptions) or, for an expense, the edit form (ExpenseOptionsUpdate). */
    private Map<String, Object> expenseForm(Call c, Expense e) {
        String uri = c.url(e == null ? "consumer/Expenses/New" : "consumer/Expenses/" + e.id + "/Edit");
        return screen(e == null ? "New expense" : "Edit expense", e == null ? "ExpenseOptions" : "ExpenseOptionsUpdate", list(
                        screenList(null, "ExpenseOptionsDetails", list(
                                Lml.textField("ExpenseOptionProvider", "Provider", true, "Text", 50, e == null ? null : e.provider),
                                Lml.textField("ExpenseOptionAmount", "Amount", true, "Currency", 12, e == null ? null : money(e.amount)),
                                Lml.dateField("ExpenseOptionDateOfService", "Date of service", true, e == null ? null : e.date),
                                Lml.chooser("ExpenseOptionCategory", "Category", true, CATEGORIES, e == null ? null : e.category),
                                Lml.textField("ExpenseOptionDescription", "Description", false, "Text", 200, e == null ? null : e.description))),
                        screenList("Receipts", "ExpenseOptionsReceipts", list(
                                Lml.receipts("ExpenseOptionHasAttachedReceipt", "Attach a receipt", false, null)))),
                "Actions", list(Lml.submit("Save", uri, "Your expense could not be saved.")));
    }

    /** Checks the common expense fields; fills the expense when they are valid. */
    private List<Object> readExpense(FormData form, String prefix, Expense e) {
        List<Object> reasons = list();
        String provider = form.get(prefix + "Provider");
        long amount = parseMoney(form.get(prefix + "Amount"));
        LocalDate date = form.date(prefix + "DateOfService");
        String category = form.get(prefix + "Category");
        String description = form.get(prefix + "Description");
        if (provider == null) reasons.add(Lml.reason(prefix + "Provider", "Enter the provider."));
        if (amount <= 0 || amount > 1000000) reasons.add(Lml.reason(prefix + "Amount", "Enter an amount between $0.01 and $10,000.00."));
        if (date == null) reasons.add(Lml.reason(prefix + "DateOfService", "Choose the date of service."));
        else if (date.isAfter(LocalDate.now())) reasons.add(Lml.reason(prefix + "DateOfService", "The date of service can't be in the future."));
        else if (date.isBefore(LocalDate.now().minusYears(2))) reasons.add(Lml.reason(prefix + "DateOfService", "Expenses older than two years can't be added."));
        if (category == null || categoryName(category).equals(category)) reasons.add(Lml.reason(prefix + "Category", "Choose a category."));
        if (description != null && description.length() > 200) reasons.add(Lml.reason(prefix + "Description", "Use at most 200 characters."));
        if (reasons.isEmpty()) {
            e.provider = provider;
            e.amount = amount;
            e.date = date;
            e.category = category;
            e.description = description;
        }
        return reasons;
    }

    private void saveExpense(Call c, User u, Expense existing) {
        FormData form = Lml.form(c);
        Expense probe = new Expense(null);
        List<Object> reasons = readExpense(form, "ExpenseOption", probe);
        if (!reasons.isEmpty()) {
            c.json(Lml.invalid(reasons));
            return;
        }
        Expense e = existing;
        if (e == null) e = data.expense(u, probe.date, probe.provider, probe.category, probe.amount, probe.description);
        else readExpense(form, "ExpenseOption", e);
        c.json(withUploads(c, e, "true".equals(form.get("ExpenseOptionHasAttachedReceipt")),
                existing == null ? "Your expense was added." : "Your expense was updated."));
    }

    /**
     * Success; when receipts were attached, also where to upload them and where to post the form
     * after (a screen fragment does both; a screen activity, which uploaded them already, takes the
     * upload address as the sign that they are handled).
     */
    private Map<String, Object> withUploads(Call c, Expense e, boolean hasReceipts, String message) {
        return hasReceipts
                ? clr("Success", message, "LinkedResourceUriAsText", c.url("consumer/Expenses/" + e.id + "/Receipts"),
                "FinalizeUri", c.url("consumer/Expenses/" + e.id + "/Finalize"))
                : clr("Success", message);
    }

    private Map<String, Object> claimForm(Call c, User u) {
        List<String[]> accounts = new ArrayList<>();
        for (Account a : u.accounts) accounts.add(new String[]{a.name + " (" + money(a.balance) + ")", a.id});
        return screen("File a claim", "ClaimOptions", list(
                        screenList(null, "ClaimOptionsDetails", list(
                                Lml.chooser("ClaimOptionAccount", "Pay from", true, accounts.toArray(new String[0][]),
                                        accounts.size() == 1 ? accounts.get(0)[1] : null),
                                Lml.textField("ClaimOptionProvider", "Provider", true, "Text", 50, null),
                                Lml.textField("ClaimOptionAmount", "Amount", true, "Currency", 12, null),
                                Lml.dateField("ClaimOptionDateOfService", "Date of service", true, null),
                                Lml.chooser("ClaimOptionCategory", "Category", true, CATEGORIES, null),
                                Lml.textField("ClaimOptionDescription", "Description", false, "Text", 200, null),
                                certify())),
                        screenList("Receipts", "ClaimOptionsReceipts", list(
                                Lml.receipts("ClaimOptionHasAttachedReceipt", "Attach a receipt", false, c.url("consumer/Receipts/Add"))))),
                "Actions", list(Lml.submit("Submit claim", c.url("consumer/Claims/New"), "Your claim could not be submitted.")));
    }

    private void saveClaim(Call c, User u) {
        FormData form = Lml.form(c);
        Expense probe = new Expense(null);
        List<Object> reasons = readExpense(form, "ClaimOption", probe);
        Account a = u.account(String.valueOf(form.get("ClaimOptionAccount")));
        if (a == null) reasons.add(0, Lml.reason("ClaimOptionAccount", "Choose the account to pay from."));
        else if (reasons.isEmpty() && probe.amount > a.balance) {
            reasons.add(Lml.reason("ClaimOptionAmount", "The amount is more than the available balance of " + money(a.balance) + "."));
        }
        if (!"true".equals(form.get("ClaimOptionCertify"))) reasons.add(Lml.reason("ClaimOptionCertify", "Please certify the claim."));
        if (!reasons.isEmpty()) {
            c.json(Lml.invalid(reasons));
            return;
        }
        Expense e = data.expense(u, probe.date, probe.provider, probe.category, probe.amount, probe.description);
        e.claim = true;
        e.accountId = a.id;
        a.balance -= e.amount;
        a.transactions.add(0, new Txn(LocalDate.now(), "Claim: " + e.provider, -e.amount));
        // Receipts the app uploaded to Receipts/Add before posting the form.
        List<String> ids = form.all("ClaimOptionTemporaryReceiptImageLinkedResource");
        for (String id : ids) attach(u, e, id);
        Map<String, Object> answer = withUploads(c, e, !ids.isEmpty() || "true".equals(form.get("ClaimOptionHasAttachedReceipt")),
                "Your claim for " + money(e.amount) + " was submitted.");
        answer.put("Link", Lml.linkTo(c.url("consumer/Claims/" + e.id + "/Submitted"), "Claim submitted"));
        c.json(answer);
    }

    static Map<String, Object> certify() {
        return item("ClaimOptionCertify", "Lines", lines("I certify this expense is eligible and was not paid by another plan."),
                "Input", obj("Style", "Checkbox", "Checkbox", obj("Checked", true)));
    }

    /** Care categories, each with its types: {name, data, rate per day}. */
    static final String[][][] CARE = {
            {{"Day care", "DAYCARE"}, {"Full day", "CAREFULL", "50"}, {"Half day", "CAREHALF", "30"}},
            {{"Day camp", "CAMP"}, {"Day camp", "CAMPDAY", "45"}}};

    /** A claim whose amount is the days of care times the rate of the type of care. */
    private Map<String, Object> careClaimForm(Call c) {
        List<Object> categories = list();
        for (String[][] category : CARE) {
            List<Object> types = list();
            for (int i = 1; i < category.length; i++) {
                types.add(obj("Name", category[i][0], "Data", category[i][1], "AdditionalData", Double.parseDouble(category[i][2])));
            }
            categories.add(obj("Name", category[0][0], "Data", category[0][1], "ValueSet", obj("Style", "SingleChoice", "Values", types)));
        }
        Map<String, Object> byDays = obj("StartDateName", "First day of care", "StartDateRequired", true, "StartDateDefaultDisplayString", "Choose a date",
                "EndDateName", "Last day of care", "EndDateRequired", true, "EndDateDefaultDisplayString", "Choose a date",
                "CategoryAndTypeName", "Type of care", "CategoryAndTypeRequired", true, "CategoryAndTypeDefaultDisplayString", "Choose the type of care",
                "CategoryAndTypeInput", obj("ValueSet", obj("Style", "SingleChoice", "Values", categories)),
                "AmountInput", obj("Hint", "Amount", "DefaultValue", "Choose the dates and type"));
        return screen("Claim care days", "ClaimOptions", list(screenList(null, "ClaimOptionsDetails", list(
                        Lml.textField("ClaimOptionProvider", "Care provider", true, "Text", 50, null),
                        Lml.textField("ClaimOptionProviderTaxId", "Provider tax ID", true, "MaskedPermanently", 9, null),
                        Lml.integerField("ClaimOptionDependents", "Children in care", 1, 9, null),
                        item("ClaimOptionClaimAmountByExpense", "Lines", lines("Care"), "Input", obj("Style", "ClaimAmountByExpense", "Required", true,
                                "ClaimAmountByExpenseInput", byDays)),
                        certify()))),
                "Actions", list(Lml.submit("Submit claim", c.url("consumer/Claims/CareDays"), "Your claim could not be submitted.")));
    }

    private void saveCareClaim(Call c, User u) {
        FormData form = Lml.form(c);
        Account a = firstOfType(u, "FSA");
        String provider = form.get("ClaimOptionProvider");
        String taxId = form.get("ClaimOptionProviderTaxId");
        String children = form.get("ClaimOptionDependents");
        // "<first day>|<last day>|<type>", a part not chosen is empty.
        String[] care = String.valueOf(form.get("ClaimOptionClaimAmountByExpense")).split("\\|", -1);
        LocalDate start = care.length == 3 ? isoDay(care[0]) : null;
        LocalDate end = care.length == 3 ? isoDay(care[1]) : null;
        double rate = 0;
        for (String[][] category : CARE) {
            for (int i = 1; i < category.length; i++) if (care.length == 3 && category[i][1].equals(care[2])) rate = Double.parseDouble(category[i][2]);
        }
        List<Object> reasons = list();
        if (provider == null) reasons.add(Lml.reason("ClaimOptionProvider", "Enter the care provider."));
        if (taxId == null || !taxId.matches("\\d{9}")) reasons.add(Lml.reason("ClaimOptionProviderTaxId", "Enter the provider's 9-digit tax ID."));
        if (children == null || !children.matches("[1-9]")) reasons.add(Lml.reason("ClaimOptionDependents", "Enter from 1 to 9 children."));
        if (start == null || start.isAfter(LocalDate.now())) reasons.add(Lml.reason("ClaimOptionDateOfService", "Choose a first day of care, today or before."));
        if (end == null || end.isAfter(LocalDate.now()) || start != null && end.isBefore(start)) {
            reasons.add(Lml.reason("ClaimOptionEndDateOfService", "Choose a last day of care from the first day to today."));
        }
        if (rate <= 0) reasons.add(Lml.reason("ClaimOptionCategoryAndType", "Choose the type of care."));
        if (!"true".equals(form.get("ClaimOptionCertify"))) reasons.add(Lml.reason("ClaimOptionCertify", "Please certify the claim."));
        long amount = reasons.isEmpty() ? Math.round((end.toEpochDay() - start.toEpochDay() + 1) * rate * 100) : 0;
        if (a == null) reasons.add(0, Lml.reason("ClaimOptionProvider", "You have no FSA to claim from."));
        else if (amount > a.balance) reasons.add(Lml.reason("ClaimOptionClaimAmountByExpense", "The amount is more than the available balance of " + money(a.balance) + "."));
        if (!reasons.isEmpty()) {
            c.json(Lml.invalid(reasons));
            return;
        }
        Expense e = data.expense(u, start, provider, "DEP", amount, children + (children.equals("1") ? " child" : " children") + " in care to " + day(end));
        e.claim = true;
        e.accountId = a.id;
        a.balance -= amount;
        a.transactions.add(0, new Txn(LocalDate.now(), "Claim: " + provider, -amount));
        c.json(clr("Success", "Your claim for " + money(amount) + " was submitted.",
                "Link", Lml.linkTo(c.url("consumer/Claims/" + e.id + "/Submitted"), "Claim submitted")));
    }

    private static LocalDate isoDay(String s) {
        try {
            return LocalDate.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** What a new claim shows: its state, and a choice to withdraw it (after confirming) or be done. */
    private void claimSubmitted(Call c, Expense e) {
        if (e == null || !e.claim) {
            c.json(fault("ResourceNotFound", "This claim could not be found."));
            return;
        }
        c.json(screen("Claim submitted", "ClaimSubmitted", list(screenList(null, "ClaimSubmitted", list(
                        item("ClaimSubmittedMessage", "Lines", lines("Claim submitted", "Your claim for " + money(e.amount) + " from " + e.provider
                                + " was received. Status: " + status(e) + "."))))),
                "Actions", list(obj("Behavior", "SubmitAfterConfirmation", "Name", "Withdraw claim", "Uri", c.url("consumer/Claims/" + e.id + "/Withdraw"),
                                "ConfirmationHeader", "Withdraw claim?", "ConfirmationMessage", "The claim for " + money(e.amount)
                                        + " will be cancelled and the money returned to your account.", "ConfirmationButtonName", "Withdraw"),
                        obj("Behavior", "Ok", "Name", "Done"))));
    }

    /** Cancels an unpaid claim: the money goes back to its account and its receipts are free again. */
    private void withdrawClaim(Call c, User u, Expense e) {
        if (e == null || !e.claim) {
            c.json(fault("ResourceNotFound", "This claim could not be found."));
        } else if (e.paid) {
            c.json(fault("ClaimPaid", "A paid claim can't be withdrawn."));
        } else {
            u.expenses.remove(e);
            for (String id : e.receiptIds) if (u.receipt(id) != null) u.receipt(id).used = false;
            Account a = u.account(e.accountId);
            if (a != null) {
                a.balance += e.amount;
                a.transactions.add(0, new Txn(LocalDate.now(), "Claim withdrawn: " + e.provider, e.amount));
            }
            c.json(clr("Success", "Your claim for " + money(e.amount) + " was withdrawn."));
        }
    }

    /** Files a tracked expense as a claim on the first FSA account. */
    private void fileExpense(Call c, User u, Expense e) {
        Account a = firstOfType(u, "FSA");
        if (e.claim) {
            c.json(fault("AlreadyFiled", "This expense was already filed."));
        } else if (a == null || a.balance < e.amount) {
            c.json(fault("InsufficientFunds", "Your FSA balance is too low to file this expense."));
        } else {
            e.claim = true;
            e.accountId = a.id;
            a.balance -= e.amount;
            a.transactions.add(0, new Txn(LocalDate.now(), "Claim: " + e.provider, -e.amount));
            c.json(clr("Success", "Your claim for " + money(e.amount) + " was filed."
                    + (e.receiptIds.isEmpty() ? " Please add a receipt." : "")));
        }
    }

    /** The providers an expense can be paid to from the FSA, and the way to add one. */
    private Map<String, Object> payees(Call c, User u, Expense e) {
        Account a = firstOfType(u, "FSA");
        List<Object> items = list();
        for (Payee p : u.payees) {
            items.add(item("Payee", "OnClick", "PostToUriWithConfirm", "Uri", c.url("consumer/Expenses/" + e.id + "/PayTo/" + p.id),
                    "Message", obj("Title", "Pay the provider?", "Text", "Pay " + money(e.amount) + " from " + (a == null ? "your FSA" : a.name)
                            + " to " + p.name + "?"),
                    "Lines", lines(p.name, p.address)));
        }
        if (items.isEmpty()) items.add(item("NoPayees", "Lines", lines("You have no payees yet.")));
        return screen("Pay a provider", "Payees", list(
                screenList("Pay " + money(e.amount) + " for " + e.description + " to", "PayeesList", items),
                screenList(null, "PayeesActions", list(link(c, "AddPayee", "Add a payee", c.url("consumer/Payees/New"), lines("Add a payee"))))));
    }

    private void payTo(Call c, User u, Expense e, Payee p) {
        Account a = firstOfType(u, "FSA");
        if (p == null) {
            c.json(fault("ResourceNotFound", "This payee could not be found."));
        } else if (e.claim) {
            c.json(fault("AlreadyFiled", "This expense was already filed."));
        } else if (a == null || a.balance < e.amount) {
            c.json(fault("InsufficientFunds", "Your FSA balance is too low to pay this expense."));
        } else {
            e.claim = true;
            e.paid = true;
            e.accountId = a.id;
            a.balance -= e.amount;
            a.transactions.add(0, new Txn(LocalDate.now(), "Payment to " + p.name, -e.amount));
            c.json(clr("Success", money(e.amount) + " will be paid to " + p.name + "."));
        }
    }

    private Map<String, Object> payeeForm(Call c) {
        return screen("Add a payee", "PayeeForm", list(screenList(null, "PayeeForm", list(
                        Lml.textField("PayeeName", "Name", true, "Text", 50, null),
                        Lml.textField("PayeeAddress", "Address", true, "Text", 100, null)))),
                "Actions", list(Lml.submit("Save", c.url("consumer/Payees/New"), "The payee could not be added.")));
    }

    private void addPayee(Call c, User u) {
        FormData form = Lml.form(c);
        String name = form.get("PayeeName"), address = form.get("PayeeAddress");
        List<Object> reasons = list();
        if (name == null) reasons.add(Lml.reason("PayeeName", "Enter the provider's name."));
        else for (Payee p : u.payees) if (p.name.equalsIgnoreCase(name)) reasons.add(Lml.reason("PayeeName", "You already have this payee."));
        if (address == null) reasons.add(Lml.reason("PayeeAddress", "Enter the provider's address."));
        if (!reasons.isEmpty()) {
            c.json(Lml.invalid(reasons));
            return;
        }
        u.payees.add(new Payee(data.newId(), name, address));
        c.json(clr("Success", name + " was added to your payees."));
    }

    private Map<String, Object> claimsNeedingReceipts(Call c, User u) {
        List<Object> items = list();
        for (Expense e : u.expenses) {
            if (e.needsReceipt()) {
                items.add(item("ClaimRequiringReceipt", "Uri", c.url("consumer/Expenses/" + e.id), "ScreenTitle", e.provider,
                        "Lines", lines(e.provider + "  " + money(e.amount), "Date of service " + day(e.date), "A receipt is needed")));
            }
        }
        if (items.isEmpty()) items.add(item("NoClaimsRequiringReceipts", "Lines", lines("No claims need a receipt.")));
        return screen("Receipts needed", "ClaimsRequiringReceipts", list(screenList("Claims that need a receipt", "ClaimsRequiringReceipts", items)));
    }

    private Map<String, Object> nextReimbursement(Call c, User u) {
        List<Object> items = list();
        for (Account a : u.accounts) {
            long sum = 0;
            for (Expense e : u.expenses) {
                if (a.id.equals(e.accountId) && e.claim && !e.paid && !e.receiptIds.isEmpty()) sum += e.amount;
            }
            if (sum > 0) {
                items.add(item("MessageCenterMiddleScreenNextReimbursement", "Uri", c.url("consumer/Accounts/" + a.id), "ScreenTitle", a.name,
                        "Lines", list(line(a.name, money(sum)), obj("Name", "Paid on " + day(nextBusinessDay())))));
            }
        }
        if (items.isEmpty()) items.add(item("MessageCenterMiddleScreenNone", "Lines", lines("No reimbursements are pending.")));
        return screen("Next reimbursement", "MessageCenterNextReimbursement",
                list(screenList("Next reimbursement", "MessageCenterMiddleScreen", items)));
    }

    private Map<String, Object> repaymentForm(Call c, Expense e) {
        return screen("Repay", "RepaymentOptions", list(screenList(null, "RepaymentOptions", list(
                        item("RepaymentText", "Lines", lines("The expense at " + e.provider + " was not eligible. Please repay " + money(e.repaymentDue) + ".")),
                        Lml.textField("RepaymentAmount", "Amount", true, "Currency", 12, money(e.repaymentDue)),
                        Lml.chooser("RepaymentMethod", "Pay by", true, new String[][]{{"Check", "CHECK"}, {"Bank transfer", "BANK"}}, null)))),
                "Actions", list(Lml.submit("Next", c.url("consumer/Expenses/" + e.id + "/Repayment"), "Your repayment could not be started.")));
    }

    private void repayment(Call c, Expense e) {
        FormData form = Lml.form(c);
        long amount = parseMoney(form.get("RepaymentAmount"));
        String method = form.get("RepaymentMethod");
        List<Object> reasons = list();
        if (amount <= 0 || amount > e.repaymentDue) reasons.add(Lml.reason("RepaymentAmount", "Enter an amount up to " + money(e.repaymentDue) + "."));
        if (!"CHECK".equals(method) && !"BANK".equals(method)) reasons.add(Lml.reason("RepaymentMethod", "Choose how you will pay."));
        if (!reasons.isEmpty()) {
            c.json(Lml.invalid(reasons));
            return;
        }
        c.json(clr("Success", "", "Link", Lml.linkTo(c.url("consumer/Expenses/" + e.id + "/RepaymentDisclaimer?amount="
                + String.format(Locale.US, "%.2f", amount / 100.0) + "&method=" + method), "Repayment")));
    }

    // ---------------------------------------------------------------- receipts

    private Map<String, Object> receipts(Call c, User u, boolean picking) {
        List<Receipt> sorted = new ArrayList<>(u.receipts);
        sorted.sort((a, b) -> b.date.compareTo(a.date));
        DateTimeFormatter month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US);
        List<Object> items = list();
        for (Receipt r : sorted) {
            if (picking && r.used) continue;
            List<Object> ls = list(obj("Name", day(r.date), "ValueImageTag", r.date.format(month)),
                    line("RemoveReceiptUri", c.url("consumer/Receipts/" + r.id + "/Remove")),
                    line("UpdateLabelUri", c.url("consumer/Receipts/" + r.id + "/Label")));
            if (!r.label.isEmpty()) ls.add(line("Label", r.label));
            if (r.used) ls.add(obj("Name", "Used"));
            items.add(item("Receipt", "Uri", c.url("consumer/Files/ReceiptImage?receiptId=" + r.id),
                    "UriContentTypes", list(obj("MediaType", r.mimeType)), "Lines", ls));
        }
        return screen("Receipts", "ReceiptOrganizer", list(
                screenList(null, "ReceiptOrganizerReceipts", items),
                screenList(null, "ReceiptOrganizerDetails", list(item("ReceiptOrganizerAdd", "Uri", c.url("consumer/Receipts/Add"),
                        "Lines", lines("Add a receipt"))))));
    }

    private void receiptImage(Call c, Receipt r) {
        if (r == null) c.status(404);
        else c.send(200, r.mimeType, r.bytes);
    }

    /** A receipt photo (raw body): into the organizer, and onto the expense when one is given. */
    private void upload(Call c, User u, Expense e) {
        String type = c.header("Content-Type");
        type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
        if (c.body.length == 0 || !(type.startsWith("image/") || type.equals("application/pdf"))) {
            c.json(fault("InvalidFile", "Please send a photo or PDF of the receipt."));
        } else if (c.body.length > MAX_UPLOAD) {
            c.json(fault("FileTooLarge", "The file is larger than 10 MB."));
        } else {
            Receipt r = new Receipt(data.newId(), c.body, type, LocalDate.now());
            u.receipts.add(r);
            if (e != null) {
                r.used = true;
                e.receiptIds.add(r.id);
            }
            c.json(clr("Success", e == null ? "Your receipt was added." : "Your receipt was added to the claim.", "LinkedResourceId", r.id));
        }
    }

    private static void attach(User u, Expense e, String receiptId) {
        Receipt r = u.receipt(receiptId);
        if (r != null && !r.used) {
            r.used = true;
            e.receiptIds.add(r.id);
        }
    }

    private void attachReceipt(Call c, User u, Expense e, Receipt r) {
        if (r == null) {
            c.json(fault("ResourceNotFound", "This receipt could not be found."));
        } else if (r.used) {
            c.json(fault("ReceiptInUse", "This receipt is already attached to an expense."));
        } else {
            r.used = true;
            e.receiptIds.add(r.id);
            c.json(clr("Success", "Your receipt was added to the claim.", "LinkedResourceId", r.id));
        }
    }

    private void removeReceipt(Call c, User u, Receipt r) {
        if (r == null) {
            c.json(fault("ResourceNotFound", "This receipt could not be found."));
        } else if (r.used) {
            c.json(fault("ReceiptInUse", "This receipt is attached to an expense and can't be removed."));
        } else {
            u.receipts.remove(r);
            c.json(clr("Success", "Your receipt was removed."));
        }
    }

    /** Body: {"Label":"..."}. */
    private void labelReceipt(Call c, Receipt r) {
        Object label = null;
        try {
            Object body = StandInServer.JSON.fromJson(c.bodyText());
            if (body instanceof Map) label = ((Map<?, ?>) body).get("Label");
        } catch (IOException | RuntimeException e) {
            label = null;
        }
        if (r == null) {
            c.json(fault("ResourceNotFound", "This receipt could not be found."));
        } else if (!(label instanceof String)) {
            c.json(fault("InvalidLabel", "The label could not be read."));
        } else if (((String) label).trim().length() > LABEL_MAX) {
            c.json(fault("InvalidLabel", "Labels can have at most " + LABEL_MAX + " characters."));
        } else {
            r.label = ((String) label).trim();
            c.json(clr("Success", r.label.isEmpty() ? "The label was removed." : "The label was saved."));
        }
    }

    // ---------------------------------------------------------------- debit cards

    private static Map<String, Object> cardDto(Card card) {
        return obj("AnalyticsScreenName", "DebitCardDetails", "CanReportLostStolen", card.canReportLostStolen, "CardId", card.id,
                "CardNumber", card.number, "CardStatus", card.status, "CardholderName", card.holder,
                "EffectiveDate", card.effectiveDate, "ExpirationDate", card.expirationDate, "MailDate", card.mailDate,
                "PlanAccount", "Health Care FSA", "ProviderAlias", "Benefits card");
    }

    private static List<Object> cards(User u) {
        List<Object> l = list();
        for (Card card : u.cards) l.add(cardDto(card));
        return l;
    }

    private void card(Call c, Card card) {
        if (card == null) c.status(404);
        else c.json(cardDto(card));
    }

    private void lostStolenDetails(Call c, User u, Card card) {
        if (card == null) {
            c.status(404);
            return;
        }
        String last4 = card.number.substring(card.number.length() - 4);
        c.json(obj("AddressMessage", "Your new card will be mailed to this address:", "AnalyticsScreenName", "DebitCardLostStolen",
                "ConfirmationMessage", "Report card x" + last4 + " as lost or stolen? It will be closed at once.",
                "DebitCard", cardDto(card), "FraudMessage", "If you see charges you did not make, call 1-800-555-0100.",
                "IssuanceFee", "$5.00", "MonitorTransaction", false,
                "ShippingAddress", obj("AddressLine1", "12 Harbor Street", "City", "Portland", "CountryCode", "US",
                        "FullName", u.fullName, "StateCode", "ME", "ZipCode", "04101")));
    }

    /** Closes the card and orders a replacement. */
    private void reportLostStolen(Call c, User u, Card card) {
        if (card == null) {
            c.json(fault("ResourceNotFound", "This card could not be found."));
        } else if (!card.canReportLostStolen) {
            c.json(fault("CardAlreadyReported", "This card can't be reported again."));
        } else {
            card.status = "Lost/Stolen";
            card.canReportLostStolen = false;
            String number = card.number.substring(0, 12) + String.format("%04d", (Integer.parseInt(card.number.substring(12)) + 1111) % 10000);
            Card replacement = new Card(data.newId(), number, card.holder, day(LocalDate.now()), day(LocalDate.now()), card.expirationDate);
            replacement.status = "Ordered";
            replacement.canReportLostStolen = false;
            u.cards.add(replacement);
            c.json(clr("Success", "Card <b>x" + card.number.substring(12) + "</b> was closed. A new card will be mailed to you."));
        }
    }

    // ---------------------------------------------------------------- product eligibility

    private static final String[][] PRODUCTS = {
            // gtin, product, eligible, questionable
            {"012345678905", "Adhesive bandages", "true", "false"},
            {"036000291452", "Multivitamin tablets", "false", "true"},
            {"00012345600012", "Reading glasses", "true", "false"},
    };

    private void eligibility(Call c, User u, String gtin) {
        if (gtin == null || !gtin.matches("\\d{12}|\\d{14}")) {
            c.json(fault("InvalidGtin", "That barcode can't be checked."));
            return;
        }
        if (u.eligibilityRequestsLeft <= 0) {
            c.json(fault("RequestLimitReached", "You have checked the most products allowed this month."));
            return;
        }
        u.eligibilityRequestsLeft--;
        String[] product = null;
        for (String[] p : PRODUCTS) if (p[0].equals(gtin)) product = p;
        boolean eligible = product != null && product[2].equals("true");
        boolean questionable = product != null && product[3].equals("true");
        String message = product == null ? "This product is not in the eligibility list."
                : product[1] + (eligible ? " is eligible." : " may be eligible with a prescription.");
        Map<String, Object> dto = obj("Gtin", gtin, "Eligible", eligible, "Questionable", questionable, "StatusMessage", message,
                "CopyrightTitle", "Eligibility list", "CopyrightUrl", c.url("productinstance/Pages/EligibilityList"),
                "AnalyticsScreenName", "ProductEligibilityInfo",
                "ProviderInfo", obj("NumberOfRemainingRequests", u.eligibilityRequestsLeft, "MaxRequestsPerMonth", Data.ELIGIBILITY_REQUESTS));
        if (questionable) dto.put("AdditionalInfo", obj("RedirectUrl", c.url("productinstance/Pages/Prescriptions"), "Label", "prescription rules"));
        c.json(dto);
    }
}
