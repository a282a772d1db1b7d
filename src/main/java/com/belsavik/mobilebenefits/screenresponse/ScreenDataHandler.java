/*
 * Handles the server's reply after a screen form is submitted. On success it picks one action by
 * the current screen's content name. The action may open a follow-up screen or disclaimer, store a
 * URI in ServiceUris for a disclaimer to read, fetch an identity-provider endpoint for
 * FinishScreenHandler or StartActivityScreenHandler, encrypt a fingerprint token, log out or
 * finish. Screens without a branch of their own post their file slots or follow the result's link.
 * On failure it picks by the result's status string, then re-binds the screen, shows a dialog,
 * logs out or defers to the activity.
 */
package com.belsavik.mobilebenefits.screenresponse;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.StringHolder;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity.NavigationSource;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.support.AuthInfoHolder;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.Intents;
import com.belsavik.mobilebenefits.support.LoginPreferences;
import com.belsavik.mobilebenefits.support.PostQueue;
import com.belsavik.mobilebenefits.support.RateTheAppManager;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.support.fingerprint.FingerprintCrypto;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.util.Objects;

public class ScreenDataHandler<T, A extends ScreenActivity> extends com.belsavik.mobilebenefits.network.ResultCallbackBase<T, A>
{
    public ScreenDataHandler(A activity)
    {
        super(activity);
    }

