/*
 * Routes the requests of the product-instance, identity and authorization services. Each entry
 * method tests the call's method and path in turn, then answers with JSON screens, faults or
 * tokens built from the shared Data state. Logins by password, passcode ticket or fingerprint
 * token all pass through loginSteps. It returns the first step the user still owes (lockout,
 * password change, security question or one-time code); once none is owed, success issues an IdP
 * token and an IdP access token. The authorization service turns a valid IdP token into a consumer
 * token, and gives an elevated one only for an elevated IdP token. It also serves an OpenID code
 * flow with S256 PKCE and refresh tokens. Counters on tickets and users lock them after too many
 * wrong passcodes or answers.
 */
package stubserver;

import static stubserver.Lml.clr;
import static stubserver.Lml.fault;
import static stubserver.StandInServer.list;
import static stubserver.StandInServer.obj;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stubserver.Data.Kind;
import stubserver.Data.Ticket;
import stubserver.Data.Token;
import stubserver.Data.User;
import stubserver.StandInServer.Call;

/**
 * Part of the stand-in of the app's server.
 * The product-instance service (start-up bundle), the identity service and the authorization service.
 */
final class IdentityService {

    private final StandInServer server;
    private final Data data;

    IdentityService(StandInServer server) {
        this.server = server;
        this.data = server.data;
    }

    // ---------------------------------------------------------------- product instance

