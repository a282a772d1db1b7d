package stubserver;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's whole state, in memory: the users it ships with, their accounts, expenses,
 * cards, receipts and investments, and the tickets and tokens it has issued. Tests read and change
 * it through {@link StandInServer#data}. Every request handler holds this object's lock.
 */
public final class Data {

    /** Parameter CredentialType of the start-up bundle: "UsernamePassword" or "TicketPin". */
    public String credentialType = System.getProperty("stubserver.credentialType", "UsernamePassword");
    /** Parameter AppAuthIsEnabled of the start-up bundle: users sign in through the OpenID pages instead. */
    public boolean appAuth;
    /** The one OpenID client the sign-in pages know: the app, with the redirect URI of its AppAuthConfig_Android. */
    public static final String APP_AUTH_CLIENT = "mobilebenefits";
    public static final String APP_AUTH_REDIRECT = "com.belsavik.mobilebenefits.dbi:/oauth2redirect";
    /** Start-up bundle: the save-username switch, and whether the external link, new-user portal and pre-login resources are offered. */
    public boolean saveUsername = true, externalLink = true, newUserPortal = true, preLoginResources = true;
    /** Home screen of a user with funds: whether the investments dashboard link and the investment portal's logout link are offered. */
    public boolean investmentsDashboardLink = true, portalLogoutLink = true;
    /** Wrong passcodes before a ticket is locked. */
    public static final int TICKET_TRIES = 3;
    /** Wrong security answers (or one-time codes) before the account is locked. */
    public static final int ANSWER_TRIES = 3;
    /** Product eligibility checks a user may make a month. */
    public static final int ELIGIBILITY_REQUESTS = 50;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Ticket> tickets = new HashMap<>();
    public final Map<String, Token> tokens = new HashMap<>();
    /** OpenID authorization codes not yet traded for tokens. */
    public final Map<String, Code> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 100;

    public static final class User {
        public final String username;
        public String password;
        public final String fullName;
        public String lastLogin;
        /** Security question asked on a device not yet trusted (null: none). */
        public String question, answer;
        public int wrongAnswers;
        public boolean locked;
        /** Must set a new password before logging in. */
        public boolean mustChangePassword;
        /** Must enter a one-time code after the password; the code is issued at login. */
        public boolean oneTimeCodeRequired;
        public String oneTimeCode;
        /** Has no documents: the home screen lists no Documents item. */
        public boolean noDocuments;
        public final List<String> trustedDevices = new ArrayList<>();
        public final List<Account> accounts = new ArrayList<>();
        public final List<Expense> expenses = new ArrayList<>();
        public final List<Card> cards = new ArrayList<>();
        public final List<Receipt> receipts = new ArrayList<>();
        public final List<Fund> funds = new ArrayList<>();
        /** Providers the user has the FSA pay directly. */
        public final List<Payee> payees = new ArrayList<>();
        public int eligibilityRequestsLeft = ELIGIBILITY_REQUESTS;
        /** Auto-invest: cash above this amount (cents) is invested; 0 = off. */
        public long autoInvestThreshold;
        public final List<String> acceptedAgreements = new ArrayList<>();
        /** Realignments waiting for the disclaimer, by id: fund id to new percent. */
        public final Map<String, Map<String, Integer>> pendingRealign = new HashMap<>();
        /** HSA transfers waiting for the disclaimer, by id. */
        public final Map<String, Transfer> pendingTransfers = new HashMap<>();

        User(String username, String password, String fullName) {
            this.username = username;
            this.password = password;
            this.fullName = fullName;
        }

        public Account account(String id) {
            for (Account a : accounts) if (a.id.equals(id)) return a;
            return null;
        }

        public Expense expense(String id) {
            for (Expense e : expenses) if (e.id.equals(id)) return e;
            return null;
        }

        public Card card(String id) {
            for (Card c : cards) if (c.id.equals(id)) return c;
            return null;
        }

        public Receipt receipt(String id) {
            for (Receipt r : receipts) if (r.id.equals(id)) return r;
            return null;
        }

        public Payee payee(String id) {
            for (Payee p : payees) if (p.id.equals(id)) return p;
            return null;
        }

        public Fund fund(String id) {
            for (Fund f : funds) if (f.id.equals(id)) return f;
            return null;
        }
    }

    public static final class Account {
        public final String id, name, type;
        /** Available balance in cents. */
        public long balance;
        /** Newest first. */
        public final List<Txn> transactions = new ArrayList<>();

        Account(String id, String name, String type, long balance) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.balance = balance;
        }
    }

    public static final class Txn {
        public final LocalDate date;
        public final String description;
        /** Cents; negative for money out. */
        public final long amount;

        Txn(LocalDate date, String description, long amount) {
            this.date = date;
            this.description = description;
            this.amount = amount;
        }
    }

    public static final class Expense {
        public final String id;
        public LocalDate date;
        public String provider, category, description;
        public long amount;
        /** Account a claim is paid from; null for an expense only tracked. */
        public String accountId;
        /** A claim asks for reimbursement; it needs a receipt until one is attached. */
        public boolean claim, paid;
        /** Cents to pay back for a paid claim found not eligible. */
        public long repaymentDue;
        public final List<String> receiptIds = new ArrayList<>();

        Expense(String id) {
            this.id = id;
        }

        public boolean needsReceipt() {
            return claim && !paid && receiptIds.isEmpty();
        }
    }

    public static final class Card {
        public final String id, number, holder;
        public String status = "Active";
        public boolean canReportLostStolen = true;
        public final String mailDate, effectiveDate, expirationDate;

        Card(String id, String number, String holder, String mailDate, String effectiveDate, String expirationDate) {
            this.id = id;
            this.number = number;
            this.holder = holder;
            this.mailDate = mailDate;
            this.effectiveDate = effectiveDate;
            this.expirationDate = expirationDate;
        }
    }

    public static final class Receipt {
        public final String id;
        public final byte[] bytes;
        public final String mimeType;
        public final LocalDate date;
        public String label = "";
        /** Attached to an expense. */
        public boolean used;

        Receipt(String id, byte[] bytes, String mimeType, LocalDate date) {
            this.id = id;
            this.bytes = bytes;
            this.mimeType = mimeType;
            this.date = date;
        }
    }

    public static final class Payee {
        public final String id, name, address;

        Payee(String id, String name, String address) {
            this.id = id;
            this.name = name;
            this.address = address;
        }
    }

    public static final class Fund {
        public final String id, name, ticker;
        /** Holding in cents. */
        public long balance;
        /** Percent of new money invested in this fund. */
        public int election;

        public Fund(String id, String name, String ticker, long balance, int election) {
            this.id = id;
            this.name = name;
            this.ticker = ticker;
            this.balance = balance;
            this.election = election;
        }
    }

    /** An HSA contribution (bank to HSA) or distribution (HSA to bank). */
    public static final class Transfer {
        public final boolean contribution;
        public final String fromAccountId, toAccountId;
        public final long amount;

        Transfer(boolean contribution, String fromAccountId, String toAccountId, long amount) {
            this.contribution = contribution;
            this.fromAccountId = fromAccountId;
            this.toAccountId = toAccountId;
            this.amount = amount;
        }
    }

    /** A passcode ticket: issued to one user on one device for one passcode. */
    public static final class Ticket {
        public final String user, device, pin;
        public int wrongPins;
        public boolean locked;

        Ticket(String user, String device, String pin) {
            this.user = user;
            this.device = device;
            this.pin = pin;
        }
    }

    /** An OpenID authorization code: issued to a signed-in user for one client, redirect URI and PKCE challenge. */
    public static final class Code {
        public final String user, redirectUri, nonce, challenge;

        Code(String user, String redirectUri, String nonce, String challenge) {
            this.user = user;
            this.redirectUri = redirectUri;
            this.nonce = nonce;
            this.challenge = challenge;
        }
    }

    public enum Kind {
        /** Sent to the authorization service for consumer tokens. */
        IdpToken,
        /** Sent back to the identity service after login. */
        IdpAccessToken,
        /** Kept by the app behind the fingerprint; logs in without the password. */
        IdpFingerprintToken,
        /** Sent to the consumer service. */
        ConsumerToken,
        /** OpenID sign-in: traded at the token endpoint for new consumer tokens. */
        RefreshToken
    }

    public static final class Token {
        public final Kind kind;
        public final String user, device;
        /** Issued after the password was confirmed again (or a one-time code): HSA transfers need it. */
        public final boolean elevated;
        public boolean revoked;

        Token(Kind kind, String user, String device, boolean elevated) {
            this.kind = kind;
            this.user = user;
            this.device = device;
            this.elevated = elevated;
        }
    }

    public String newId() {
        return String.valueOf(nextId++);
    }

    private String randomHex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public String issue(Kind kind, String user, String device, boolean elevated) {
        String token = randomHex();
        tokens.put(token, new Token(kind, user, device, elevated));
        return token;
    }

    /** The token if it is of that kind and not revoked, else null. */
    public Token valid(String token, Kind kind) {
        Token t = token == null ? null : tokens.get(token);
        return t != null && t.kind == kind && !t.revoked ? t : null;
    }

    public String newCode(String user, String redirectUri, String nonce, String challenge) {
        String code = randomHex();
        codes.put(code, new Code(user, redirectUri, nonce, challenge));
        return code;
    }

    public String newTicket(String user, String device, String pin) {
        String t = randomHex();
        tickets.put(t, new Ticket(user, device, pin));
        return t;
    }

    public String oneTimeCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /** The data it ships with. */
    Data() {
        LocalDate today = LocalDate.now();

        User alice = add(new User("alice", "Passw0rd!", "Alice Moreno"));
        alice.lastLogin = "Last login: " + today.minusDays(3) + " 09:12";
        Account fsa = new Account("fsa", "Health Care FSA", "FSA", 125000);
        Account hsa = new Account("hsa", "Health Savings Account", "HSA", 340000);
        alice.accounts.add(fsa);
        alice.accounts.add(hsa);
        String[] shops = {"Green Valley Pharmacy", "Lakeside Dental", "City Vision Care", "Dr. Patel Family Medicine"};
        for (int i = 0; i < 12; i++) {
            fsa.transactions.add(new Txn(today.minusDays(7L * i + 2), shops[i % 4], -(1500 + 725L * i)));
        }
        fsa.transactions.add(new Txn(today.minusMonths(3), "Annual election", 250000));
        for (int i = 0; i < 4; i++) {
            hsa.transactions.add(new Txn(today.minusMonths(i).withDayOfMonth(1), "Payroll contribution", 15000));
        }
        Expense e1 = expense(alice, today.minusDays(10), "Green Valley Pharmacy", "RX", 4250, "Allergy medication");
        e1.claim = true;
        e1.accountId = "fsa";
        Expense e2 = expense(alice, today.minusDays(30), "Lakeside Dental", "DEN", 12000, "Cleaning");
        e2.claim = true;
        e2.accountId = "fsa";
        e2.paid = true;
        expense(alice, today.minusDays(5), "City Vision Care", "VIS", 18900, "Glasses");
        Expense e4 = expense(alice, today.minusDays(60), "Sunrise Day Spa", "MED", 6000, "Massage");
        e4.claim = true;
        e4.accountId = "fsa";
        e4.paid = true;
        e4.repaymentDue = 6000;
        alice.cards.add(new Card("c1", "5412750012344821", "ALICE MORENO", "2023-12-01", "2024-01-01", "2027-12-31"));
        Receipt r1 = new Receipt(newId(), Files.receiptPng("Lakeside Dental", "$120.00"), "image/png", today.minusDays(30));
        r1.used = true;
        r1.label = "Cleaning";
        e2.receiptIds.add(r1.id);
        alice.receipts.add(r1);
        alice.receipts.add(new Receipt(newId(), Files.receiptPng("City Vision Care", "$189.00"), "image/png", today.minusDays(5)));
        alice.payees.add(new Payee(newId(), "Lakeside Dental", "40 Shore Road, Portland, ME 04101"));
        alice.payees.add(new Payee(newId(), "City Vision Care", "7 Market Square, Portland, ME 04101"));
        alice.funds.add(new Fund("f1", "Total Stock Market Index", "TSMX", 150000, 60));
        alice.funds.add(new Fund("f2", "Total Bond Market Index", "TBMX", 75000, 30));
        alice.funds.add(new Fund("f3", "International Stock Index", "INTX", 25000, 10));
        alice.autoInvestThreshold = 200000;

        User bob = add(new User("bob", "Secret#22", "Bob Lindqvist"));
        bob.question = "What was the name of your first pet?";
        bob.answer = "rex";
        bob.accounts.add(new Account("fsa", "Health Care FSA", "FSA", 50000));

        User carol = add(new User("carol", "Change#33", "Carol Nakamura"));
        carol.mustChangePassword = true;
        carol.accounts.add(new Account("fsa", "Health Care FSA", "FSA", 80000));

        User dave = add(new User("dave", "Rsa#4444", "Dave Okafor"));
        dave.oneTimeCodeRequired = true;
        dave.accounts.add(new Account("hsa", "Health Savings Account", "HSA", 120000));
    }

    private User add(User user) {
        users.put(user.username, user);
        return user;
    }

    Expense expense(User user, LocalDate date, String provider, String category, long amount, String description) {
        Expense e = new Expense(newId());
        e.date = date;
        e.provider = provider;
        e.category = category;
        e.amount = amount;
        e.description = description;
        user.expenses.add(0, e);
        return e;
    }
}