    @Override
    public void handleGetDataIsSuccessful(com.belsavik.mobilebenefits.network.ResultHolder<T> holder, A activity)
    {
        final Screen screen = activity.getScreen();
        final String screenType = screen.content;

        // Throws before any branch if the reply carries no data, so every success path needs a
        // ConsumerLoginResult, even MobileAgreementOptions, which never reads it.
        ConsumerLoginResult loginResult = Objects.requireNonNull((ConsumerLoginResult) holder.data);
        boolean hasUri = loginResult.hasLinkUri();

        Uri uri;

        // Branches are tested in order and each returns. A name whose test also needs hasUri falls
        // through to the later tests when the result has no link.
        if ("MobileAgreementOptions".equals(screenType))
        {
            activity.finishSuccessfully();
            return;
        }
        else if ("HsaDistributionOptions".equals(screenType) && hasUri)
        {
            uri = Uri.parse(holder.loginResult.link.uri);

            // A link to the distribution disclaimer is stored and the disclaimer opens with a null
            // URI; any other link opens as a generic screen carrying this screen's form.
            if (hasUri && loginResult.link.uri.contains("/HsaDistributionDisclaimer"))
            {
                ServiceUris.getInstance().setConsumerServiceUri(uri);

                activity.openUriWithForm(null, holder.loginResult.link.screenTitle, ScreenType.HsaDistributionDisclaimer,
                        screen.getScreenAsForm(), NavigationSource.Other);
            }
            else
            {
                activity.openUriWithForm(uri, holder.loginResult.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), NavigationSource.Other);
            }

            return;
        }
        else if ("HsaContributionOptions".equals(screenType))
        {
            // The URI is kept as the disclaimer URI, and the disclaimer is opened with a null
            // URI.
            uri = Uri.parse(holder.loginResult.link.uri);

            ServiceUris.getInstance().setHsaContributionDisclaimerUri(uri);

            activity.openUriWithForm(null, holder.loginResult.link.screenTitle, ScreenType.HsaContributionDisclaimer,
                    screen.getScreenAsForm(), NavigationSource.Other);
            return;
        }
        else if ("DashboardExpensePayEobForm".equals(screenType))
        {
            // Parsed without the hasUri test, so this screen name needs a link in the result; the
            // same holds for the contribution, advance-affirmation and repayment branches.
            uri = Uri.parse(holder.loginResult.link.uri);

            activity.openUriWithForm(uri, holder.loginResult.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(), NavigationSource.Other);
            return;
        }
        else if ("DashboardExpensePayEobSummary".equals(screenType) && hasUri)
        {
            uri = Uri.parse(holder.loginResult.link.uri);

            if (loginResult.link.uri.contains("/DashboardExpensePayEob/Disclaimer"))
            {
                ServiceUris.getInstance().setConsumerServiceUri(uri);

                // Here the form passed on comes from Intents.getPreviousForm rather than this
                // screen, and the HSA distribution disclaimer type is reused.
                activity.openUriWithForm(null, holder.loginResult.link.screenTitle, ScreenType.HsaDistributionDisclaimer, Intents.getPreviousForm(activity),
                        NavigationSource.Other);
            }
            else
            {
                activity.openUriWithForm(uri, holder.loginResult.link.screenTitle, ScreenType.Generic, Intents.getPreviousForm(activity), NavigationSource.Other);
            }

            return;
        }
        else if ("HsaDistributionAdvanceAccountAffirmation".equals(screenType))
        {
            uri = Uri.parse(holder.loginResult.link.uri);

            // Unlike the other disclaimer branches, the URI is both stored and passed to
            // openUriWithForm.
            ServiceUris.getInstance().setConsumerServiceUri(uri);

            activity.openUriWithForm(uri, holder.loginResult.link.screenTitle, ScreenType.HsaDistributionDisclaimer, Intents.getPreviousForm(activity),
                    NavigationSource.Other);
            return;
        }
        else if ("ElevatePermissionsOptions".equals(screenType))
        {
            // Registers the reply's idpToken, then fetches the endpoint for the IdP URI. The
            // answer arrives in the lambda, which either reports a generic error through the
            // activity or sends a credentialed GET to the same URI; FinishScreenHandler stores the
            // StringHolder reply as the consumer endpoint.
            IdpRegistry.getInstance().setAuthorizationEndpoint(holder.loginResult.idpToken);

            final FinishScreenHandler finishHandler = new FinishScreenHandler<>(activity);
            String idpLocator = ServiceUris.getInstance().buildIdpUri().toString();

            IdpRegistry.getInstance().fetchEndpoint(activity, idpLocator, (credentials, error) -> {

                if (error)
                {
                    com.belsavik.mobilebenefits.network.ResultHolder unsuccessfulHolder = new com.belsavik.mobilebenefits.network.ResultHolder<>();
                    unsuccessfulHolder.setGenericError();
                    activity.handleObjectFromUnsuccessfulRequest(unsuccessfulHolder);
                }
                else
                {
                    RestRequestTask.getWithCredentials(idpLocator, StringHolder.class, true, finishHandler, credentials);
                }
            });

            return;
        }
        else if ("RsaSecurityChallengeOptionsLogin".equals(screenType))
        {
            // Same flow as the branch above, after the stored RSA challenge is cleared; its
            // handler also starts the login activity after finishing.
            AuthInfoHolder.getInstance().clearRsaChallenge();
            IdpRegistry.getInstance().setAuthorizationEndpoint(holder.loginResult.idpToken);

            final StartActivityScreenHandler startHandler = new StartActivityScreenHandler<>(activity);
            String idpLocator = ServiceUris.getInstance().buildIdpUri().toString();

            IdpRegistry.getInstance().fetchEndpoint(activity, idpLocator, (credentials, error) -> {

                if (error)
                {
                    com.belsavik.mobilebenefits.network.ResultHolder unsuccessfulHolder = new com.belsavik.mobilebenefits.network.ResultHolder<>();
                    unsuccessfulHolder.setGenericError();
                    activity.handleObjectFromUnsuccessfulRequest(unsuccessfulHolder);
                }
                else
                {
                    RestRequestTask.getWithCredentials(idpLocator, StringHolder.class, true, startHandler, credentials);
                }
            });

            return;
        }
        else if ("LoginInformationOptions".equals(screenType) || Intents.isTransactionMonitoringLogoutNeeded(activity))
        {
            AuthInfoHolder.getInstance().clearLoginInformation();
            LoginPreferences.getInstance(activity).clearTicket();
            NavigationActivity.logoutWithMessage(activity, loginResult.getMessage());

            return;
        }
        else if ("SecurityQuestionsOptions".equals(screenType))
        {
            AuthInfoHolder.getInstance().clearSecurityQuestions();

            if (loginResult.getMessage() != null && !loginResult.getMessage().isEmpty())
            {
                Toast.makeText(activity, loginResult.getMessage(), Toast.LENGTH_LONG).show();
            }

            activity.finishSuccessfully();
            return;
        }
        else if ("IdpFingerprintTokenAgreementForm".equals(screenType))
        {
            FingerprintCrypto.EncryptParams params = new FingerprintCrypto.EncryptParams();
            params.context = activity;
            // The token from the reply is encrypted, and LoginResultCallback shows the outcome
            // once the task reports back.
            params.plaintext = loginResult.idpFingerprintToken;

            FingerprintCrypto.EncryptCallback callback = new LoginResultCallback(loginResult, activity);
            FingerprintCrypto.EncryptTask task = new FingerprintCrypto.EncryptTask(params, callback);
            task.execute();
            return;
        }
        else if ("UploadIdvDocuments".equals(screenType))
        {
            // Slots are posted only when both the linked-resource text and a finalize URI are
            // present; otherwise the flow ends with the message and returns home.
            if (loginResult.linkedResourceUriAsText != null && loginResult.getFinalizeUri() != null)
            {
                finishUploadWithSlots(activity, screen, loginResult);
                return;
            }

            finishWithMessage(activity, loginResult);
            return;
        }
        else if ("RepaymentOptions".equals(screenType))
        {
            // The disclaimer opens with a null URI and reads the disclaimer URI stored here.
            ServiceUris.getInstance().setRepaymentDisclaimerUri(Uri.parse(holder.loginResult.link.uri));

            activity.openUriWithForm(null, holder.loginResult.link.screenTitle, ScreenType.RepaymentDisclaimer,
                    screen.getScreenAsForm(), NavigationSource.Other);

            return;
        }
        else if ("InvestmentsRealignAndUpdateForm".equals(screenType) && hasUri)
        {
            uri = Uri.parse(holder.loginResult.link.uri);

            // A link containing "/Disclaimer" is stored for the realign disclaimer screen, which
            // opens with a null URI.
            if (hasUri && loginResult.link.uri.contains("/Disclaimer"))
            {
                ServiceUris.getInstance().setRealignAndUpdateDisclaimerUri(uri);

                activity.openUriWithForm(null, holder.loginResult.link.screenTitle, ScreenType.InvestmentsRealignAndUpdateDisclaimer,
                        screen.getScreenAsForm(), NavigationSource.Other);
            }
            else
            {
                activity.openUriWithForm(uri, holder.loginResult.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(), NavigationSource.Other);
            }

            return;
        }
        else if ("InvestmentsAutoInvestSettings".equals(screenType))
        {
            finishWithMessage(activity, loginResult);
            return;
        }

