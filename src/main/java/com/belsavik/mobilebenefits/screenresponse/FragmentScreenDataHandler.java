/*
 * Handles the reply to a fragment's form request and decides where the user goes next. On success
 * it picks a flow by the screen's content resource id. Some flows store a link uri in the
 * ServiceUris singleton and open a disclaimer screen with a null uri. Others open the link
 * directly, and unmatched ids fall back to posting queued receipt files through the fragment. On
 * failure it picks, by the result status, between showing validation reasons, showing an error
 * dialog, or the activity's generic failure handling.
 */
package com.belsavik.mobilebenefits.screenresponse;

import android.net.Uri;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.StringHolder;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity.NavigationSource;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.fragment.ScreenBaseFragment;
import com.belsavik.mobilebenefits.network.ResultCallbackBase;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.LoginPreferences;
import com.belsavik.mobilebenefits.support.PostQueue;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.support.fingerprint.FingerprintCrypto.EncryptParams;
import com.belsavik.mobilebenefits.support.fingerprint.FingerprintCrypto.EncryptTask;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

/**
 * T is the reply type, but the success path casts its data to ConsumerLoginResult, so the data
 * must be of that type or null, or the cast throws ClassCastException.
 */
public class FragmentScreenDataHandler<T, A extends ScreenBaseFragment> extends ResultCallbackBase<T, A>
{
    // Constructors

    public FragmentScreenDataHandler(A context)
    {
        super(context);
    }

    // Result handling

