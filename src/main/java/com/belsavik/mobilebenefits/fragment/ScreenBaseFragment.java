/*
 * Shows a server-described screen as a ListView and handles its form submission, file attachments
 * and paging. Each bind clones the screen's lists, adds the screen's actions as list items,
 * attaches click and focus behaviors by type, and hands the lists to an adapter that a subclass
 * builds. Taps on items go through that behavior map. Attachment picks come back through
 * onActivityResult and are added to the screen. Submitting validates the screen, fetches
 * credentials from IdpRegistry, and posts the form bytes. Uploads then walk a PostQueue one slot
 * per callback until it is empty, and finish through completeFilesUpload.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.activity.NavigationActivity;
import com.belsavik.mobilebenefits.activity.NavigationActivity.NavigationSource;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.adapter.ListHeaderCounter;
import com.belsavik.mobilebenefits.adapter.ScreenListCallback;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ChoiceDialog;
import com.belsavik.mobilebenefits.dialogs.DatePickerDialogFragment;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.listeners.ActionClickListener;
import com.belsavik.mobilebenefits.listeners.ActionDialogListener;
import com.belsavik.mobilebenefits.screenresponse.FragmentScreenDataHandler;
import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.FileCache;
import com.belsavik.mobilebenefits.support.FileSlotQueue.FileSlot;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.LoadingMessages;
import com.belsavik.mobilebenefits.support.PostQueue;
import com.belsavik.mobilebenefits.support.RateTheAppManager;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.network.ProgressListener;
import com.belsavik.mobilebenefits.network.ResultCallbackBase;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Abstract base for screen fragments; subclasses supply the ListView and the adapter, and the
 * attached activity must implement IOwningActivity or onAttach throws.
 */