        // Any other screen: post the linked file slots, or clean up and follow the link if there is one.

        if (loginResult.linkedResourceUriAsText == null && !"RsaSecurityChallengeOptionsTransactionMonitoring".equals(screenType))
        {
            // The RSA transaction-monitoring screen never posts slots here; when the
            // linked-resource text is missing it takes the cleanup path below.
            finishUploadWithSlots(activity, screen, loginResult);
        }
        else
        {
            // Slots for this screen are deleted and unreserved before the slot manager is cleared,
            // and a successful transaction is counted for the rate-the-app prompt before the flow
            // opens the link or finishes.
            activity.deleteAndUnreserveManagedFileSlotsForScreen(screen);
            activity.clearFileSlotManager();

            RateTheAppManager.getInstance(activity).indicateSuccessfulTransaction();

            if (loginResult.hasLinkUri())
            {
                activity.openUri(Uri.parse(loginResult.link.uri), loginResult.link.screenTitle, null, NavigationSource.Other);
            }
            else
            {
                finishWithMessage(activity, loginResult);
            }
        }
    }

    @Override
    public void handleGetDataIsUnsuccessful(com.belsavik.mobilebenefits.network.ResultHolder<T> holder, A activity)
    {
        final Screen screen = activity.getScreen();

        ConsumerLoginResult loginResult = holder.loginResult;

        // Statuses are tested in order. The fifth test also matches on the screen name alone, so
        // the RSA transaction-monitoring screen gets the plain message dialog for any status not
        // caught earlier.
        if ("TransactionMonitoringChallenge".equals(loginResult.getStatus()))
        {
            // requireNonNull throws if the screen has no submit action. The last boolean passes
            // whether this was the login-information screen.
            activity.openUriWithMonitoring(Uri.parse(loginResult.link.uri), loginResult.link.screenTitle, ScreenType.Generic,
                    screen.getScreenAsForm(), Objects.requireNonNull(ResourceHelper.getFirstSubmitAction(screen)).uri,
                    "LoginInformationOptions".equals(screen.content), NavigationSource.Other);
        }
        else if ("TransactionMonitoringLogOut".equals(loginResult.getStatus()))
        {
            Toast.makeText(activity, holder.loginResult.getMessage(), Toast.LENGTH_SHORT).show();
            NavigationActivity.logout(activity.getApplicationContext());
        }
        else if ("FormValidationFailed".equals(loginResult.getStatus()))
        {
            // Failure reasons are attached to the screen before it is re-bound. The dialog then
            // uses the screen's own validation message, or the server's message when that is null
            // or empty.
            ResourceHelper.setValidationFailureReasons(screen, loginResult.reasons);
            activity.bindScreenActivity(screen, false);
            activity.scrollToSelectedItem();

            ErrorDialogFragment df = new ErrorDialogFragment();
            String inputValidationErrorMessage = screen.getInputValidationErrorMessage();

            df.showMessageWithFlags(inputValidationErrorMessage == null || inputValidationErrorMessage.isEmpty() ?
                    loginResult.getMessage() : inputValidationErrorMessage, false, false);

            activity.showDialogFragment(df);
        }
        else if ("TwoFactorAuthAnswerStatusAnswerIncorrect".equals(loginResult.getStatus()) ||
                "TransactionMonitoringBlock".equals(loginResult.getStatus()) ||
                "RsaSecurityChallengeOptionsTransactionMonitoring".equals(activity.getScreen().content))
        {
            ErrorDialogFragment df = new ErrorDialogFragment();
            df.showMessageWithFlags(loginResult.getMessage(), false, false);

            activity.showDialogFragment(df);
            activity.bindScreenActivity(screen, false);
        }
        else if ("TwoFactorAuthLoginStatusAccountLockedOut".equals(loginResult.getStatus()))
        {
            ErrorDialogFragment df = new ErrorDialogFragment();
            df.showMessageWithFlags(loginResult.getMessage(), true, false);

            activity.showDialogFragment(df);
        }
        else if ("InvalidToken".equals(loginResult.getStatus()))
        {
            ErrorDialogFragment df = new ErrorDialogFragment();
            df.showMessage(loginResult.getMessage());

            activity.showDialogFragment(df);
        }
        else
        {
            // Any other status, including a null one, goes to the activity's generic failure
            // handling.
            activity.showFormUnsuccessfulAndRebind();
        }
    }

    private void finishUploadWithSlots(A activity, Screen screen, ConsumerLoginResult loginResult)
    {
        // Queues the screen's local receipt file slots for posting, with a failure message chosen
        // by this screen's content name, and passes the login result along.
        PostQueue postQueue = PostQueue.create(ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen));
        activity.submitLinkedResources(postQueue, activity.getPostLinkedResourceUnsuccessfulMessage(screen.content), loginResult);
    }

    /**
     * The toast is shown only for a non-empty message, and the flow always returns to the home screen.
     */
    private void finishWithMessage(A activity, ConsumerLoginResult loginResult)
    {
        if (!TextUtils.isEmpty(loginResult.getMessage()))
        {
            activity.showToast(loginResult.getMessage());
        }

        activity.goToHome();
    }
}