    @Override
    public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A context)
    {
        // Every branch below is matched on this resource id; a null id equals no literal and
        // reaches the final else.
        Screen screen = context.getScreen();
        String resourceId = screen.content;
        ConsumerLoginResult consumerLoginResult = (ConsumerLoginResult) resultHolder.data;

        ScreenActivity owningActivity;
        // False when the reply has no data or its data has no link. Branches that also test this
        // flag then fall through to the final else; for example, HsaDistributionOptions with no
        // link posts receipts instead of opening a disclaimer.
        boolean hasNextLinkedResource = consumerLoginResult != null && consumerLoginResult.hasLinkUri();

        if ("MobileAgreementOptions".equals(resourceId))
        {
            // Agreement options end the flow: the owning activity finishes as successful, with no
            // further request.
            context.getOwningActivity().finishSuccessfully();
        }
        else if ("ElevatePermissionsOptions".equals(resourceId))
        {
            String accessToken = resultHolder.loginResult.idpToken;
            // The idp token from the reply is registered as the authorization endpoint before the
            // endpoint fetch below is started.
            IdpRegistry.getInstance().setAuthorizationEndpoint(accessToken);

            final ScreenActivity screenActivity = (ScreenActivity) context.getActivity();
            // Created before the fetch so the asynchronous callback can hand the final reply to
            // it, bound to the same ScreenActivity.
            final FinishScreenHandler finishScreenHandler = new FinishScreenHandler<>(screenActivity);
            ServiceUris serviceUris = ServiceUris.getInstance();
            // The endpoint fetch and the follow-up GET both use this same idp uri.
            final String idpUri = serviceUris.buildIdpUri().toString();
            // on error report an unsuccessful request, otherwise request the uri with the returned credentials
            IdpRegistry.getInstance().fetchEndpoint(screenActivity, idpUri, (accessTokenCredentials, isError) -> {
                if (isError)
                {
                    // A new holder marked with a generic error lets the activity report the
                    // failure through its usual unsuccessful-request path.
                    final ResultHolder<StringHolder> unsuccessfulHolder = new ResultHolder<>();
                    unsuccessfulHolder.setGenericError();
                    screenActivity.handleObjectFromUnsuccessfulRequest(unsuccessfulHolder);
                }
                else
                {
                    // On success the idp uri is requested again with the credentials the fetch
                    // produced, and FinishScreenHandler handles the StringHolder reply.
                    RestRequestTask.getWithCredentials(idpUri, StringHolder.class, true, finishScreenHandler, accessTokenCredentials);
                }
            });
        }
        else if ("HsaContributionOptions".equals(resourceId))
        {
            // The link uri is stored as the disclaimer uri, and the disclaimer opens with a
            // null uri.
            Uri linkUri = Uri.parse(resultHolder.loginResult.link.uri);
            ServiceUris serviceUris = ServiceUris.getInstance();
            // Set before the disclaimer is opened below, because the link reaches that screen only
            // through ServiceUris.
            serviceUris.setHsaContributionDisclaimerUri(linkUri);

            // show disclaimer
            owningActivity = (ScreenActivity) context.getActivity();
            // The current screen goes along as the form, and the link's screenTitle is passed with
            // it.
            owningActivity.openUriWithForm(null, resultHolder.loginResult.link.screenTitle, ScreenType.HsaContributionDisclaimer, screen.getScreenAsForm(), NavigationSource.Other);
        }
        else if ("HsaDistributionOptions".equals(resourceId) && hasNextLinkedResource)
        {
            Uri linkUri = Uri.parse(resultHolder.loginResult.link.uri);

            // Only a link containing /HsaDistributionDisclaimer goes through the stored-uri
            // disclaimer. Because contains matches anywhere, a link ending
            // /HsaDistributionDisclaimer/Step2 would also qualify. Any other link opens directly
            // as a Generic screen.
            if (hasNextLinkedResource && consumerLoginResult.link.uri.contains("/HsaDistributionDisclaimer"))
            {
                ServiceUris serviceUris = ServiceUris.getInstance();
                // This flow stores the link as the consumer service uri, the same slot that the
                // EOB summary and advance affirmation flows write.
                serviceUris.setConsumerServiceUri(linkUri);

                // show disclaimer
                owningActivity = (ScreenActivity) context.getActivity();
                owningActivity.openUriWithForm(null, resultHolder.loginResult.link.screenTitle, ScreenType.HsaDistributionDisclaimer, screen.getScreenAsForm(), NavigationSource.Other);
            }
            else
            {
                owningActivity = (ScreenActivity) context.getActivity();
                owningActivity.openUriWithForm(linkUri, resultHolder.loginResult.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(), NavigationSource.Other);
            }
        }
        else if ("DashboardExpensePayEobForm".equals(resourceId))
        {
            Uri linkUri = Uri.parse(resultHolder.loginResult.link.uri);

            owningActivity = (ScreenActivity) context.getActivity();
            // The EOB form flow opens its link directly, with no disclaimer check.
            owningActivity.openUriWithForm(linkUri, resultHolder.loginResult.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(), NavigationSource.Other);
        }
        else if ("DashboardExpensePayEobSummary".equals(resourceId) && hasNextLinkedResource)
        {
            Uri linkUri = Uri.parse(resultHolder.loginResult.link.uri);

            // Unlike the Hsa flows, the EOB summary passes the previous screen as the form in both
            // branches, not the current one.
            if (consumerLoginResult.link.uri.contains("/DashboardExpensePayEob/Disclaimer"))
            {
                ServiceUris serviceUris = ServiceUris.getInstance();
                serviceUris.setConsumerServiceUri(linkUri);

                // show disclaimer
                owningActivity = (ScreenActivity) context.getActivity();
                owningActivity.openUriWithForm(null, resultHolder.loginResult.link.screenTitle, ScreenType.HsaDistributionDisclaimer, context.getPreviousScreenAsForm(), NavigationSource.Other);
            }
            else
            {
                owningActivity = (ScreenActivity) context.getActivity();
                owningActivity.openUriWithForm(linkUri, resultHolder.loginResult.link.screenTitle, ScreenType.Generic, context.getPreviousScreenAsForm(), NavigationSource.Other);
            }
        }
        else if ("HsaDistributionAdvanceAccountAffirmation".equals(resourceId))
        {
            // There is no link check here: the link always goes to the consumer service uri, and
            // the distribution disclaimer opens with the previous screen as the form.
            Uri linkUri = Uri.parse(resultHolder.loginResult.link.uri);
            ServiceUris serviceUris = ServiceUris.getInstance();
            serviceUris.setConsumerServiceUri(linkUri);

            // show disclaimer
            owningActivity = (ScreenActivity) context.getActivity();
            owningActivity.openUriWithForm(null, resultHolder.loginResult.link.screenTitle, ScreenType.HsaDistributionDisclaimer, context.getPreviousScreenAsForm(), NavigationSource.Other);
        }
        else if ("LoginInformationOptions".equals(resourceId))
        {
            LoginPreferences loginPreferences = LoginPreferences.getInstance(context.getActivity());
            // The stored ticket is cleared before logout, and the reply's message is passed to the
            // logout call.
            loginPreferences.clearTicket();

            NavigationActivity.logoutWithMessage(context.getActivity(), consumerLoginResult.getMessage());
        }
        else if ("IdpFingerprintTokenAgreementForm".equals(resourceId))
        {
            // encrypt the fingerprint token and continue once encrypted
            EncryptParams params = new EncryptParams();
            params.context = context.getActivity();
            // The plaintext is the token from the reply's data, not from resultHolder.loginResult.
            params.plaintext = consumerLoginResult.idpFingerprintToken;

            // The task takes its input from params, so execute gets no arguments.
            // Login continues in LoginResultCallback only after encryption completes.
            new EncryptTask(params, new LoginResultCallback(consumerLoginResult, (NavigationActivity)context.getActivity())).execute();
        }
        else if ("InvestmentsRealignAndUpdateForm".equals(resourceId) && hasNextLinkedResource)
        {
            Uri linkUri = Uri.parse(resultHolder.loginResult.link.uri);

            if (consumerLoginResult.link.uri.contains("/Disclaimer"))
            {
                ServiceUris serviceUris = ServiceUris.getInstance();
                // This flow stores the link as its own disclaimer uri, not the consumer service uri.
                serviceUris.setRealignAndUpdateDisclaimerUri(linkUri);

                // show disclaimer
                owningActivity = (ScreenActivity) context.getActivity();
                owningActivity.openUriWithForm(null, resultHolder.loginResult.link.screenTitle, ScreenType.InvestmentsRealignAndUpdateDisclaimer, screen.getScreenAsForm(), NavigationSource.Other);
            }
            else
            {
                owningActivity = (ScreenActivity) context.getActivity();
                owningActivity.openUriWithForm(linkUri, resultHolder.loginResult.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(), NavigationSource.Other);
            }
        }
        else if ("InvestmentsRealignForm".equals(resourceId) && hasNextLinkedResource)
        {
            // Here the disclaimer screen gets the link uri itself rather than a stored one, so
            // nothing is written to ServiceUris.
            if (consumerLoginResult.link.uri.contains("/Disclaimer"))
            {
                Uri linkUri = Uri.parse(resultHolder.loginResult.link.uri);

                // show disclaimer
                owningActivity = (ScreenActivity) context.getActivity();
                owningActivity.openUriWithForm(linkUri, resultHolder.loginResult.link.screenTitle, ScreenType.InvestmentsRealignDisclaimer, screen.getScreenAsForm(), NavigationSource.Other);
            }
            else
            {
                Uri linkUri = Uri.parse(resultHolder.loginResult.link.uri);
                owningActivity = (ScreenActivity) context.getActivity();
                owningActivity.openUriWithForm(linkUri, resultHolder.loginResult.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(), NavigationSource.Other);
            }
        }
        else
        {
            // Reached by every resource id not matched above, including the link-guarded ids when
            // the reply has no link.
            String loadingMessage = context.getOwningActivity().getPostLinkedResourceUnsuccessfulMessage(resourceId);

            // post the local receipt files if any, otherwise complete
            PostQueue postQueue = PostQueue.create(ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen));
            // The fragment receives the queue, the looked-up message and the reply, and decides
            // from them whether another linked resource is posted.
            context.postNextLinkedResourceIfNecessaryOtherwiseComplete(postQueue, loadingMessage, consumerLoginResult);
        }
    }

    @Override
    public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A context)
    {
        Screen screen = context.getScreen();
        // Failures read the status from loginResult, while the success path reads the cast reply
        // data.
        ConsumerLoginResult consumerLoginResult = resultHolder.loginResult;
        ErrorDialogFragment errorDialogFragment;

        if ("FormValidationFailed".equals(consumerLoginResult.getStatus()))
        {
            // Reasons are attached before the rebind so the rebuilt screen carries them. Scrolling
            // comes after the bind so it can locate the first item with an input error.
            ResourceHelper.setValidationFailureReasons(screen, consumerLoginResult.reasons);
            context.getOwningActivity().bindFragmentScreen(screen);
            context.scrollToFirstListItemThatHasInputValidationError();

            errorDialogFragment = new ErrorDialogFragment();
            // This dialog shows the screen's own validation message rather than the server's
            // message.
            errorDialogFragment.showMessageWithFlags(screen.getInputValidationErrorMessage(), false, false);
            context.getOwningActivity().showDialogFragment(errorDialogFragment);
        }
        else if ("TwoFactorAuthAnswerStatusAnswerIncorrect".equals(consumerLoginResult.getStatus()))
        {
            errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.showMessageWithFlags(consumerLoginResult.getMessage(), false, false);
            context.getOwningActivity().showDialogFragment(errorDialogFragment);
            // After a wrong answer, the screen is rebound once the dialog is shown. The lockout
            // case below differs only in passing true as the first flag and in not rebinding.
            context.getOwningActivity().bindFragmentScreen(screen);
        }
        else if ("TwoFactorAuthLoginStatusAccountLockedOut".equals(consumerLoginResult.getStatus()))
        {
            errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.showMessageWithFlags(consumerLoginResult.getMessage(), true, false);
            context.getOwningActivity().showDialogFragment(errorDialogFragment);
        }
        else if ("InvalidToken".equals(consumerLoginResult.getStatus()))
        {
            errorDialogFragment = new ErrorDialogFragment();
            // InvalidToken uses the plain showMessage rather than the flagged variant used above.
            errorDialogFragment.showMessage(consumerLoginResult.getMessage());
            context.getOwningActivity().showDialogFragment(errorDialogFragment);
        }
        else
        {
            // Any other status, including a null one, goes to the activity's generic handling of
            // an unsuccessful fragment form post.
            context.getOwningActivity().handlePostFragmentFormUnsuccessful(screen);
        }
    }
}