public abstract class ScreenBaseFragment extends BaseFragment implements DatePickerDialogFragment.DateSetCallback
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same strings.
     */
    private final String extraKeyScreen             = "fragmentScreen";
    private final String extraKeyUri                = "fragmentUri";
    private final String extraKeyViewType           = "fragmentViewType";
    private final String extraKeyPreviousScreenAsForm = "fragmentPreviousScreenAsForm" ;

    /**
     * Only changed through setIsGetDataUnsuccessful; nothing in this class sets it on its own.
     */
    private boolean isGetDataUnsuccessful;
    private NavigationSource                           navigationLevel;
    /**
     * Holds the bundle from onCreate when the fragment is being restored; stays null on a fresh
     * creation.
     */
    private Bundle savedInstanceState;
    /**
     * Created on the first bindScreenToBaseAdapter and reused afterwards. It is cast to
     * ListHeaderCounter, OnItemClickListener, OnScrollListener and ScreenListCallback, so
     * getNewBaseAdapter must return an object that is all four.
     */
    private BaseAdapter baseAdapter;
    private Uri uri;
    private ScreenType viewType;
    /**
     * Assigned in onAttach; nearly every method here dereferences it, so they assume the fragment
     * is attached.
     */
    private IOwningActivity owningActivity;
    private Form previousScreenAsForm;

    /**
     * getView(int) searches this view; this class never assigns it.
     */
    View view;
    /**
     * Restored from the bundle in onCreate only if it was saved, which happens only for screens
     * submittable as a form.
     */
    Screen screen;

    /**
     * Static so it holds no implicit fragment reference. Both outcomes call setStatusAndPostNext
     * with the success flag, so a failed upload is recorded and the next slot is still posted
     * instead of stopping the queue.
     */
    private static class PostLinkedResourceRequestCallback<T, A extends ScreenBaseFragment> extends ResultCallbackBase<T, A>
    {
        private PostQueue fileSlotPostManager;
        private String postLinkedResourceUnsuccessfulMessage;
        private ConsumerLoginResult postFormConsumerLoginResult;

        PostLinkedResourceRequestCallback(A fragment, PostQueue fileSlotPostManager, String postLinkedResourceUnsuccessfulMessage, ConsumerLoginResult postFormConsumerLoginResult)
        {
            super(fragment);
            this.fileSlotPostManager = fileSlotPostManager;
            this.postLinkedResourceUnsuccessfulMessage = postLinkedResourceUnsuccessfulMessage;
            this.postFormConsumerLoginResult = postFormConsumerLoginResult;
        }

        @Override
        public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A applicationFragment)
        {
            applicationFragment.setStatusAndPostNext(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, true, postFormConsumerLoginResult);
        }

        @Override
        public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A applicationFragment)
        {
            applicationFragment.setStatusAndPostNext(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, false, postFormConsumerLoginResult);
        }
    }

    public class FragmentOnClickListenerSubmitForm extends ActionDialogListener
    {
        @Override public void onClick(DialogInterface dialog, int which) { }

        @Override
        public void onClick(View view)
        {
            Screen screen = getScreen();
            // Maps each validation result to a message format; used to build the per-item error
            // text.
            Map<String, String> InputValidationResultToInputValidationErrorMessageFormatMap = owningActivity.getInputValidationResultToInputValidationErrorMessageFormatMap();
            boolean shouldDisplayErrorWhenValidationErrorExists = true;
            // Turns on error display for every item so that invalid fields show their messages
            // after the next refresh.
            screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(shouldDisplayErrorWhenValidationErrorExists, InputValidationResultToInputValidationErrorMessageFormatMap);

            // On an error the adapter is rebuilt so messages appear, the list scrolls to the first
            // bad item, and a dialog shows the screen-level message; nothing is posted.
            if (screen.getHasInputValidationError())
            {
                refreshBaseAdapter();
                scrollToFirstListItemThatHasInputValidationError();
                ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                errorDialog.showMessageWithFlags(screen.getInputValidationErrorMessage(), false, false);
                owningActivity.showDialogFragment(errorDialog);
            }
            else
            {
                // For these two screen contents the previous screen's form is submitted, not the
                // current screen's own form bytes.
                boolean isScreenForBankRoutingOrAccountNumberEntry =
                        "DashboardExpensePayEobSummary".equals(screen.content) ||
                        "HsaDistributionAdvanceAccountAffirmation".equals(screen.content);
                byte[] screenAsByteArray = isScreenForBankRoutingOrAccountNumberEntry
                        ? getPreviousScreenAsForm().toByteArray()
                        : screen.getScreenAsFormByteArray();
                Uri uri = getAction().getUri();
                // The loading state is chosen from the screen content; submitForm skips the
                // loading view when this is null.
                LoadingState loadingState = LoadingMessages.getLoadingType(screen.content);
                submitForm(screenAsByteArray, uri, loadingState);
            }
        }
     }

    /**
     * A dialog click only dismisses the dialog, while a view click logs the user out through
     * NavigationActivity.
     */
    private class FragmentOnClickListenerCloseForm extends ActionClickListener
    {
        @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }

        @Override
        public void onClick(View view) { ((NavigationActivity)getActivity()).logoutUser(); }
    }

    private void complete(String consumerDisplayMessage)
    {
        owningActivity.complete(consumerDisplayMessage, getScreen());
    }

    /**
     * Runs once the upload queue is drained. The file cache is cleared first whatever the outcome,
     * and the screen's managed file slots are released at the end in both branches.
     */
    final void completeFilesUpload(PostQueue postQueue, String postLinkedResourceUnsuccessfulMessage, ConsumerLoginResult result)
    {
        FileCache.getInstance(getActivity()).clearAll();

        // If any upload failed, the message is shown only when one was supplied, and complete is
        // not called.
        if (postQueue.hasFailed())
        {
            if (postLinkedResourceUnsuccessfulMessage != null)
                owningActivity.showInfoDialogFragment(postLinkedResourceUnsuccessfulMessage);
        }
        else
        {
            // On success a returned link is opened as a new screen before the completion message
            // is shown.
            if (result.hasLinkUri() )
            {
                ScreenActivity screenActivity = (ScreenActivity) getActivity();
                screenActivity.openUri(Uri.parse(result.link.uri),result.link.screenTitle,null, NavigationSource.Other );
            }
            complete(result.getMessage());
        }

        owningActivity.deleteAndUnreserveManagedFileSlotsForScreen(getScreen());
    }

    private BaseAdapter getBaseAdapter()
    {
        return baseAdapter;
    }

    /**
     * Returns null when the screen has no lists; bindScreenToBaseAdapter then leaves the adapter
     * untouched. Otherwise the screen's actions are added as items on the original screen before
     * cloning, so the clones include them.
     */
    private List<ScreenList> getClonedLists(Screen screen)
    {
        List<ScreenList> resultLists = null;

        List<ScreenList> lists = screen.lists;
        if (lists != null && lists.size() > 0)
        {
            // The suppliers create a new listener each time they are called, so the action items
            // do not share one listener instance.
            ResourceHelper.addActionsAsListItems(screen, () -> new FragmentOnClickListenerSubmitForm(), () -> new FragmentOnClickListenerCloseForm());
            resultLists = screen.getClonedLists();
            owningActivity.setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(resultLists);
            owningActivity.removeClaimOptionHasAttachedReceiptListItemIfNecessary(resultLists);

            Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemOnClickBehaviorTypeToBehaviorMap =  getOwningActivity().getListItemOnClickBehaviorTypeToBehaviorMap();
            Map<OnFocusChangeListenerType, OnFocusChangeListener> onFocusChangeListenerTypeToListenerMap =  getOwningActivity().getOnFocusChangeListenerTypeToListenerMap();

            // The activity's maps are copied so the fragment's overrides and the removal below
            // leave the activity's own maps unchanged.
            Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> clonedListItemOnClickBehaviorTypeToBehaviorMap = new HashMap<>(listItemOnClickBehaviorTypeToBehaviorMap);
            Map<OnFocusChangeListenerType, OnFocusChangeListener> clonedOnFocusChangeListenerTypeToListenerMap = new HashMap<>(onFocusChangeListenerTypeToListenerMap);

            // This call writes the fragment's own behaviors into the copy and
            // replaces any activity entries with the same keys.
            putListItemOnClickBehaviors(clonedListItemOnClickBehaviorTypeToBehaviorMap);
            // Only the copy loses this entry, so ClaimOptionsDescriptionTextField items bound here
            // get no focus listener from the map.
            clonedOnFocusChangeListenerTypeToListenerMap.remove(OnFocusChangeListenerType.ClaimOptionsDescriptionTextField);

            ResourceHelper.setListsBehaviors(resultLists, clonedListItemOnClickBehaviorTypeToBehaviorMap, clonedOnFocusChangeListenerTypeToListenerMap, getString(R.string.CommunicationLh1AcceptHeaderScreen));
        }

        return resultLists;
    }

    /**
     * Valid only after the adapter exists; before that this returns null.
     */
    private ListHeaderCounter getListHeaderCounter()
    {
        return (ListHeaderCounter) getBaseAdapter();
    }

    /**
     * Five behavior types are bound to this fragment's inner classes. Because put overwrites,
     * these win over any activity behaviors with the same keys.
     */
    private void putListItemOnClickBehaviors(Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemOnClickBehaviorTypeToBehaviorMap)
    {
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.NextPage, new ListItemOnClickBehaviorNextPage());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.AddLinkedResource, new ListItemOnClickBehaviorAddLinkedResource());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.InputDatePicker, new ListItemOnClickBehaviorInputDatePicker());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.InputChooser, new ListItemOnClickBehaviorInputChooser());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.ShowLocalImageFile, new ListItemOnClickBehaviorShowLocalImageFile());
    }

    /**
     * Returns null when no uri is set, so the saved bundle then holds a null string.
     */
    private String getUriAsText()
    {
        String uriAsText = null;
        Uri uri = getUri();
        if (uri != null)
        {
            uriAsText = uri.toString();
        }
        return uriAsText;
    }

    /**
     * On RESULT_OK the organizer's chosen item uri is read from the "SelectedListItemUri" extra,
     * and the item is added only if the slot's file exists. On cancel the slot is unreserved.
     * Other result codes neither add nor unreserve. The current slot is cleared in every case.
     */
    private void handleRequestCodeReceiptOrganizer(int resultCode,Intent receiptOrganizerResultDataIntent)
    {
        FileSlot fileSlot = owningActivity.getCurrentFileSlot();
        if (Activity.RESULT_OK == resultCode)
        {
            Uri uri = receiptOrganizerResultDataIntent.getParcelableExtra("SelectedListItemUri");
            File file = owningActivity.getFileForFileSlot(fileSlot);
            if (file.exists())
            {
                ResourceHelper.addReceiptOrganizerLinkedResourceListItem(getScreen(), fileSlot, uri);
                refreshBaseAdapter();
            }
            else
             {
                 owningActivity.displayErrorDialogFileOpenFailed();
             }
        }
        else if (Activity.RESULT_CANCELED == resultCode)
        {
            owningActivity.unreserveFileSlot(fileSlot);
        }
        owningActivity.clearCurrentFileSlot();
    }

    /**
     * Handles both camera and camera-roll results, since both start with code 126. A file that
     * exists but is too large shows an error and is not added.
     */
    private void handleRequestCodeTakePictureLinkedResource(int resultCode)
    {
        FileSlot fileSlot = owningActivity.getCurrentFileSlot();
        if (Activity.RESULT_OK == resultCode)
        {
            File file = owningActivity.getFileForFileSlot(fileSlot);
            if (file.exists())
            {
                long maxFileSizeInBytes = AppConfig.getInstance().getLong(AppConfig.maxFileSizeInBytes);
                // The comparison is strict: with a limit of 5000000, a file of exactly 5000000
                // bytes is accepted and one of 5000001 bytes is rejected.
                boolean fileSizeIsGreaterThanAllowed = file.length() > maxFileSizeInBytes;
                if (fileSizeIsGreaterThanAllowed)
                    owningActivity.displayErrorDialogMaxFileSizeExceedFailed();
                else
                {
                    ResourceHelper.addLinkedResourceListItem(getScreen(), fileSlot);
                    refreshBaseAdapter();
                }
            }
            else
            {
                owningActivity.displayErrorDialogFileOpenFailed();
            }
        }
        else if (Activity.RESULT_CANCELED == resultCode)
        {
            // Only a cancel unreserves the slot; an OK result whose file is missing or too large
            // leaves the reservation as it is.
            owningActivity.unreserveFileSlot(fileSlot);
        }
        owningActivity.clearCurrentFileSlot();
    }

    private void setBaseAdapter(BaseAdapter baseAdapter)
    {
        this.baseAdapter = baseAdapter;
    }

    /**
     * The uri comes back from its saved text form; ResourceHelper.parseUri does the parsing.
     */
    private void setUriAsText(String uriAsText)
    {
        Uri uri = ResourceHelper.parseUri(uriAsText);
        setUri(uri);
    }

    /**
     * Offers view and remove actions for an attached file. View opens the file using the media
     * type of its first content type. Remove drops the item and its slot, then rebuilds the
     * adapter.
     */
    private void showReceiptActionsDialog(ListItem listItem)
    {
        DialogInterface.OnClickListener viewDocumentDialogOnClickListener = (dialog, which) ->
        {
            FileSlot fileSlot = listItem.getFileSlot();
            File file = owningActivity.getFileForFileSlot(fileSlot);
            String mediaType = listItem.uriContentTypes.get(0).mediaType;

            owningActivity.displayFile(file, mediaType, 127);
        };

        DialogInterface.OnClickListener removeDocumentDialogOnClickListener = (dialog, which) ->
        {
            owningActivity.removeListItemFromScreenAndClearFileSlot(listItem);
            refreshBaseAdapter();
        };

        ArrayList<ChoiceDialog.Choice> choices = new ArrayList<>();
        choices.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_actionview), viewDocumentDialogOnClickListener));
        choices.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_actionremove), removeDocumentDialogOnClickListener));

        ChoiceDialog choiceDialogFragment = new ChoiceDialog();
        // UploadIdvDocuments screens get document wording; every other screen gets receipt
        // wording.
        int dialogTitleRid = "UploadIdvDocuments".equals(screen.content)
                ? R.string.singlechoicelistdialog_documentactiontitle
                : R.string.singlechoicelistdialog_receiptactiontitle;
        String dialogTitle = getString(dialogTitleRid);
        boolean hasSelectableAction = true;

        choiceDialogFragment.configure(dialogTitle, choices, hasSelectableAction);
        owningActivity.showDialogFragment(choiceDialogFragment);
    }

    /**
     * Choices are added in order: camera roll when the startup settings enable it, camera always,
     * and the receipt organizer when ServiceUris builds a non-null action uri. Camera roll and
     * camera share request code 126, so both results go through the picture handler and its size
     * check; the organizer uses 145.
     */
    private void showUploadReceiptOptionsDialog()
    {
        ArrayList<ChoiceDialog.Choice> choices = new ArrayList<>();

        StartupState currentStartupState = StartupState.getInstance();
        if (currentStartupState.getScreenSettings().cameraRollEnabled)
        {
            DialogInterface.OnClickListener uploadPhotoDialogOnClickListener = (dialog, which) ->
            {
                Intent intent = owningActivity.getCameraRollIntentUsingFileSlot();
                startActivityForResult(intent, 126);
            };

            choices.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_uploadphotos), uploadPhotoDialogOnClickListener));
        }

        DialogInterface.OnClickListener uploadCameraDialogOnClickListener = (dialog, which) ->
        {
            Intent intent = owningActivity.getCameraIntentUsingFileSlot();
            startActivityForResult(intent, 126);
        };

        choices.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_uploadcamera), uploadCameraDialogOnClickListener));

        ServiceUris serviceUris = ServiceUris.getInstance();
        if (serviceUris.buildActionUri(null) !=null)
            {
                DialogInterface.OnClickListener uploadReceiptOrganizerOnClickListener = (dialog, which) ->
                {
                    Intent intent = owningActivity.getReceiptOrganizerIntentUsingFileSlot();
                    startActivityForResult(intent, 145);
                };

                choices.add(new ChoiceDialog.Choice(getString(R.string.all_receiptorganizertitle), uploadReceiptOrganizerOnClickListener));


        }
        ChoiceDialog choiceDialogFragment = new ChoiceDialog();
        int dialogTitleRid = "UploadIdvDocuments".equals(screen.content)
                ? R.string.singlechoicelistdialog_documentuploadtitle
                : R.string.singlechoicelistdialog_receiptuploadtitle;
        String dialogTitle = getString(dialogTitleRid);
        boolean hasSelectableAction = true;
        choiceDialogFragment.configure(dialogTitle, choices, hasSelectableAction);
        owningActivity.showDialogFragment(choiceDialogFragment);
    }

    /**
     * The same adapter serves as click, data and scroll handler. Nothing is bound if either the
     * adapter or the list view is missing.
     */
    void bindBaseAdapterToListView(ListView listView)
     {
        BaseAdapter baseAdapter = getBaseAdapter();
        if (baseAdapter != null && listView != null)
        {
            listView.setOnItemClickListener((OnItemClickListener)baseAdapter);
            listView.setAdapter(baseAdapter);
            listView.setOnScrollListener((OnScrollListener)baseAdapter);
        }
    }

    void bindScreen()
    {
        bindScreen(screen);
    }

    /**
     * The base version only hides the loading view; subclasses extend it to bind content.
     */
    public void bindScreen(Screen screen)
    {
        owningActivity.hideLoadingView();
    }

    /**
     * Every refresh rebuilds the lists from the current screen. The adapter is created on the
     * first call with non-null lists, and every call pushes the filtered lists to it through
     * onScreenListsLoaded.
     */
    void bindScreenToBaseAdapter(Screen screen)
    {
        List<ScreenList> clonedLists = getClonedLists(screen);
        if (clonedLists != null)
        {
            List<ScreenList> filteredLists = filterLists(clonedLists);
            BaseAdapter baseAdapter = getBaseAdapter();
            if (baseAdapter == null)
            {
                baseAdapter = getNewBaseAdapter(filteredLists);
                setBaseAdapter(baseAdapter);
            }
            ((ScreenListCallback) baseAdapter).onScreenListsLoaded(filteredLists);
        }
    }

    public boolean canGoBack()
    {
        return false;
    }

    /**
     * Hook for subclasses; the base returns the cloned lists unchanged.
     */
    List<ScreenList> filterLists(List<ScreenList> lists)
    {
        return lists;
    }

    @Override
    public String getAnalyticsScreenName()
    {
        String analyticsScreenName = null;
        Screen screen = this.screen;
        if (screen != null)
        {
            analyticsScreenName = screen.analyticsScreenName;
        }
        return analyticsScreenName;
    }

    public boolean getIsGetDataUnsuccessful()
    {
        return isGetDataUnsuccessful;
    }

    public abstract ListView getListView();

    public NavigationSource getNavigationLevel()
    {
        return navigationLevel;
    }

    abstract BaseAdapter getNewBaseAdapter(List<ScreenList> lists);

    public OnItemClickListener getOnItemClickListener()
    {
        return (OnItemClickListener) getBaseAdapter();
    }

    public IOwningActivity getOwningActivity()
    {
        return owningActivity;
    }

    public Form getPreviousScreenAsForm()
    {
        return previousScreenAsForm;
    }

    public Screen getScreen()
    {
        return screen;
    }

    public Uri getUri()
    {
        return uri;
    }

    <T extends View> T getView(int viewRid)
    {
        return view.findViewById(viewRid);
    }

    public ScreenType getViewType()
    {
        return viewType;
    }

    public void goBack()
    {
    }

    /**
     * Compares without regard to case and returns false when no screen is loaded.
     */
    public boolean isShowingUri(String pUri)
    {
        boolean isShowingUri = false;
        Screen screen = this.screen;
        if (screen != null)
        {
            isShowingUri = screen.uri.equalsIgnoreCase(pUri);
        }
        return isShowingUri;
    }

    /**
     * Routes the result by the request code used when the activity was started; any other code is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent receiptOrganizerResultDataIntent)
    {
        Logger.info("Fragment Lifecycle",this,"onActivityResult");
        if (126 == requestCode)
            handleRequestCodeTakePictureLinkedResource(resultCode);
        else if (145 == requestCode)
            handleRequestCodeReceiptOrganizer(resultCode, receiptOrganizerResultDataIntent);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Fails fast at attach time so later calls through owningActivity can assume the
        // interface.
        if (activity instanceof  IOwningActivity)
            owningActivity = (IOwningActivity)activity;
        else
            throw new ClassCastException(activity.toString() + " must implemenet IOwningActivity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.info("Fragment Lifecycle",this,"onCreate");

        // On restore, the screen, uri, view type and previous form are read back from the keys
        // written in onSaveInstanceState; the screen may be null if it was not saved.
        if (savedInstanceState != null)
        {
            screen = (Screen) savedInstanceState.getSerializable(extraKeyScreen);
            String savedInstanceUriAsText = savedInstanceState.getString(extraKeyUri);
            setUriAsText(savedInstanceUriAsText);
            setViewType((ScreenType) savedInstanceState.getSerializable(extraKeyViewType));
            setPreviousScreenAsForm((Form)savedInstanceState.getSerializable(extraKeyPreviousScreenAsForm));
            this.savedInstanceState = savedInstanceState;
        }
    }

    @Override
    public void onDateSet()
    {
        // Invalidates the adapter so that items redraw with the picked date.
        baseAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.info("Fragment Lifecycle",this,"onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);
        Logger.info("Fragment Lifecycle",this,"onSaveInstanceState");

        // The screen is saved only when it can be submitted as a form; other screens come back as
        // null in onCreate.
        if (ResourceHelper.getIsScreenSubmittableAsForm(this.getScreen()))
        {
            outstate.putSerializable(extraKeyScreen, this.getScreen());
        }

        outstate.putString(extraKeyUri, getUriAsText());
        outstate.putSerializable(extraKeyViewType, getViewType());
        outstate.putSerializable(extraKeyPreviousScreenAsForm, getPreviousScreenAsForm());
    }

    /**
     * Posts the next queued file, or finishes when the queue is empty. With a finalize uri,
     * credentials are fetched and the screen is posted there, and completeFilesUpload runs on
     * success. A credential error reports the form as unsuccessful. Without a finalize uri, the
     * transaction is marked successful and completion runs at once. Each upload callback re-enters
     * here through setStatusAndPostNext until nextSlot returns null.
     */
    public void postNextLinkedResourceIfNecessaryOtherwiseComplete(PostQueue postQueue, String postLinkedResourceUnsuccessfulMessage, ConsumerLoginResult postFormConsumerLoginResult)
    {
        FileSlot fileSlot = postQueue.nextSlot();
        if (fileSlot == null)
        {
            if(postFormConsumerLoginResult.getFinalizeUri()!=null)
            {
                IdpRegistry.getInstance().fetchEndpoint(this.getContext(), postFormConsumerLoginResult.getFinalizeUri(), (credentials, hasError) -> {
                    if (hasError)
                        this.getOwningActivity().handlePostFragmentFormUnsuccessful(screen);
                    else
                    {
                        // In this path the successful transaction is recorded before the finalize
                        // post is sent, not after its response.
                        RateTheAppManager rateTheAppManager = RateTheAppManager.getInstance(Objects.requireNonNull(this.getContext()));
                        rateTheAppManager.indicateSuccessfulTransaction();
                        byte[] screenByte = screen.getScreenAsFormByteArray();
                        FragmentScreenDataHandler<ConsumerLoginResult, ScreenBaseFragment> handler = new FragmentScreenDataHandler<ConsumerLoginResult, ScreenBaseFragment>(this) {
                            @Override
                            public void handleGetDataIsSuccessful(ResultHolder<ConsumerLoginResult> resultHolder, ScreenBaseFragment screenBaseFragment)
                            {
                                completeFilesUpload(postQueue, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
                            }
                        };

                        RestRequestTask.postBytesWithCredentials(postFormConsumerLoginResult.getFinalizeUri(), screenByte, ConsumerLoginResult.class, true, handler, credentials);
                    }
                });
            }
            else
            {
                RateTheAppManager rateTheAppManager = RateTheAppManager.getInstance(Objects.requireNonNull(this.getContext()));
                rateTheAppManager.indicateSuccessfulTransaction();
                completeFilesUpload(postQueue, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
            }
        }
        else
        {
            // Set up POST request
            int slotNumber = postQueue.getNextIndex();
            int numberOfSlots = postQueue.getCount();

            // ClaimsRequiringReceipts screens show receipt wording during upload; all others show
            // document wording. The slot index and count are passed with it to the loading view.
            LoadingState loadingState = "ClaimsRequiringReceipts".equals(screen.content) ? LoadingState.SubmittingReceiptWithCount : LoadingState.SubmittingDocumentWithCount;
            ProgressListener progressListener = owningActivity.displayLoadingView(loadingState, slotNumber, numberOfSlots);
            PostLinkedResourceRequestCallback callback = new PostLinkedResourceRequestCallback<ConsumerLoginResult , ScreenBaseFragment> (this, postQueue, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
            File file = owningActivity.getFileForFileSlot(fileSlot);
            // A credential failure is recorded as a failed upload and the chain moves on to the
            // next slot, just like a failed request.
            IdpRegistry.getInstance().fetchEndpoint(this.getContext(), postFormConsumerLoginResult.getLinkedResourceUri().toString(), (credentials, hasError) -> {
                if (hasError)
                    setStatusAndPostNext(postQueue, postLinkedResourceUnsuccessfulMessage, false, postFormConsumerLoginResult);
                else
                    RestRequestTask.uploadFile(postFormConsumerLoginResult.getLinkedResourceUri().toString(), file, ConsumerLoginResult.class, true, callback,  progressListener, credentials);
            });
        }
    }

    /**
     * Rebuilds the adapter from the current screen, including any items added or removed since the
     * last bind.
     */
    public void refreshBaseAdapter()
    {
        bindScreenToBaseAdapter(screen);
    }

    /**
     * The selection is set to the list position of the adapter's first item with an input
     * validation error.
     */
    public void scrollToFirstListItemThatHasInputValidationError()
    {
        ListView lv = getListView();
        // Requires the adapter to exist, since it is cast to ListHeaderCounter; the list view is
        // passed in so header rows can be taken into account.
        int firstListItemThatHasInputValidationError = getListHeaderCounter().getFirstErrorPosition(lv);
        lv.setSelection(firstListItemThatHasInputValidationError);
    }

    /**
     * Adds a header only when the screen has a heading; each call adds another header view, so it
     * should run once per list view.
     */
    void setHeading()
    {
        if (screen.heading != null)
        {
            ListView listView = getListView();
            // The header is added as not selectable, so tapping it does not trigger item clicks.
            listView.addHeaderView(getLayoutInflater().inflate(R.layout.view_lmlheader, null), null, false);
            View viewLmlHeader = getListView().findViewById(R.id.linearlayout_lmlheader);
            ThemeColorizer.applyCardBackground(viewLmlHeader);

            TextView tv = listView.findViewById(R.id.textview_lmlheader_heading);
            tv.setText(screen.heading);
            ThemeColorizer.tintPrimaryText(tv);

            tv = listView.findViewById(R.id.textview_lmlheader_subheading);
            tv.setText(screen.subheading);
            ThemeColorizer.tintSecondaryText(tv);
        }
    }

    public void setIsGetDataUnsuccessful(boolean isGetDataUnsuccessful)
    {
        this.isGetDataUnsuccessful = isGetDataUnsuccessful;
    }

    public void setNavigationLevel(NavigationSource navigationLevel)
    {
        this.navigationLevel = navigationLevel;
    }

    public void setPreviousScreenAsForm(Form previousScreenAsForm)
    {
        this.previousScreenAsForm = previousScreenAsForm;
    }

    /**
     * Records the result of the slot just posted before moving on; the order matters because
     * completeFilesUpload checks hasFailed on the same queue.
     */
    void setStatusAndPostNext(PostQueue postQueue, String postLinkedResourceUnsuccessfulMessage, boolean wasPostLinkedResourceSuccessful, ConsumerLoginResult postFormConsumerLoginResult)
    {
        postQueue.setResult(wasPostLinkedResourceSuccessful);
        postNextLinkedResourceIfNecessaryOtherwiseComplete(postQueue, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
    }

    public void setUri(Uri uri)
    {
        this.uri = uri;
    }

    public void setViewType(ScreenType viewType)
    {
        this.viewType = viewType;
    }

    /**
     * Returns silently when detached. Credentials are fetched for the target uri before posting; a
     * credential error is reported to the activity, and the response otherwise goes to a
     * FragmentScreenDataHandler bound to this fragment.
     */
    protected void submitForm(byte[] txBuffer, Uri uri, LoadingState loadingType)
    {
        if (getContext() == null)
            return;

        if (loadingType != null)
            owningActivity.displayLoadingView(loadingType);
        FragmentScreenDataHandler handler = new FragmentScreenDataHandler<ConsumerLoginResult, ScreenBaseFragment > (this);
        String uriS = uri.toString();

        IdpRegistry.getInstance().fetchEndpoint(this.getContext(), uriS, (credentials, hasError) -> {
            if (hasError)
                getOwningActivity().handlePostFragmentFormUnsuccessful(getScreen());
            else
                RestRequestTask.postBytesWithCredentials(uriS, txBuffer, ConsumerLoginResult.class, true, handler, credentials);
        });

    }

    /**
     * Inner class, unlike the upload callback, because it reads fields of the enclosing fragment.
     * Both outcomes act only while the fragment is still added, and both turn item clicks back on.
     */
    private class GetFragmentListRequestCallback<T, A extends ScreenBaseFragment> extends ResultCallbackBase<T, A>
    {
        private final ListItem nextPageListItem;
        private final String nextPageUri;
        private final List<Line> nextPageLines;

        /**
         * Keeps the tapped item's uri and lines, before it becomes the loading row, to give the
         * row back if the page cannot be loaded.
         */
        GetFragmentListRequestCallback(A fragment, ListItem nextPageListItem)
        {
            super(fragment);
            this.nextPageListItem = nextPageListItem;
            this.nextPageUri = nextPageListItem.uri;
            this.nextPageLines = nextPageListItem.lines;
        }

        @Override
        public void handleGetDataIsSuccessful(ResultHolder<T> resultHolder, A applicationFragment)
        {
            if (applicationFragment.isAdded())
            {
                ScreenList screenResponseList = (ScreenList)resultHolder.data;
                List<ListItem> nextPageListItems = screenResponseList.listItems;

                List<ScreenList> lists = applicationFragment.getScreen().lists;
                // Searches the screen's own lists rather than the adapter's clones, so the splice
                // stays in the screen and the refresh that follows clones it again.
                ScreenList nextPageList = ResourceQuery.getFirstListContainingListItem("NextPage", lists);
                if (nextPageList!=null)
                {
                    List<ListItem> existingListItems = nextPageList.listItems;
                    // The placeholder row is removed and the new page is appended at the end. For
                    // example, 20 items plus the row and a 20-item page give 40 items; a new
                    // NextPage row arrives only if the page contains one.
                    ResourceQuery.removeListItem("NextPage", existingListItems);
                    existingListItems.addAll(nextPageListItems);
                }

                applicationFragment.refreshBaseAdapter();
                applicationFragment.getListView().setOnItemClickListener(applicationFragment.getOnItemClickListener()); // Enable item click.
            }
        }

        @Override
        public void handleGetDataIsUnsuccessful(ResultHolder<T> resultHolder, A applicationFragment)
        {
            if (applicationFragment.isAdded())
            {
                // Puts back the uri and lines saved before the row became a loading row, so the
                // user can tap it again.
                nextPageListItem.uri = nextPageUri;
                nextPageListItem.lines = nextPageLines;
                applicationFragment.refreshBaseAdapter();
                applicationFragment.getListView().setOnItemClickListener(applicationFragment.getOnItemClickListener()); // Enable item click.
                applicationFragment.getOwningActivity().handleObjectFromUnsuccessfulRequest(resultHolder);

            }
        }
    }

    private class ListItemOnClickBehaviorAddLinkedResource implements IListItemOnClickBehavior
    {
        public void execute(ListItem listItem)
        {
            // The choice dialog is shown only when the activity asks for it; otherwise the camera
            // opens directly with the picture request code.
            if (owningActivity.getIsUploadOptionsDialogNecessary())
                showUploadReceiptOptionsDialog();
            else
            {
                Intent intent = owningActivity.getCameraIntentUsingFileSlot();
                startActivityForResult(intent, 126);
            }
        }
    }

    private class ListItemOnClickBehaviorInputChooser implements IListItemOnClickBehavior
    {
        public void execute(ListItem listItem)
        {
            owningActivity.showInputChooserDialog(listItem, getBaseAdapter());
        }
    }

    private class ListItemOnClickBehaviorInputDatePicker implements IListItemOnClickBehavior
    {
        public void execute(ListItem listItem)
        {
            // Flags the call as coming from a fragment; this fragment implements DateSetCallback,
            // whose onDateSet redraws the list.
            boolean isCalledFromFragment = true;
            owningActivity.showInputDatePickerDialog(listItem, isCalledFromFragment);
        }
    }

    private class ListItemOnClickBehaviorNextPage implements IListItemOnClickBehavior
    {
        /**
         * Turns the tapped row into a loading row and fetches the next page. The callback is built
         * before the conversion so it captures the row's original uri and lines. A credential
         * error is turned into a generic-error ResultHolder and sent through the same callback, so
         * the row is restored in the same way as after a failed request.
         */
        public void execute(ListItem listItem)
        {
            if (getContext() == null)
                return;

            ListView listView = getListView();
            // Clicks stay disabled until the callback turns them back on, which stops a second tap
            // from requesting the same page again.
            listView.setOnItemClickListener(null); // Disable item click while the next page loads.

            // The uri is read before the row is converted to its loading form.
            String uriS = listItem.getUri().toString();
            int listItemPhraseResourceId = R.string.all_loading;
            String listItemDescription = getString(listItemPhraseResourceId);
            GetFragmentListRequestCallback callback;
            callback = new ScreenBaseFragment.GetFragmentListRequestCallback<ScreenList , ScreenBaseFragment >(ScreenBaseFragment.this, listItem);

            ResourceHelper.convertToNextPageLoadingListItem(listItem, listItemDescription);
            // Notifies the adapter so the loading row shows while the request runs.
            getBaseAdapter().notifyDataSetChanged();

            IdpRegistry.getInstance().fetchEndpoint(getContext(), uriS, (credentials, hasError) -> {
                if (hasError)
                {
                ResultHolder resultHolder = new ResultHolder();
                resultHolder.setGenericError();
                callback.onCallback(resultHolder);
                }
                else
                    RestRequestTask.getWithCredentials(uriS, ScreenList.class, true, callback, credentials);
            });
        }
    }

    private class ListItemOnClickBehaviorShowLocalImageFile implements IListItemOnClickBehavior
    {
        public void execute(ListItem listItem)
        {
            // Tapping an attached local file opens the view and remove choices for it.
            showReceiptActionsDialog(listItem);
        }
    }
}