    void productInstance(Call c) {
        if (c.method.equals("GET") && c.seg.length == 1) {
            c.json(startupBundle(c, "true".equals(c.query.get("previewColors"))));
        } else if (c.is("GET", "Resources")) {
            c.json(Lml.screen("Help and resources", "PreLoginResources", list(Lml.screenList(null, "PreLoginResources", list(
                    Lml.item("UrlControl", "Uri", c.url("productinstance/Pages/Benefits"), "Lines", Lml.lines("Benefits overview")),
                    Lml.item("ContactPhone", "Uri", "tel:18005550100", "Lines", Lml.lines("Call us", "1-800-555-0100")),
                    Lml.item("ContactEmail", "Uri", "mailto:support@example.com", "Lines", Lml.lines("Email us")))))));
        } else if (c.is("GET", "Pages/*")) {
            String page = "<html><body><h1>" + c.arg(0) + "</h1><p>Stand-in page of the benefits portal.</p></body></html>";
            c.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> startupBundle(Call c, boolean previewColors) {
        String id = c.header("product-instance-id");
        List<Object> parameters = new ArrayList<>();
        String[][] values = {
                {"IdpServiceUri", c.url("identity/")},
                {"AuthorizationServicesUri", c.url("authorization/")},
                {"AuthorizationServicesTokensUriPathSegment", "tokens"},
                {"AuthorizationServicesTokensElevatePermissionsUriQueryString", "?elevatePermissions=true"},
                {"ConsumerServiceUri", c.url("consumer/")},
                {"CredentialType", data.credentialType},
                {"AppAuthIsEnabled", String.valueOf(data.appAuth)},
                {"AppAuthConfig_Android", StandInServer.JSON.toJson(obj("client_id", Data.APP_AUTH_CLIENT, "redirect_uri", Data.APP_AUTH_REDIRECT,
                        "authorization_scope", "openid profile", "discovery_uri", c.url("authorization/.well-known/openid-configuration"),
                        "https_required", true))},
                {"EnableSaveUsername", String.valueOf(data.saveUsername)},
                {"CanUseAndroidFingerprint", "true"},
                {"CanViewQuickView", "true"},
                {"AllowScreenshots", "false"},
                {"AllowRootedDevices_Android", "false"},
                {"MaxFileSizeInBytes", String.valueOf(ConsumerService.MAX_UPLOAD)},
                {"MaxCaptureImageSize_Android", "2000"},
                {"InternalTimeoutDurationInMinutes", "15"},
                {"ExternalTimeoutDurationInMinutes", "30"},
                {"LogoContentDescriptionAdjective", "Mobile Benefits"},
                {"LogoContentDescriptionNoun", "logo"},
                {"ButtonContentDescriptionNoun", "button"},
                {"ContactInformationEmailAddress", "support@example.com"},
                {"ContactInformationPhoneNumber", "1-800-555-0100"},
                {"ContactInformationTtyPhoneNumber", "711"},
        };
        for (String[] v : values) {
            parameters.add(obj("Name", v[0], "Value", v[1]));
        }
        String[] colorNames = {"ActionButtonText", "BottomBarBackground", "BottomBarSelectedItem", "BottomBarUnselectedItem",
                "CardBackground", "CardHeaderBackground", "CardHeaderText", "ErrorText", "HomeScreenActionButton",
                "LoginBackground", "LoginNewUserBackground", "LoginNewUserText", "PrimaryText",
                "RaisedButtonDisabledBackground", "RaisedButtonDisabledText", "RaisedButtonEnabledBackground",
                "RaisedButtonEnabledText", "SecondaryText", "TertiaryText", "TitleBarBackground", "TitleBarText",
                "TopBarBackground", "TopBarText"};
        // The preview palette is the draft a product owner checks before it goes live.
        String[] colorValues = previewColors
                ? new String[]{"FFFFFF", "4A148C", "FFFFFF", "CE93D8", "FFFFFF", "6A1B9A", "FFFFFF", "C62828", "8E24AA",
                "F3E5F5", "6A1B9A", "FFFFFF", "212121", "BDBDBD", "757575", "8E24AA", "FFFFFF", "616161", "9E9E9E",
                "4A148C", "FFFFFF", "6A1B9A", "FFFFFF"}
                : new String[]{"FFFFFF", "0D47A1", "FFFFFF", "90CAF9", "FFFFFF", "1565C0", "FFFFFF", "C62828", "1E88E5",
                "E3F2FD", "1565C0", "FFFFFF", "212121", "BDBDBD", "757575", "1E88E5", "FFFFFF", "616161", "9E9E9E",
                "0D47A1", "FFFFFF", "1565C0", "FFFFFF"};
        Map<String, Object> colors = obj();
        for (int i = 0; i < colorNames.length; i++) colors.put(colorNames[i], colorValues[i]);
        return obj(
                "MobileProductInstanceBundle", obj("MobileProductInstanceId", id != null ? id : "standin", "Parameters", parameters),
                "StartupAnalyticsBundle", obj("AnalyticsAllowed", false, "StartupAnalyticsProperties", list(),
                        "ClientScreenDefinitions", list(), "ActionDefinitions", list()),
                "ColorsBundle", colors,
                "ExternalLinkBundle", !data.externalLink ? null : obj("IconId", 1, "Label", "Benefits website", "Url", c.url("productinstance/Pages/Benefits")),
                "ForgotUsernamePasswordBundle", obj("ForgotPasswordPortalUrl", c.url("productinstance/Pages/ForgotPassword"),
                        "ForgotUsernamePortalUrl", c.url("productinstance/Pages/ForgotUsername")),
                "NewUserBundle", !data.newUserPortal ? null : obj("NewUserPortalUrl", c.url("productinstance/Pages/NewUser")),
                "PreLoginResourcesBundle", !data.preLoginResources ? null : obj("Label", "Help and resources", "ResourcesScreenUrl", c.url("productinstance/Resources")));
    }

    // ---------------------------------------------------------------- identity

    void identity(Call c) {
        if (c.is("GET", "Service.svc/GetLoginResultByUsernameAndPassword")) {
            loginByPassword(c);
        } else if (c.is("GET", "Service.svc/GetLoginResultByTicketAndPasscode")) {
            loginByTicket(c);
        } else if (c.is("GET", "Service.svc/GetLoginResultByIdpFingerprintToken")) {
            loginByFingerprint(c);
        } else if (c.is("GET", "Service.svc/Tickets/*")) {
            ticket(c);
        } else if (c.is("POST", "IdpFingerprintTokenService/RevokeIdpFingerprintToken")) {
            revokeFingerprintTokens(c);
        } else {
            User user = authenticate(c);
            if (user == null) {
                // Screens and forms of the identity service need a logged-in (or logging-in) user.
                c.json(fault("InvalidToken", "Your session has expired. Please log in again."));
            } else if (c.is("GET", "IdpFingerprintTokenService/IdpFingerprintTokenAgreementForms")) {
                c.json(fingerprintAgreement(c));
            } else if (c.is("POST", "IdpFingerprintTokenService/IdpFingerprintTokenAgreementForms")) {
                for (Token t : data.tokens.values()) {
                    if (t.kind == Kind.IdpFingerprintToken && t.user.equals(user.username) && t.device.equals(c.deviceId())) t.revoked = true;
                }
                c.json(clr("Success", "Fingerprint login is now on for this device.",
                        "IdpFingerprintToken", data.issue(Kind.IdpFingerprintToken, user.username, c.deviceId(), false)));
            } else if (c.is("GET", "Service.svc/ElevatePermissionsService/ElevatePermissionsOptions/*")) {
                c.json(elevateScreen(c, c.arg(0)));
            } else if (c.is("POST", "Service.svc/ElevatePermissionsService/ElevatePermissions")) {
                elevate(c, user);
            } else if (c.is("GET", "Service.svc/LoginInformationOptions")) {
                c.json(loginInformationScreen(c));
            } else if (c.is("POST", "Service.svc/LoginInformationOptions")) {
                changePassword(c, user);
            } else if (c.is("POST", "Service.svc/SecurityQuestionsOptions")) {
                answerQuestion(c, user);
            } else if (c.is("POST", "Service.svc/RsaSecurityChallengeOptionsLogin")) {
                enterOneTimeCode(c, user);
            }
        }
    }

    /**
     * The user the identity credentials name: Basic (the app sends "\" before the username),
     * lh1-mobile-credentials ticket and passcode, or a bearer IdP access or fingerprint token.
     */
    private User authenticate(Call c) {
        String auth = c.header("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = basic(auth);
            User user = up == null ? null : data.users.get(up[0]);
            return user != null && user.password.equals(up[1]) ? user : null;
        }
        String[] tp = ticketAndPin(c);
        if (tp != null) {
            Ticket t = data.tickets.get(tp[0]);
            return t != null && !t.locked && t.pin.equals(tp[1]) && t.device.equals(c.deviceId()) ? data.users.get(t.user) : null;
        }
        Token t = data.valid(c.bearer(), Kind.IdpAccessToken);
        if (t == null) t = data.valid(c.bearer(), Kind.IdpFingerprintToken);
        return t != null ? data.users.get(t.user) : null;
    }

    private static String[] basic(String auth) {
        try {
            String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            if (s.startsWith("\\")) s = s.substring(1);
            int colon = s.indexOf(':');
            return colon < 0 ? null : new String[]{s.substring(0, colon), s.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "Ticket:<ticket>; Pin:<pin>" as {ticket, pin}, or null. */
    private static String[] ticketAndPin(Call c) {
        String v = c.header("lh1-mobile-credentials");
        if (v == null || !v.startsWith("Ticket:") || !v.contains("; Pin:")) return null;
        int sep = v.indexOf("; Pin:");
        return new String[]{v.substring(7, sep), v.substring(sep + 6)};
    }

    private void loginByPassword(Call c) {
        String auth = c.header("Authorization");
        String[] up = auth != null && auth.startsWith("Basic ") ? basic(auth) : null;
        User user = up == null ? null : data.users.get(up[0]);
        if (user == null || !user.password.equals(up[1])) {
            c.json(fault("InvalidUsernameOrPassword", "The username or password you entered is incorrect."));
        } else {
            c.json(loginSteps(c, user));
        }
    }

    private void loginByTicket(Call c) {
        String[] tp = ticketAndPin(c);
        Ticket t = tp == null ? null : data.tickets.get(tp[0]);
        if (t == null || !t.device.equals(c.deviceId())) {
            c.json(fault("MobileLockout", "This device is no longer set up for passcode login. Please log in with your password."));
        } else if (t.locked) {
            c.json(fault("TicketLocked", "Your passcode is locked. Please log in with your password and set a new passcode."));
        } else if (!t.pin.equals(tp[1])) {
            t.wrongPins++;
            if (t.wrongPins >= Data.TICKET_TRIES) {
                t.locked = true;
                c.json(fault("TicketLocked", "Too many incorrect passcodes. Please log in with your password and set a new passcode."));
            } else {
                int left = Data.TICKET_TRIES - t.wrongPins;
                c.json(fault("InvalidPasscode", "The passcode is incorrect. " + left + (left == 1 ? " try" : " tries") + " left."));
            }
        } else {
            t.wrongPins = 0;
            c.json(loginSteps(c, data.users.get(t.user)));
        }
    }

    private void loginByFingerprint(Call c) {
        String bearer = c.bearer();
        Token t = bearer == null ? null : data.tokens.get(bearer);
        if (t == null || t.kind != Kind.IdpFingerprintToken || !t.device.equals(c.deviceId())) {
            c.json(fault("MobileIdpFingerprintTokenNotFound", "Fingerprint login is not set up for this device."));
        } else if (t.revoked) {
            c.json(fault("MobileIdpFingerprintTokenRevoked", "Fingerprint login was turned off for this device."));
        } else {
            c.json(loginSteps(c, data.users.get(t.user)));
        }
    }

    /** After the credentials check: the extra steps a user still owes, else success. */
    private Map<String, Object> loginSteps(Call c, User user) {
        if (user.locked) {
            return fault("MobileLockout", "Your account is locked. Please call 1-800-555-0100.");
        }
        if (user.mustChangePassword) {
            return fault("LoginInformationRequired", "Please choose a new password.",
                    "AuthInfoBundle", obj("LoginInformationBundle", obj("Screen", loginInformationScreen(c))));
        }
        if (user.question != null && !user.trustedDevices.contains(c.deviceId())) {
            return fault("SecurityQuestionsRequired", "Please answer your security question.",
                    "AuthInfoBundle", obj("SecurityQuestionsBundle", obj("Screen", Lml.screen("Security question", "SecurityQuestionsOptions",
                            list(Lml.screenList(null, "SecurityQuestions", list(
                                    Lml.item("SecurityQuestionText", "Lines", Lml.lines(user.question)),
                                    Lml.textField("SecurityQuestionAnswer", "Answer", true, "MaskedUnmaskable", 50, null)))),
                            "Heading", "We don't recognize this device",
                            "Actions", list(Lml.submit("Continue", c.url("identity/Service.svc/SecurityQuestionsOptions"),
                                    "Your answer could not be checked."))))));
        }
        if (user.oneTimeCodeRequired) {
            user.oneTimeCode = data.oneTimeCode();
            System.out.println("[stand-in server] one-time code for " + user.username + ": " + user.oneTimeCode);
            return fault("RsaSecurityChallengeRequired", "Please enter the code we sent you.",
                    "AuthInfoBundle", obj("RsaSecurityChallengeBundle", obj("Screen", Lml.screen("Verify it's you", "RsaSecurityChallengeOptionsLogin",
                            list(Lml.screenList(null, "RsaSecurityChallenge", list(
                                    Lml.item("RsaSecurityChallengeText", "Lines", Lml.lines("We sent a 6-digit code to your phone.")),
                                    Lml.textField("RsaSecurityChallengeCode", "Code", true, "Text", 6, null)))),
                            "Actions", list(Lml.submit("Verify", c.url("identity/Service.svc/RsaSecurityChallengeOptionsLogin"),
                                    "The code could not be checked."))))));
        }
        return success(c, user, false);
    }

    private Map<String, Object> success(Call c, User user, boolean elevated) {
        String lastLogin = user.lastLogin;
        user.lastLogin = "Last login: " + java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
        return clr("Success", "",
                "IdpToken", data.issue(Kind.IdpToken, user.username, c.deviceId(), elevated),
                "IdpAccessToken", data.issue(Kind.IdpAccessToken, user.username, c.deviceId(), false),
                "ConsumerFullName", user.fullName,
                "LastLoginDisplayMessage", lastLogin);
    }

    private void ticket(Call c) {
        User user = authenticate(c);
        String pin = c.header("lh1-pin");
        if (user == null) {
            c.status(401);
        } else if (pin == null || pin.length() != 4) {
            c.status(400);
        } else {
            String device = c.arg(0);
            data.tickets.values().removeIf(t -> t.user.equals(user.username) && t.device.equals(device));
            c.send(200, "text/plain; charset=utf-8", data.newTicket(user.username, device, pin).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** By the bearer fingerprint token; else every fingerprint token of the caller (or of the device) on this device. */
    private void revokeFingerprintTokens(Call c) {
        Token own = data.valid(c.bearer(), Kind.IdpFingerprintToken);
        if (own != null) {
            own.revoked = true;
        } else {
            User user = authenticate(c);
            for (Token t : data.tokens.values()) {
                if (t.kind == Kind.IdpFingerprintToken && t.device.equals(c.deviceId())
                        && (user == null || t.user.equals(user.username))) t.revoked = true;
            }
        }
        c.status(200);
    }

    private Map<String, Object> fingerprintAgreement(Call c) {
        return Lml.screen("Fingerprint login", "IdpFingerprintTokenAgreementForm",
                list(Lml.screenList(null, "IdpFingerprintTokenAgreement", list(
                        Lml.item("IdpFingerprintTokenAgreementText", "HtmlContent",
                                "<p>Anyone whose fingerprint is enrolled on this device will be able to log in to your account.</p>"
                                        + "<p>You can turn fingerprint login off at any time in your profile.</p>")))),
                "Actions", list(Lml.submit("I agree", c.url("identity/IdpFingerprintTokenService/IdpFingerprintTokenAgreementForms"),
                        "Fingerprint login could not be turned on.")));
    }

    private Map<String, Object> elevateScreen(Call c, String status) {
        String why = "HSATransactionPermissionsRequired".equals(status)
                ? "Please confirm your password to move money in your HSA."
                : "Please confirm your password to continue.";
        return Lml.screen("Confirm your password", "ElevatePermissionsOptions",
                list(Lml.screenList(null, "ElevatePermissions", list(
                        Lml.item("ElevatePermissionsText", "Lines", Lml.lines(why)),
                        Lml.textField("ElevatePermissionsPassword", "Password", true, "MaskedUnmaskable", 50, null)))),
                "Actions", list(Lml.submit("Confirm", c.url("identity/Service.svc/ElevatePermissionsService/ElevatePermissions"),
                        "Your password could not be confirmed.")));
    }

    private void elevate(Call c, User user) {
        Lml.FormData form = Lml.form(c);
        if (!user.password.equals(form.get("ElevatePermissionsPassword"))) {
            c.json(Lml.invalid("ElevatePermissionsPassword", "The password is incorrect."));
        } else {
            c.json(clr("Success", "", "IdpToken", data.issue(Kind.IdpToken, user.username, c.deviceId(), true)));
        }
    }

    private Map<String, Object> loginInformationScreen(Call c) {
        return Lml.screen("Change password", "LoginInformationOptions",
                list(Lml.screenList(null, "LoginInformation", list(
                        Lml.textField("LoginInformationCurrentPassword", "Current password", true, "MaskedUnmaskable", 50, null),
                        Lml.textField("LoginInformationNewPassword", "New password", true, "MaskedUnmaskable", 50, null),
                        Lml.textField("LoginInformationConfirmPassword", "Confirm new password", true, "MaskedUnmaskable", 50, null),
                        Lml.item("LoginInformationRules", "Lines", Lml.lines("At least 8 characters, with a letter and a digit."))))),
                "Actions", list(Lml.submit("Save", c.url("identity/Service.svc/LoginInformationOptions"),
                        "Your password could not be changed.")));
    }

    private void changePassword(Call c, User user) {
        Lml.FormData form = Lml.form(c);
        String now = form.get("LoginInformationCurrentPassword");
        String next = form.get("LoginInformationNewPassword");
        List<Object> reasons = list();
        if (!user.password.equals(now)) {
            reasons.add(Lml.reason("LoginInformationCurrentPassword", "The current password is incorrect."));
        }
        if (next == null || next.length() < 8 || !next.matches(".*[A-Za-z].*") || !next.matches(".*\\d.*")) {
            reasons.add(Lml.reason("LoginInformationNewPassword", "Use at least 8 characters, with a letter and a digit."));
        } else if (next.equals(user.password)) {
            reasons.add(Lml.reason("LoginInformationNewPassword", "Choose a password you have not used."));
        }
        if (next != null && !next.equals(form.get("LoginInformationConfirmPassword"))) {
            reasons.add(Lml.reason("LoginInformationConfirmPassword", "The passwords do not match."));
        }
        if (!reasons.isEmpty()) {
            c.json(Lml.invalid(reasons));
            return;
        }
        user.password = next;
        user.mustChangePassword = false;
        // A new password ends every passcode ticket and token of the user.
        data.tickets.values().removeIf(t -> t.user.equals(user.username));
        for (Token t : data.tokens.values()) {
            if (t.user.equals(user.username)) t.revoked = true;
        }
        c.json(clr("Success", "Your password has been changed. Please log in with your new password."));
    }

    private void answerQuestion(Call c, User user) {
        String answer = Lml.form(c).get("SecurityQuestionAnswer");
        if (user.answer != null && user.answer.equalsIgnoreCase(answer == null ? "" : answer.trim())) {
            user.wrongAnswers = 0;
            user.trustedDevices.add(c.deviceId());
            c.json(clr("Success", "Thank you. This device will be remembered."));
        } else {
            secondFactorFailed(c, user, "The answer is incorrect.");
        }
    }

    private void enterOneTimeCode(Call c, User user) {
        String code = Lml.form(c).get("RsaSecurityChallengeCode");
        if (user.oneTimeCode != null && user.oneTimeCode.equals(code)) {
            user.oneTimeCode = null;
            user.wrongAnswers = 0;
            // Passing the second step gives a token the authorization service elevates.
            c.json(success(c, user, true));
        } else {
            secondFactorFailed(c, user, "The code is incorrect.");
        }
    }

    private void secondFactorFailed(Call c, User user, String message) {
        user.wrongAnswers++;
        if (user.wrongAnswers >= Data.ANSWER_TRIES) {
            user.locked = true;
            c.json(fault("TwoFactorAuthLoginStatusAccountLockedOut", "Too many incorrect answers. Your account is locked; please call 1-800-555-0100."));
        } else {
            c.json(fault("TwoFactorAuthAnswerStatusAnswerIncorrect", message));
        }
    }

    // ---------------------------------------------------------------- OpenID sign-in

    /**
     * The sign-in page: the browser sends the user's credentials as HTTP Basic (asked for with a
     * 401); it answers with a redirect to the client's redirect URI carrying a code (or an error).
     */
    private void authorize(Call c) {
        String redirect = c.query.get("redirect_uri");
        if (!Data.APP_AUTH_CLIENT.equals(c.query.get("client_id")) || !Data.APP_AUTH_REDIRECT.equals(redirect)) {
            c.send(400, "text/plain; charset=utf-8", "Unknown client or redirect URI.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String state = c.query.get("state");
        String auth = c.header("Authorization");
        String[] up = auth != null && auth.startsWith("Basic ") ? basic(auth) : null;
        User user = up == null ? null : data.users.get(up[0]);
        if (!"code".equals(c.query.get("response_type"))) {
            redirect(c, redirect, "error", "unsupported_response_type", "state", state);
        } else if (!"S256".equals(c.query.get("code_challenge_method"))) {
            redirect(c, redirect, "error", "invalid_request", "state", state);
        } else if (user == null || !user.password.equals(up[1]) || user.locked) {
            c.ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Mobile Benefits sign-in\"");
            c.send(401, "text/plain; charset=utf-8", "Please sign in.".getBytes(StandardCharsets.UTF_8));
        } else {
            String code = data.newCode(user.username, redirect, c.query.get("nonce"), c.query.get("code_challenge"));
            redirect(c, redirect, "code", code, "state", state);
        }
    }

    private static void redirect(Call c, String uri, String... nameValues) {
        StringBuilder location = new StringBuilder(uri);
        for (int i = 0; i < nameValues.length; i += 2) {
            if (nameValues[i + 1] == null) continue;
            location.append(location.indexOf("?") < 0 ? '?' : '&').append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        c.ex.getResponseHeaders().set("Location", location.toString());
        c.status(302);
    }

    /** Trades a code (with its PKCE verifier) or a refresh token for a consumer access token. */
    private void token(Call c) {
        Map<String, String> form = c.formFields();
        String grant = form.get("grant_type");
        String user;
        String nonce = null;
        if (!Data.APP_AUTH_CLIENT.equals(form.get("client_id"))) {
            c.send(401, "application/json; charset=utf-8", StandInServer.JSON.toJson(obj("error", "invalid_client")).getBytes(StandardCharsets.UTF_8));
            return;
        } else if ("authorization_code".equals(grant)) {
            Data.Code code = data.codes.remove(String.valueOf(form.get("code")));
            if (code == null || !code.redirectUri.equals(form.get("redirect_uri")) || !code.challenge.equals(s256(form.get("code_verifier")))) {
                tokenError(c, "invalid_grant");
                return;
            }
            user = code.user;
            nonce = code.nonce;
        } else if ("refresh_token".equals(grant)) {
            Token refresh = data.valid(form.get("refresh_token"), Kind.RefreshToken);
            if (refresh == null) {
                tokenError(c, "invalid_grant");
                return;
            }
            user = refresh.user;
        } else {
            tokenError(c, "unsupported_grant_type");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = obj("iss", c.url("authorization"), "sub", user, "aud", Data.APP_AUTH_CLIENT,
                "exp", now + 3600, "iat", now, "nonce", nonce, "name", data.users.get(user).fullName);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(StandInServer.JSON.toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
        c.json(obj("access_token", data.issue(Kind.ConsumerToken, user, c.deviceId(), false), "token_type", "Bearer",
                "expires_in", 3600, "refresh_token", data.issue(Kind.RefreshToken, user, c.deviceId(), false),
                "id_token", idToken, "scope", "openid profile"));
    }

    private static void tokenError(Call c, String error) {
        c.send(400, "application/json; charset=utf-8", StandInServer.JSON.toJson(obj("error", error)).getBytes(StandardCharsets.UTF_8));
    }

    /** The PKCE S256 challenge of a verifier. */
    private static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- authorization

    /**
     * GET tokens[?elevatePermissions=true] with Bearer IdP token: a consumer access token as a JSON
     * string. And the OpenID sign-in the app uses when AppAuthIsEnabled: discovery, the sign-in page
     * (authorize), token, revoke.
     */
    void authorization(Call c) {
        if (c.is("GET", ".well-known/openid-configuration")) {
            c.json(obj("issuer", c.url("authorization"), "authorization_endpoint", c.url("authorization/authorize"),
                    "token_endpoint", c.url("authorization/token"), "revocation_endpoint", c.url("authorization/revoke"),
                    "jwks_uri", c.url("authorization/jwks"), "response_types_supported", list("code"),
                    "subject_types_supported", list("public"), "id_token_signing_alg_values_supported", list("none"),
                    "scopes_supported", list("openid", "profile"), "code_challenge_methods_supported", list("S256")));
        } else if (c.is("GET", "jwks")) {
            // ID tokens are unsigned ("none"), so there are no keys to publish.
            c.json(obj("keys", list()));
        } else if (c.is("GET", "authorize")) {
            authorize(c);
        } else if (c.is("POST", "token")) {
            token(c);
        } else if (c.is("POST", "revoke")) {
            Token t = data.tokens.get(c.formFields().get("token"));
            if (t != null && (t.kind == Kind.ConsumerToken || t.kind == Kind.RefreshToken)) t.revoked = true;
            c.status(200);
        }
        if (!c.is("GET", "tokens")) return;
        Token t = data.valid(c.bearer(), Kind.IdpToken);
        boolean elevate = "true".equals(c.query.get("elevatePermissions"));
        if (t == null) {
            c.json(fault("InvalidToken", "Your session has expired. Please log in again."));
        } else if (elevate && !t.elevated) {
            c.json(fault("InvalidToken", "Please confirm your password again."));
        } else {
            c.json(data.issue(Kind.ConsumerToken, t.user, t.device, elevate));
        }
    }
}
