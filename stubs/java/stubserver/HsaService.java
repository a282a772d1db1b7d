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

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;

import stubserver.Data.Account;
import stubserver.Data.Expense;
import stubserver.Data.Fund;
import stubserver.Data.Token;
import stubserver.Data.Transfer;
import stubserver.Data.Txn;
import stubserver.Data.User;
import stubserver.Lml.FormData;
import stubserver.StandInServer.Call;

/**
 * Part of the stand-in of the app's server.
 * Consumer service, money side: charts, HSA contributions and distributions, HSA investments.
 */
final class HsaService {

    /** The user's own bank account, the other side of every HSA transfer. */
    static final String BANK_ID = "bank", BANK_NAME = "Checking x6789";
    /** IRS limit for one person, in cents. */
    static final long CONTRIBUTION_LIMIT = 415000;
    /** Cash that auto-invest always leaves in the HSA, in cents. */
    static final long MIN_CASH = 100000;

    private final Data data;

    HsaService(Data data) {
        this.data = data;
    }

    void handle(Call c, User u, Token token) {
        Account hsa = ConsumerService.firstOfType(u, "HSA");
        if (c.is("GET", "Charts/*")) chart(c, u, u.account(c.arg(0)));
        else if (hsa == null && c.seg.length > 1 && (c.seg[1].equals("Hsa") || c.seg[1].equals("Investments"))) c.json(fault("ResourceNotFound", "You have no HSA."));
        else if (c.is("GET", "Hsa/TransactionAccounts")) c.json(transactionAccounts(c, hsa));
        else if (c.is("GET", "Hsa/Contribution/Form") || c.is("GET", "Hsa/Distribution/Form")) transferForm(c, hsa, token);
        else if (c.is("POST", "Hsa/Contribution") || c.is("POST", "Hsa/Distribution")) startTransfer(c, u, hsa, token);
        else if (c.is("GET", "Hsa/ContributionDisclaimer") || c.is("GET", "Hsa/HsaDistributionDisclaimer")) transferDisclaimer(c, u);
        else if (c.is("POST", "Hsa/Transfers/*/Accept")) acceptTransfer(c, u, hsa, c.arg(0));
        else if (c.is("GET", "Investments/Dashboard")) c.json(dashboard(c, u, hsa));
        else if (c.is("GET", "Investments/Funds/*")) fund(c, u.fund(c.arg(0)));
        else if (c.is("GET", "Investments/Manage")) c.json(screen("Manage investments", "InvestmentsManage", list(screenList(null, "InvestmentsManage", list(
                link(c, "InvestmentsManageActionRealign", "Realign investments", c.url("consumer/Investments/Realign"),
                        lines("Realign investments", "Spread your current balance over the funds again")),
                link(c, "InvestmentsManageActionRealignAndUpdate", "Realign and update", c.url("consumer/Investments/RealignAndUpdate"),
                        lines("Realign and update elections", "Also invest new money this way")))))));
        else if (c.is("GET", "Investments/Realign")) c.json(realignForm(c, u));
        else if (c.is("GET", "Investments/RealignAndUpdate")) c.json(realignAndUpdateForm(c, u));
        else if (c.is("POST", "Investments/Realign")) startRealign(c, u, "InvestmentsRealignBalanceText_", "Realign");
        else if (c.is("POST", "Investments/RealignAndUpdate")) startRealign(c, u, "InvestmentsRealignAndUpdateElectionPercent_", "RealignAndUpdate");
        else if (c.is("GET", "Investments/*/Disclaimer")) realignDisclaimer(c, u, c.arg(0));
        else if (c.is("POST", "Investments/*/Accept")) acceptRealign(c, u, c.arg(0));
        else if (c.is("GET", "Investments/AutoInvest")) c.json(autoInvest(c, u));
        else if (c.is("GET", "Investments/AutoInvest/LearnMore")) c.json(screen("About auto-invest", "InvestmentsAutoInvestLearnMore",
                list(screenList(null, "InvestmentsAutoInvestMoreInfo", list(item("InvestmentsAutoInvestMoreInfoText", "Lines", lines(
                        "<p>With auto-invest on, cash above the amount you choose is invested by your elections at the end of each day."
                                + " At least " + money(MIN_CASH) + " always stays in cash.</p>")))))));
        else if (c.is("GET", "Investments/AutoInvest/Settings")) c.json(autoInvestSettings(c, u));
        else if (c.is("POST", "Investments/AutoInvest/Settings")) saveAutoInvest(c, u, hsa);
        else if (c.is("GET", "Investments/Portal")) portal(c, u, hsa);
        else if (c.is("GET", "Investments/Portal/Logout")) c.send(200, "text/html; charset=utf-8",
                "<html><body><p>You are logged out of the investment portal.</p></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- charts

    private void chart(Call c, User u, Account a) {
        if (a == null) {
            c.status(404);
            return;
        }
        List<Object> pie = list();
        List<Object> percentage = list();
        List<String> colors = List.of("1E88E5", "43A047", "FB8C00", "8E24AA", "E53935");
        String title, subtitle;
        if (a.type.equals("FSA")) {
            title = "Spending by category";
            subtitle = a.name;
            Map<String, Long> byCategory = new LinkedHashMap<>();
            long spent = 0;
            for (Expense e : u.expenses) {
                if (a.id.equals(e.accountId)) {
                    byCategory.merge(ConsumerService.categoryName(e.category), e.amount, Long::sum);
                    spent += e.amount;
                }
            }
            for (Map.Entry<String, Long> entry : byCategory.entrySet()) {
                pie.add(obj("Name", entry.getKey(), "Value", String.format(Locale.US, "%.2f", entry.getValue() / 100.0)));
            }
            long total = spent + a.balance;
            int used = total == 0 ? 0 : (int) Math.round(spent * 100.0 / total);
            percentage.add(obj("Amount", money(spent), "AmountOfTotalAsPercent", used, "AmountRemainingOfTotalAsPercent", 100 - used,
                    "ColorAmount", colors.get(0), "ColorRemaining", "E0E0E0", "Name", "Used", "Total", money(total)));
        } else {
            title = "Cash and investments";
            subtitle = a.name;
            long invested = 0;
            for (Fund f : u.funds) {
                pie.add(obj("Name", f.name, "Value", String.format(Locale.US, "%.2f", f.balance / 100.0)));
                invested += f.balance;
            }
            pie.add(obj("Name", "Cash", "Value", String.format(Locale.US, "%.2f", a.balance / 100.0)));
            long total = invested + a.balance;
            int pct = total == 0 ? 0 : (int) Math.round(invested * 100.0 / total);
            percentage.add(obj("Amount", money(invested), "AmountOfTotalAsPercent", pct, "AmountRemainingOfTotalAsPercent", 100 - pct,
                    "ColorAmount", colors.get(1), "ColorRemaining", "E0E0E0", "Name", "Invested", "Total", money(total)));
        }
        StringBuilder series = new StringBuilder();
        for (Object p : pie) {
            Map<?, ?> m = (Map<?, ?>) p;
            series.append(series.length() == 0 ? "" : ",").append("{name:'").append(m.get("Name")).append("',y:").append(m.get("Value")).append('}');
        }
        boolean showTitle = !"false".equals(c.query.get("showTitle"));
        String html = "<html><head><script src=\"jquery.min.js\"></script><script src=\"highcharts.js\"></script></head><body>"
                + "<div id=\"chart\"></div><script>Highcharts.chart('chart',{chart:{type:'pie'},title:{text:" + (showTitle ? "'" + title + "'" : "null")
                + "},colors:['#" + String.join("','#", colors) + "'],series:[{name:'" + subtitle + "',data:[" + series + "]}]});</script></body></html>";
        c.json(obj("AnalyticsScreenName", "Chart", "Colors", colors, "Footnotes", list("As of " + ConsumerService.day(LocalDate.now())),
                "HtmlTemplate", html, "PercentageChartData", percentage, "PieChartData", pie, "Subtitle", subtitle, "Title", title));
    }

    // ---------------------------------------------------------------- HSA transfers

    private static long contributedThisYear(Account hsa) {
        long sum = 0;
        for (Txn t : hsa.transactions) {
            if (t.amount > 0 && t.date.getYear() == LocalDate.now().getYear()) sum += t.amount;
        }
        return sum;
    }

    private Map<String, Object> transactionAccounts(Call c, Account hsa) {
        long room = CONTRIBUTION_LIMIT - contributedThisYear(hsa);
        boolean canContribute = room > 0, canDistribute = hsa.balance > 0;
        String query = "?fromAccountType={fromAccountType}&fromAccountId={fromAccountId}&toAccountType={toAccountType}&toAccountId={toAccountId}";
        Map<String, Object> funded = obj("AccountId", hsa.id, "Name", hsa.name, "AccountType", hsa.type,
                "IsHSAContributionAllowed", canContribute, "ContributionFormUrl", c.url("consumer/Hsa/Contribution/Form" + query),
                "IsHSADistributionAllowed", canDistribute, "DistributionFormUrl", c.url("consumer/Hsa/Distribution/Form" + query));
        if (!canContribute) {
            funded.put("ContributionErrorMessage", "You have reached this year's contribution limit.");
            funded.put("ContributionErrorMessageType", "ERROR");
        }
        if (!canDistribute) {
            funded.put("DistributionErrorMessage", "Your HSA has no cash to withdraw.");
            funded.put("DistributionErrorMessageType", "ERROR");
        }
        return obj("IsHSAContributionAllowed", canContribute, "IsHSADistributionAllowed", canDistribute,
                "DistributionToAccounts", list(obj("AccountId", BANK_ID, "Name", BANK_NAME, "AccountType", "Bank", "IsUsable", true,
                        "SuccessMessage", "Money usually arrives in 1 to 2 business days.")),
                "ContributionFromAccounts", list(obj("AccountId", BANK_ID, "Name", BANK_NAME, "AccountType", "Bank", "IsUsable", true,
                        "SuccessMessage", "You can still contribute " + money(Math.max(0, room)) + " this year.")),
                "AnalyticsScreenName", "HsaTransactionAccounts",
                "FundedAccounts", list(funded));
    }

    /** Moving HSA money needs a consumer token issued after the password was confirmed again. */
    private static boolean needsElevation(Call c, Token token) {
        if (token.elevated) return false;
        c.json(fault("HSATransactionPermissionsRequired", "Please confirm your password to move HSA money."));
        return true;
    }

    private void transferForm(Call c, Account hsa, Token token) {
        if (needsElevation(c, token)) return;
        boolean contribution = c.seg[2].equals("Contribution");
        String kind = contribution ? "Contribution" : "Distribution";
        String query = "?fromAccountId=" + c.query.get("fromAccountId") + "&toAccountId=" + c.query.get("toAccountId");
        c.json(screen(contribution ? "Contribute to your HSA" : "Withdraw from your HSA", "Hsa" + kind + "Options", list(
                        screenList(null, "Hsa" + kind + "Options", list(
                                item("Hsa" + kind + "Accounts", "Lines", list(line("From", contribution ? BANK_NAME : hsa.name),
                                        line("To", contribution ? hsa.name : BANK_NAME))),
                                item("Hsa" + kind + "Available", "Lines", list(line(contribution ? "You can contribute" : "Cash available",
                                        money(contribution ? Math.max(0, CONTRIBUTION_LIMIT - contributedThisYear(hsa)) : hsa.balance)))),
                                Lml.textField("Hsa" + kind + "Amount", "Amount", true, "Currency", 12, null)))),
                "Actions", list(Lml.submit("Next", c.url("consumer/Hsa/" + kind + query), "Your request could not be sent."))));
    }

    private void startTransfer(Call c, User u, Account hsa, Token token) {
        if (needsElevation(c, token)) return;
        boolean contribution = c.seg[2].equals("Contribution");
        String kind = contribution ? "Contribution" : "Distribution";
        String from = c.query.get("fromAccountId"), to = c.query.get("toAccountId");
        if (!(contribution ? BANK_ID.equals(from) && hsa.id.equals(to) : hsa.id.equals(from) && BANK_ID.equals(to))) {
            c.json(fault("InvalidAccounts", "These accounts can't be used for this transfer."));
            return;
        }
        long amount = parseMoney(Lml.form(c).get("Hsa" + kind + "Amount"));
        long limit = contribution ? CONTRIBUTION_LIMIT - contributedThisYear(hsa) : hsa.balance;
        if (amount <= 0) {
            c.json(Lml.invalid("Hsa" + kind + "Amount", "Enter an amount."));
        } else if (amount > limit) {
            c.json(Lml.invalid("Hsa" + kind + "Amount", "The most you can " + (contribution ? "contribute" : "withdraw") + " is " + money(Math.max(0, limit)) + "."));
        } else {
            String id = data.newId();
            u.pendingTransfers.put(id, new Transfer(contribution, from, to, amount));
            c.json(clr("Success", "", "Link", Lml.linkTo(c.url("consumer/Hsa/" + (contribution ? "ContributionDisclaimer" : "HsaDistributionDisclaimer")
                    + "?transferId=" + id), contribution ? "Contribution" : "Distribution")));
        }
    }

    private void transferDisclaimer(Call c, User u) {
        String id = c.query.get("transferId");
        Transfer t = id == null ? null : u.pendingTransfers.get(id);
        if (t == null) {
            c.status(404);
            return;
        }
        String header = t.contribution ? "Contribution" : "Distribution";
        String text = t.contribution
                ? "You confirm that " + money(t.amount) + " is within your contribution limit for this year."
                : "You confirm that " + money(t.amount) + " is for qualified medical expenses, or you will pay tax and a penalty on it.";
        String html = "<h3>" + header + "</h3><p>" + text + "</p>";
        c.json(obj("Disclaimers", list(obj("Header", header, "Text", text)), "DisclaimersHtml", html,
                "HsaTransactionDisclaimersImageDto", obj("DisclaimerItemsAsImageAsBase64String",
                        Base64.getEncoder().encodeToString(Files.receiptPng(header, money(t.amount))), "DisclaimerItemsAsHtmlString", html),
                "SubmitUrl", c.url("consumer/Hsa/Transfers/" + id + "/Accept"), "AnalyticsScreenName", "Hsa" + header + "Disclaimer",
                "MonitorTransaction", false));
    }

    private void acceptTransfer(Call c, User u, Account hsa, String id) {
        Transfer t = u.pendingTransfers.get(id);
        if (t == null) {
            c.json(fault("ResourceNotFound", "This transfer was already sent or has expired."));
        } else if (!t.contribution && t.amount > hsa.balance) {
            u.pendingTransfers.remove(id);
            c.json(fault("InsufficientFunds", "Your HSA no longer has " + money(t.amount) + " in cash."));
        } else {
            u.pendingTransfers.remove(id);
            hsa.balance += t.contribution ? t.amount : -t.amount;
            hsa.transactions.add(0, new Txn(LocalDate.now(), t.contribution ? "Contribution from " + BANK_NAME : "Distribution to " + BANK_NAME,
                    t.contribution ? t.amount : -t.amount));
            c.json(clr("Success", (t.contribution ? "Your contribution of " : "Your withdrawal of ") + money(t.amount) + " was scheduled."));
        }
    }

    // ---------------------------------------------------------------- investments

    /** Whole percents of the amounts that add up to exactly 100 (largest remainders get the rest). */
    static int[] percents(long[] amounts) {
        long total = 0;
        for (long a : amounts) total += a;
        int[] p = new int[amounts.length];
        if (total == 0) return p;
        int sum = 0;
        for (int i = 0; i < amounts.length; i++) {
            p[i] = (int) (amounts[i] * 100 / total);
            sum += p[i];
        }
        while (sum < 100) {
            int best = 0;
            double bestRest = -1;
            for (int i = 0; i < amounts.length; i++) {
                double rest = amounts[i] * 100.0 / total - p[i];
                if (rest > bestRest) {
                    best = i;
                    bestRest = rest;
                }
            }
            p[best]++;
            sum++;
        }
        return p;
    }

    private static int[] holdings(User u) {
        long[] amounts = new long[u.funds.size()];
        for (int i = 0; i < amounts.length; i++) amounts[i] = u.funds.get(i).balance;
        return percents(amounts);
    }

    private Map<String, Object> dashboard(Call c, User u, Account hsa) {
        long invested = 0;
        for (Fund f : u.funds) invested += f.balance;
        int[] held = holdings(u);
        List<Object> elections = list(), portfolio = list();
        for (int i = 0; i < u.funds.size(); i++) {
            Fund f = u.funds.get(i);
            elections.add(link(c, "InvestmentsFundDetails", f.name, c.url("consumer/Investments/Funds/" + f.id),
                    list(obj("Name", f.election + "%"), line(f.name, f.ticker))));
            portfolio.add(link(c, "InvestmentsFundDetails", f.name, c.url("consumer/Investments/Funds/" + f.id),
                    list(obj("Name", money(f.balance)), line(f.name, held[i] + "% of investments"))));
        }
        return screen("Investments", "InvestmentsDashboard", list(
                        screenList("Investments", "InvestmentsDashboardInvestments", list(
                                item("InvestmentsDashboardInvestmentBalance", "Lines", list(line("Invested", money(invested)))),
                                item("InvestmentsDashboardInvestmentBalanceAsOfDate", "Lines", list(line("As of", ConsumerService.day(LocalDate.now())))),
                                item("InvestmentPortal", "Lines", lines("View portfolio online")))),
                        screenList("Cash", "InvestmentsDashboardCash", list(
                                item("InvestmentsDashboardCashBalance", "Lines", list(line("Cash", money(hsa.balance)))),
                                item("InvestmentsDashboardAutoTransferAmount", "Lines", list(line("Auto-invest above",
                                        u.autoInvestThreshold > 0 ? money(u.autoInvestThreshold) : "Off"))),
                                item("InvestmentsAutoInvest", "Uri", c.url("consumer/Investments/AutoInvest"), "ScreenTitle", "Auto-invest",
                                        "Lines", lines("Change auto-invest")))),
                        screenList("How new money is invested", "InvestmentsDashboardElections", elections),
                        screenList("Portfolio", "InvestmentsDashboardPortfolio", portfolio),
                        screenList(null, "InvestmentsManageActions", list(item("InvestmentsManage", "Uri", c.url("consumer/Investments/Manage"),
                                "Lines", lines("Manage investments")))),
                        screenList("Disclosures", "InvestmentsCustodianDisclaimer", list(item("InvestmentsCustodianDisclaimerText",
                                "Lines", lines("Investments are not FDIC insured and may lose value. <a href=\""
                                        + c.url("productinstance/Pages/Custodian") + "\">About the custodian</a>"))))),
                "Uri", c.url("consumer/Investments/Dashboard"));
    }

    private void fund(Call c, Fund f) {
        if (f == null) {
            c.json(fault("ResourceNotFound", "This fund could not be found."));
            return;
        }
        c.json(screen(f.name, "InvestmentsFundDetails", list(screenList(null, "InvestmentsFundDetails", list(
                item("InvestmentsFundName", "Lines", list(line(f.name, f.ticker))),
                item("InvestmentsFundBalance", "Lines", list(line("Your balance", money(f.balance)))),
                item("InvestmentsFundElection", "Lines", list(line("Share of new money", f.election + "%"))),
                item("InvestmentsFundDetailsFactSheet", "Uri", c.url("productinstance/Pages/FactSheet-" + f.ticker), "ScreenTitle", f.name + " fact sheet",
                        "Lines", lines("Fact sheet")))))));
    }

    private Map<String, Object> realignForm(Call c, User u) {
        int[] held = holdings(u);
        List<Object> lists = list();
        for (int i = 0; i < u.funds.size(); i++) {
            Fund f = u.funds.get(i);
            lists.add(screenList(f.name, "InvestmentsRealignBalance", list(
                    item("InvestmentsRealignBalanceName", "Lines", list(line(f.name, f.ticker))),
                    link(c, "InvestmentsRealignBalanceDetails", f.name, c.url("consumer/Investments/Funds/" + f.id), lines("Fund details")),
                    item("InvestmentsRealignBalanceValue", "Lines", list(line("Balance", money(f.balance)))),
                    item("InvestmentsRealignBalanceCurrent", "Lines", list(line("Current", held[i] + "%"))),
                    Lml.integerField("InvestmentsRealignBalanceText_" + f.id, "New percentage", 0, 100, String.valueOf(held[i])))));
        }
        return screen("Realign investments", "InvestmentsRealignForm", lists,
                "Actions", list(Lml.submit("Next", c.url("consumer/Investments/Realign"), "Your investments could not be realigned.")));
    }

    private Map<String, Object> realignAndUpdateForm(Call c, User u) {
        List<Object> lists = list();
        for (Fund f : u.funds) {
            lists.add(screenList(f.name, "InvestmentsRealignAndUpdateElection", list(
                    item("InvestmentsRealignAndUpdateElectionName", "Lines", list(line(f.name, f.ticker))),
                    item("InvestmentsRealignAndUpdateElectionCurrent", "Lines", list(line("Current election", f.election + "%"))),
                    item("InvestmentsRealignAndUpdateElectionValue", "Lines", list(line("Balance", money(f.balance)))),
                    link(c, "InvestmentsRealignAndUpdateElectionDetails", f.name, c.url("consumer/Investments/Funds/" + f.id), lines("Fund details")),
                    Lml.integerField("InvestmentsRealignAndUpdateElectionPercent_" + f.id, "New percentage", 0, 100, String.valueOf(f.election)))));
        }
        return screen("Realign and update", "InvestmentsRealignAndUpdateForm", lists,
                "Actions", list(Lml.submit("Submit", c.url("consumer/Investments/RealignAndUpdate"), "Your investments could not be realigned.")));
    }

    /** Checks the new percents (whole numbers from 0 to 100 that add up to 100) and keeps them until the disclaimer is accepted. */
    private void startRealign(Call c, User u, String prefix, String kind) {
        FormData form = Lml.form(c);
        Map<String, Integer> pcts = new LinkedHashMap<>();
        List<Object> reasons = list();
        int sum = 0;
        for (Fund f : u.funds) {
            String v = form.get(prefix + f.id);
            String digits = v == null ? "" : v.replace(",", "").replace("%", "").trim();
            if (!digits.matches("\\d{1,3}") || Integer.parseInt(digits) > 100) {
                reasons.add(Lml.reason(prefix + f.id, "Enter a whole percent from 0 to 100."));
            } else {
                pcts.put(f.id, Integer.parseInt(digits));
                sum += Integer.parseInt(digits);
            }
        }
        if (reasons.isEmpty() && sum != 100) {
            for (Fund f : u.funds) reasons.add(Lml.reason(prefix + f.id, "The percentages must add up to 100% (now " + sum + "%)."));
        }
        if (!reasons.isEmpty()) {
            c.json(Lml.invalid(reasons));
            return;
        }
        String id = data.newId();
        u.pendingRealign.put(id, pcts);
        c.json(clr("Success", "", "Link", Lml.linkTo(c.url("consumer/Investments/" + kind + "/Disclaimer?id=" + id), "Disclaimer")));
    }

    private void realignDisclaimer(Call c, User u, String kind) {
        Map<String, Integer> pcts = u.pendingRealign.get(String.valueOf(c.query.get("id")));
        if (pcts == null || !(kind.equals("Realign") || kind.equals("RealignAndUpdate"))) {
            c.status(404);
            return;
        }
        StringBuilder text = new StringBuilder("<p>Your balance will be sold and bought again at today's closing prices:</p><ul>");
        for (Fund f : u.funds) text.append("<li>").append(f.name).append(": ").append(pcts.get(f.id)).append("%</li>");
        text.append("</ul>");
        if (kind.equals("RealignAndUpdate")) text.append("<p>New money will be invested the same way.</p>");
        c.json(obj("AnalyticsScreenName", "Investments" + kind + "Disclaimer", "Header", kind.equals("Realign") ? "Realign investments" : "Realign and update",
                "SubmitUri", c.url("consumer/Investments/" + kind + "/Accept?id=" + c.query.get("id")), "Text", text.toString()));
    }

    private void acceptRealign(Call c, User u, String kind) {
        Map<String, Integer> pcts = u.pendingRealign.remove(String.valueOf(c.query.get("id")));
        if (pcts == null || !(kind.equals("Realign") || kind.equals("RealignAndUpdate"))) {
            c.json(fault("ResourceNotFound", "This request was already sent or has expired."));
            return;
        }
        long total = 0;
        for (Fund f : u.funds) total += f.balance;
        long left = total;
        for (int i = 0; i < u.funds.size(); i++) {
            Fund f = u.funds.get(i);
            f.balance = i == u.funds.size() - 1 ? left : total * pcts.get(f.id) / 100;
            left -= f.balance;
            if (kind.equals("RealignAndUpdate")) f.election = pcts.get(f.id);
        }
        c.json(clr("Success", "Your investments will be realigned at today's closing prices."));
    }

    private Map<String, Object> autoInvest(Call c, User u) {
        return screen("Auto-invest", "InvestmentsAutoInvest", list(screenList(null, "InvestmentsAutoInvest", list(
                item("InvestmentsAutoInvestHeaderText", "Lines", lines("Auto-invest")),
                item("InvestmentsAutoInvestPrimaryText", "Lines", lines(u.autoInvestThreshold > 0
                        ? "Cash above " + money(u.autoInvestThreshold) + " is invested automatically." : "Auto-invest is off.")),
                item("InvestmentsAutoInvestAdditionalText", "Lines", lines("Money is invested by your elections.")),
                item("InvestmentsAutoInvestMoreInfoLink", "Uri", c.url("consumer/Investments/AutoInvest/LearnMore"),
                        "Lines", list(line("About auto-invest", "Learn more"))),
                item("InvestmentsAutoInvestSettingsLink", "Uri", c.url("consumer/Investments/AutoInvest/Settings"),
                        "ScreenTitle", "Auto-invest settings", "Lines", lines("Change settings"))))));
    }

    private Map<String, Object> autoInvestSettings(Call c, User u) {
        boolean on = u.autoInvestThreshold > 0;
        return screen("Auto-invest settings", "InvestmentsAutoInvestSettings", list(screenList(null, "InvestmentsAutoInvestSettings", list(
                        Lml.chooser("InvestmentsAutoInvestEnabled", "Auto-invest", true, new String[][]{{"On", "ON"}, {"Off", "OFF"}}, on ? "ON" : "OFF"),
                        Lml.textField("InvestmentsAutoInvestThreshold", "Keep this much cash", false, "Currency", 12,
                                on ? money(u.autoInvestThreshold) : null)))),
                "Actions", list(Lml.submit("Save", c.url("consumer/Investments/AutoInvest/Settings"), "Your settings could not be saved.")));
    }

    private void saveAutoInvest(Call c, User u, Account hsa) {
        FormData form = Lml.form(c);
        String enabled = form.get("InvestmentsAutoInvestEnabled");
        long threshold = parseMoney(form.get("InvestmentsAutoInvestThreshold"));
        if (!"ON".equals(enabled) && !"OFF".equals(enabled)) {
            c.json(Lml.invalid("InvestmentsAutoInvestEnabled", "Choose On or Off."));
            return;
        }
        if ("OFF".equals(enabled)) {
            u.autoInvestThreshold = 0;
            c.json(clr("Success", "Auto-invest is off."));
            return;
        }
        if (threshold < MIN_CASH || threshold > 10000000) {
            c.json(Lml.invalid("InvestmentsAutoInvestThreshold", "Enter an amount from " + money(MIN_CASH) + " to $100,000.00."));
            return;
        }
        u.autoInvestThreshold = threshold;
        long excess = hsa.balance - threshold;
        String invested = "";
        if (excess > 0 && !u.funds.isEmpty()) {
            long left = excess;
            for (int i = 0; i < u.funds.size(); i++) {
                Fund f = u.funds.get(i);
                long part = i == u.funds.size() - 1 ? left : excess * f.election / 100;
                f.balance += part;
                left -= part;
            }
            hsa.balance -= excess;
            hsa.transactions.add(0, new Txn(LocalDate.now(), "Auto-invest", -excess));
            invested = " " + money(excess) + " was invested.";
        }
        c.json(clr("Success", "Auto-invest is on above " + money(threshold) + "." + invested));
    }

    private void portal(Call c, User u, Account hsa) {
        StringBuilder html = new StringBuilder("<html><body><h1>Investment portal</h1><p>").append(u.fullName)
                .append("</p><table><tr><th>Fund</th><th>Balance</th><th>Election</th></tr>");
        for (Fund f : u.funds) {
            html.append("<tr><td>").append(f.name).append(" (").append(f.ticker).append(")</td><td>").append(money(f.balance))
                    .append("</td><td>").append(f.election).append("%</td></tr>");
        }
        html.append("</table><p>Cash: ").append(money(hsa.balance)).append("</p></body></html>");
        c.send(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }
}
