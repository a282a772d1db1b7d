/*
 * Shows one server-described Screen as a ListView of lists, headers and action rows, and handles
 * what the user does with its rows: taps, form submits, file downloads and adding receipt or
 * document images. The Screen comes from the saved bundle, the launching intent, or a GET or form
 * POST to the intent's data URI. Row taps go through a behavior map keyed by
 * ListItemOnClickBehaviorType. Images are written either to a single temp file in FileCache or to
 * reserved FileSlotQueue slots, and slot images are uploaded one at a time before the form is
 * posted. Each network call first asks IdpRegistry.fetchEndpoint for credentials, and a disabled
 * endpoint takes an error path instead of RestRequestTask. The screen, adapter, slot queue,
 * current slot and pending receipt URI are shared fields, and all but the adapter and maps survive
 * recreation through the instance-state bundle.
 */
package com.belsavik.mobilebenefits.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.adapter.ListHeaderCounter;
import com.belsavik.mobilebenefits.adapter.ListItemAdapter;
import com.belsavik.mobilebenefits.adapter.ScreenListAdapter;
import com.belsavik.mobilebenefits.adapter.ScreenListCallback;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.ChoiceDialog;
import com.belsavik.mobilebenefits.dialogs.ChooserDialogFragment;
import com.belsavik.mobilebenefits.dialogs.ConfirmActionDialog;
import com.belsavik.mobilebenefits.dialogs.CustomAlertDialog;
import com.belsavik.mobilebenefits.dialogs.DatePickerDialogFragment;
import com.belsavik.mobilebenefits.dialogs.DeleteExpenseDialogFragment;
import com.belsavik.mobilebenefits.dialogs.ErrorDialogFragment;
import com.belsavik.mobilebenefits.dialogs.ErrorMessageDialog;
import com.belsavik.mobilebenefits.dialogs.FingerprintAuthDialogFragment;
import com.belsavik.mobilebenefits.dialogs.LoadingDialogFragment;
import com.belsavik.mobilebenefits.fragment.IOnActionButtonClickListener;
import com.belsavik.mobilebenefits.fragment.IOwningActivity;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.listeners.ActionClickListener;
import com.belsavik.mobilebenefits.listeners.ActionDialogListener;
import com.belsavik.mobilebenefits.network.ProgressListener;
import com.belsavik.mobilebenefits.network.ResultCallbackBase;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.network.RestRequestTask;
import com.belsavik.mobilebenefits.connection.UriUtils;
import com.belsavik.mobilebenefits.screenresponse.CipherAuthHandler;
import com.belsavik.mobilebenefits.screenresponse.ScreenDataHandler;
import com.belsavik.mobilebenefits.support.AnalyticsManager;
import com.belsavik.mobilebenefits.support.AppConfig;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.support.FileCache;
import com.belsavik.mobilebenefits.support.FileSlotQueue;
import com.belsavik.mobilebenefits.support.Intents;
import com.belsavik.mobilebenefits.support.LoadingMessages;
import com.belsavik.mobilebenefits.support.LoginPreferences;
import com.belsavik.mobilebenefits.support.PostQueue;
import com.belsavik.mobilebenefits.support.RateTheAppManager;
import com.belsavik.mobilebenefits.support.IdpRegistry;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.support.fingerprint.FingerprintGate;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ChooserInputValueSet;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Input;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemMessage;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the owner that fragments, dialogs and the screen list adapters call back into
 * through IOwningActivity, and receives the date-picker callback that refreshes the list.
 */
public class ScreenActivity
  extends NavigationActivity
  implements
  IOwningActivity,
  IOnActionButtonClickListener,
  DatePickerDialogFragment.DateSetCallback
{
  /**
   * Created on first use by ensureFileSlotManager. It is saved and restored under
   * FILE_SLOT_MANAGER_KEY and set back to null by clearFileSlotManager, so any later access builds
   * a fresh, empty queue.
   */
  private FileSlotQueue screenFileSlotManager;
  /**
   * Built once per activity instance by getListItemOnClickBehaviorTypeToBehaviorMap, then handed
   * to every list prepared for display.
   */
  private Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemBehaviorMap;
  private HashMap<OnFocusChangeListenerType, View.OnFocusChangeListener> focusListenerMap;
  /**
   * Set by the first bindScreenLists call and kept afterwards. It is cast to ScreenListCallback,
   * the item-click and scroll listeners, ListHeaderCounter and, when scrolling to a section,
   * ScreenListAdapter, so any adapter stored here must implement these.
   */
  private BaseAdapter screenAdapter;
  /**
   * The slot reserved for the camera, camera-roll or organizer activity now running. The result
   * handlers read it back when that activity returns and then clear it. It is kept in the bundle
   * because the activity can be recreated while the other activity is in front.
   */
  private FileSlotQueue.FileSlot currentFileSlot;
  /**
   * Set by NewReceiptBehavior and read once through getAndClearPostReceiptUri. While it is
   * non-null, handleFileSlotResult takes the direct-post branch instead of the slot branch.
   */
  private Uri postReceiptUri = null;
  /**
   * Saved under "displayBlankScreen". When onCreate finds it true and no saved screen, it shows
   * the SubmittingReceipt loading view instead of loading a screen. handleCameraResult sets it
   * back to false.
   */
  private boolean displaySubmittingReceiptLoadingView = false;
  private String CURRENT_FILE_SLOT_KEY = "currentFileSlot";
  private String FILE_SLOT_MANAGER_KEY = "fileSlotManager";
  private Screen screen = null;

  /**
   * With no data URI, a null screen is bound, which leaves an empty list. Otherwise the loading
   * view is shown first, because displayLoginOrLoadingView reads the logging-in flag that
   * resetScreenLoginState clears next.
   */
  private void loadScreen()
  {
    Uri uri = Intents.getDataUri(this);
    if (uri == null) {
      bindScreenActivity(null, false);
    } else {
      displayLoginOrLoadingView();
      resetScreenLoginState();
      ScreenLoadCallback resultCallback = new ScreenLoadCallback(this);
      Form previousForm = Intents.getPreviousForm(this);
      // When a previous form exists and no transaction-monitoring URI is set, the screen is
      // fetched by posting that form's bytes. Otherwise it is a plain GET. In both cases the
      // result goes to ScreenLoadCallback, which binds the returned Screen.
      if (previousForm != null && !Intents.hasTransactionMonitoringUri(this)) {
        IdpRegistry.getInstance().fetchEndpoint(this, uri.toString(), (credentials, disabled) -> {
          // A disabled endpoint is reported as a generic error with no request made.
          if (disabled) {
            ResultHolder serviceUriDisabledResult = new ResultHolder<>();
            serviceUriDisabledResult.setGenericError();
            handleObjectFromUnsuccessfulRequest(serviceUriDisabledResult);
          } else {
            RestRequestTask.postBytesWithCredentials(uri.toString(), previousForm.toByteArray(), Screen.class, true, resultCallback, credentials);
          }
        });
      } else {
        IdpRegistry.getInstance().fetchEndpoint(this, uri.toString(), (credentials, disabled) -> {
          if (disabled) {
            ResultHolder serviceUriDisabledResult = new ResultHolder<>();
            serviceUriDisabledResult.setGenericError();
            handleObjectFromUnsuccessfulRequest(serviceUriDisabledResult);
          } else {
            RestRequestTask.getWithCredentials(uri.toString(), Screen.class, true, resultCallback, credentials);
          }
        });
      }
    }
  }

  private BaseAdapter getScreenAdapter()
  {
    return screenAdapter;
  }

  private boolean isDisplaySubmittingReceiptLoadingView()
  {
    return displaySubmittingReceiptLoadingView;
  }

  /**
   * Reserves a slot, deletes any file left over in it, and records it as the current slot so that
   * onActivityResult can find the picture after the external activity writes to the returned file.
   */
  private File createFileForFileSlot()
  {
    FileSlotQueue fileSlotManager = ensureFileSlotManager();
    FileSlotQueue.FileSlot slot = fileSlotManager.acquire();
    FileCache.getInstance(this).clearSlot(fileSlotManager, slot);
    File file = getFileForFileSlot(slot);
    setCurrentFileSlot(slot);
    return file;
  }

  private FileSlotQueue getFileSlotManager()
  {
    return screenFileSlotManager;
  }

  /**
   * A cast of a null adapter yields null, which scrollToSelectedItem checks for before using it.
   */
  private ListHeaderCounter getHeaderCounter()
  {
    return (ListHeaderCounter)getScreenAdapter();
  }

  private FileSlotQueue ensureFileSlotManager()
  {
    if (getFileSlotManager() == null) {
      setFileSlotManager(FileSlotQueue.create());
    }
    return getFileSlotManager();
  }

  private ScreenListAdapter getScreenListAdapter() {
    return (ScreenListAdapter)getScreenAdapter();
  }

  private void resetScreenLoginState()
  {
    Intents.clearLoggingIn(this);
  }

  /**
   * translatePosition turns a section index and an item index within that section into the
   * ListView position that setSelection needs. SectionFocusListener supplies both indexes from
   * view tags.
   */
  private void scrollToListItem(int listPosition, int itemPosition)
  {
    ListView listView = findViewById(R.id.listview_screen);
    listView.setSelection(getScreenListAdapter().translatePosition(listView, listPosition, itemPosition));
  }

  /**
   * Handles results under request code 145 from the receipt organizer. A pending postReceiptUri
   * means the user came from a new-receipt row: on RESULT_OK, the selected merchant item's URI has
   * its query merged with the receipt URI, and that URI is posted with an empty body. Without one,
   * the picked file is attached to the current slot.
   */
  private void handleFileSlotResult(int resultCode, Intent data)
  {
    FileSlotQueue.FileSlot slot;
    if (postReceiptUri != null) {
      if (Activity.RESULT_OK == resultCode) {
        // The organizer returns its choice in the "SelectedListItemUri" extra. data is only read
        // on RESULT_OK.
        final Uri uriToMerchantListItem = data.getParcelableExtra("SelectedListItemUri");
        final Uri uriToPost = UriUtils.mergeQuery(uriToMerchantListItem, getAndClearPostReceiptUri());
        PostReceiptCallback resultCallback = new PostReceiptCallback(this);
        IdpRegistry.getInstance().fetchEndpoint(this, uriToPost.toString(), (credentials, disabled) -> {
          if (disabled) {
            ResultHolder serviceUriDisabledResult = new ResultHolder<>();
            serviceUriDisabledResult.setGenericError();
            handleObjectFromUnsuccessfulRequest(serviceUriDisabledResult);
          } else {
            RestRequestTask.postEmptyBody(uriToPost.toString(), ConsumerLoginResult.class, true, resultCallback, credentials);
          }
        });
      }
    } else {
      slot = getCurrentFileSlot();
      if (Activity.RESULT_OK == resultCode) {
        final Uri uriToMerchantListItem = data.getParcelableExtra("SelectedListItemUri");
        File file = getFileForFileSlot(slot);
        // A missing file means nothing was written to the slot. The error path reloads the screen
        // and shows a message.
        if (file.exists()) {
          ResourceHelper.addReceiptOrganizerLinkedResourceListItem(getScreen(), slot, uriToMerchantListItem);
          refreshScreenLists();
        } else {
          displayErrorDialogFileOpenFailed();
        }
      } else if (Activity.RESULT_CANCELED == resultCode) {
        // A cancelled pick gives the slot back to the queue. An OK result with the file present
        // keeps it reserved for the new list item.
        unreserveFileSlot(slot);
      }
      clearCurrentFileSlot();
    }
  }

  /**
   * Chooses which form to send. The RsaSecurityChallengeOptionsTransactionMonitoring screen sends
   * the previous form followed by its own fields. The two context-updating screens resend only the
   * previous form. Every other screen sends its own fields.
   */
  private void postScreenWithFiles(Uri uriToPost, List<String> linkedResourceIds)
  {
    Form screenForm;
    if ("RsaSecurityChallengeOptionsTransactionMonitoring".equals(screen.content)) {
      screenForm = Form.concat(Intents.getPreviousForm(this), screen.getScreenAsForm());
    } else {
      boolean isContextUpdatingScreen = "DashboardExpensePayEobSummary".equals(screen.content) || "HsaDistributionAdvanceAccountAffirmation".equals(screen.content);
      if (isContextUpdatingScreen) {
        screenForm = Intents.getPreviousForm(this);
      } else {
        screenForm = screen.getScreenAsForm();
      }
    }
    // Each non-null id is added as another pair under the same key, so ids ["a", null, "b"] add
    // two "ClaimOptionTemporaryReceiptImageLinkedResource" pairs.
    for (String linkedResourceId : linkedResourceIds) {
      if (linkedResourceId != null) {
        screenForm.addKeyValuePair("ClaimOptionTemporaryReceiptImageLinkedResource", linkedResourceId);
      }
    }
    // The monitoring screen posts to the stored transaction-monitoring URI and ignores uriToPost.
    Uri uriWithMonitoring = "RsaSecurityChallengeOptionsTransactionMonitoring".equals(screen.content) ? Intents.getTransactionMonitoringUri(this) : uriToPost;
    LoadingState loadingState = LoadingMessages.getLoadingType(screen.content);
    postFormBytes(screenForm.toByteArray(), uriWithMonitoring, loadingState);
  }

  private void setScreenAdapter(BaseAdapter adapter)
  {
    screenAdapter = adapter;
  }

  /**
   * A screen without lists leaves the adapter null, and then the ListView gets no adapter or
   * listeners. The same adapter object serves as the item-click listener, the data source and the
   * scroll listener.
   */
  private void bindListView(ListView listView)
  {
    BaseAdapter adapter = getScreenAdapter();
    if (adapter != null) {
      listView.setOnItemClickListener((AdapterView.OnItemClickListener)adapter);
      listView.setAdapter(adapter);
      listView.setOnScrollListener((AbsListView.OnScrollListener)adapter);
    }
  }

  private void setCurrentFileSlot(FileSlotQueue.FileSlot slot)
  {
    this.currentFileSlot = slot;
  }

  private void setFileSlotManager(FileSlotQueue value)
  {
    screenFileSlotManager = value;
  }

  /**
   * Slot files of a submittable screen are deleted and released before leaving, so images attached
   * to a form that was never sent do not stay reserved. A logout happens only on a cancel result
   * for a screen marked to log out on back.
   */
  private void handleBackPressedForScreen(Screen screen, int resultCode)
  {
    deleteManagedFileSlotsIfSubmittable(screen);
    if (resultCode == RESULT_CANCELED && ResourceQuery.getShouldScreenLogoutOnBackPressed(getScreen())) {
      logoutUser();
    } else {
      try {
        super.onBackPressed();
      } catch (Exception e) {
        e.printStackTrace();
        Intent intent = Intents.createLoginIntent(this);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    }
  }

  /**
   * Headers are added as not selectable. bindScreenActivity adds them before bindListView sets the
   * adapter.
   */
  private void addBannerHeader(Screen screen, ListView listView)
  {
    if (screen.getDisplayBanner()) {
      View bannerView = getLayoutInflater().inflate(R.layout.view_lmlbanner, null);
      listView.addHeaderView(bannerView, null, false);
    }
  }

  private void openPdfFile(File file)
  {
    // The current intent's extras are copied onto the PDF viewer's intent.
    startActivity(PdfActivity.createIntent(this, file.getPath()).putExtras(getIntent()));
  }

  /**
   * When no installed app can handle the file intent, an error dialog is shown instead. Otherwise
   * a chooser is started with requestCode, so onActivityResult can act on the return. JPEG views
   * are also tracked in analytics.
   */
  private void openFileWithIntent(File file, String mediaType, int requestCode)
  {
    Intent fileIntent = Intents.createFileIntent(this, file, mediaType, false);
    if (fileIntent.resolveActivity(getPackageManager()) == null) {
      ErrorMessageDialog errorMessageDialogFragment = new ErrorMessageDialog();
      errorMessageDialogFragment.setMessage(getString(R.string.screen_cantopendocument));
      showDialogFragment(errorMessageDialogFragment);
    } else {
      if ("image/jpeg".equalsIgnoreCase(mediaType)) {
        AnalyticsManager.getInstance().trackScreenByKey("ViewImage");
      }
      startActivityForResult(Intents.createFileChooser(this, fileIntent), requestCode);
    }
  }

  /**
   * Deletes each slot's cached file. A null list does nothing. Releasing the slots from the queue
   * is done separately by the caller with releaseAll.
   */
  private void unreserveFileSlots(List<FileSlotQueue.FileSlot> fileSlots)
  {
    if (fileSlots != null) {
      for (FileSlotQueue.FileSlot fileSlot : fileSlots) {
        FileCache.getInstance(this).clearSlot(ensureFileSlotManager(), fileSlot);
      }
    }
  }


  private Intent buildCameraIntent(File file)
  {
    Intent intent = new Intent(this, CameraActivity.class);
    Uri uri = Uri.fromFile(file);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    return intent;
  }

  private List<ScreenList> identityScreenLists(List<ScreenList> screenLists)
  {
    return screenLists;
  }


  /**
   * The cache is wiped whatever the outcome. On a failed queue, the error message is shown only if
   * the screen's content had one. On success, the result's link is opened, if it has one, before
   * completing. The screen's managed slots are released last in both cases.
   */
  private void handleLinkedResourceFinished(PostQueue postQueue, String postErrorMessage, ConsumerLoginResult result)
  {
    FileCache.getInstance(this).clearAll();
    if (postQueue.hasFailed()) {
      if (postErrorMessage != null) {
        showInfoDialogFragment(postErrorMessage);
      }
    } else {
      if (result.hasLinkUri()) {
        openUri(Uri.parse(result.link.uri), result.link.screenTitle, null, NavigationSource.Other);
      }
      completeWithMessage(result.getMessage());
    }
    deleteAndUnreserveManagedFileSlotsForScreen(getScreen());
  }

  /**
   * The first call creates the adapter from the first list set, so its type stays fixed for later
   * refreshes, which only push new lists into it. A screen with no lists leaves the current
   * adapter untouched.
   */
  private void bindScreenLists(Screen screen)
  {
    List<ScreenList> screenLists = prepareScreenLists(screen);
    if (screenLists != null) {
      screenLists = identityScreenLists(screenLists);
      BaseAdapter adapter = getScreenAdapter();
      if (adapter == null) {
        adapter = createScreenAdapter(screenLists);
        setScreenAdapter(adapter);
        ((ScreenListCallback)adapter).onScreenListsLoaded(screenLists);
      } else {
        ((ScreenListCallback)adapter).onScreenListsLoaded(screenLists);
      }
    }
  }

  /**
   * Inflated only when the screen has a heading. The subheading text is set from screen.subheading
   * either way.
   */
  private void addLmlHeader(Screen screen, ListView listView)
  {
    if (screen.heading != null) {
      View headingView = getLayoutInflater().inflate(R.layout.view_lmlheader, null);
      listView.addHeaderView(headingView, null, false);
      ThemeColorizer.tintCard(findViewById(R.id.linearlayout_lmlheader));
      TextView heading = findViewById(R.id.textview_lmlheader_heading);
      heading.setText(screen.heading);
      ThemeColorizer.tintPrimaryText(heading);
      TextView subheading = findViewById(R.id.textview_lmlheader_subheading);
      subheading.setText(screen.subheading);
      ThemeColorizer.tintSecondaryText(subheading);
    }
  }

  private void restoreCurrentFileSlot(Serializable serializedCurrentFileSlot)
  {
    setCurrentFileSlot((FileSlotQueue.FileSlot)serializedCurrentFileSlot);
  }

  /**
   * The confirmation text shown after picking depends on whether the screen is the
   * UploadIdvDocuments screen or a receipt screen.
   */
  private Intent buildCameraRollIntent(File file)
  {
    Intent intent = new Intent(this, CameraRollActivity.class);
    Uri uri = Uri.fromFile(file);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    final String confirmationMessage;
    boolean isDocuments = "UploadIdvDocuments".equals(screen.content);
    confirmationMessage = getString(isDocuments ? R.string.cameraroll_dialogdocumentconfirmmessage : R.string.cameraroll_dialogreceiptconfirmmessage);
    intent.putExtra("ExtraConfirmationMessage", confirmationMessage);
    return intent;
  }

  /**
   * One list with no title gets a ListItemAdapter. Anything else, such as two lists, or one list
   * titled "X", gets a ScreenListAdapter.
   */
  private BaseAdapter createScreenAdapter(List<ScreenList> screenLists)
  {
    boolean singleListWithOptionalTitle = screenLists.size() == 1 && screenLists.get(0).title == null;
    return singleListWithOptionalTitle ? new ListItemAdapter(this) : new ScreenListAdapter(this);
  }

  private void deleteManagedFileSlotsIfSubmittable(Screen screen) {
    if (ResourceHelper.getIsScreenSubmittableAsForm(screen)) {
      deleteAndUnreserveManagedFileSlotsForScreen(screen);
    }
  }

  private void restoreFileSlotManager(Serializable serializedFileSlotManager)
  {
    setFileSlotManager((FileSlotQueue)serializedFileSlotManager);
  }

  /**
   * The organizer is opened with the "add" action URI as its data, plus the output file.
   */
  private Intent buildReceiptOrganizerIntent(File file)
  {
    Intent intent = new Intent(this, ReceiptOrganizerActivity.class);
    Uri uri = Uri.fromFile(file);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    intent.setData(ServiceUris.getInstance().buildActionUri("add"));
    return intent;
  }

  /**
   * Screen actions are first added to the screen as list items, so they are present in the lists
   * that getClonedLists returns. The attached-receipt flag, the optional removal of that row, and
   * the click and focus behaviors are then applied to those returned lists. A null or empty lists
   * field gives null.
   */
  private List<ScreenList> prepareScreenLists(Screen screen)
  {
    List<ScreenList> screenLists;
    if (screen.lists != null && screen.lists.size() > 0) {
      ResourceHelper.addActionsAsListItems(screen, () -> { return new SubmitFormListener(); }, () -> { return new CloseFormListener(); });
      screenLists = screen.getClonedLists();
      setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(screenLists);
      removeClaimOptionHasAttachedReceiptListItemIfNecessary(screenLists);
      // Binds each item's click behavior and focus listener from the two lazily built maps.
      ResourceHelper.setListsBehaviors(screenLists, getListItemOnClickBehaviorTypeToBehaviorMap(), getOnFocusChangeListenerTypeToListenerMap(), getString(R.string.CommunicationLh1AcceptHeaderScreen));
    } else {
      screenLists = null;
    }
    return screenLists;
  }

  /**
   * Handles request code 125, the temp-file camera or camera-roll path. On RESULT_OK, the single
   * temp file is uploaded to the pending receipt URI. On any other result nothing is posted.
   */
  private void handleCameraResult(int resultCode)
  {
    setDisplaySubmittingReceiptLoadingView(false);
    if (Activity.RESULT_OK == resultCode) {
      File file = getCapturedImage();
      if (file.exists()) {
        submitReceiptFile(file);
      } else {
        displayErrorDialogFileOpenFailed();
      }
    }
  }

  /**
   * The rate-the-app check runs on every bind, including a bind of a null screen.
   */
  private void setScreenState(Screen screen)
  {
    RateTheAppManager.getInstance(this).showRateTheAppDialogIfNecessary(this);
    this.screen = screen;
  }

  /**
   * Takes the pending receipt URI, clearing it, and uploads the file there. The loading view's
   * ProgressListener receives the upload progress.
   */
  private void submitReceiptFile(File file)
  {
    ProgressListener progressReceiver = displayLoadingView(LoadingState.SubmittingReceipt);
    resetScreenLoginState();
    final String uriToPost = getAndClearPostReceiptUri().toString();
    PostReceiptCallback resultCallback = new PostReceiptCallback(this);
    IdpRegistry.getInstance().fetchEndpoint(this, uriToPost, (credentials, disabled) -> {
      if (disabled) {
        ResultHolder serviceUriDisabledResult = new ResultHolder<>();
        serviceUriDisabledResult.setGenericError();
        handleObjectFromUnsuccessfulRequest(serviceUriDisabledResult);
      } else {
        RestRequestTask.uploadFile(uriToPost, file, ConsumerLoginResult.class, true, resultCallback, progressReceiver, credentials);
      }
    });
  }

  /**
   * Handles request code 126, which attaches a picture to the current slot. A file no larger than
   * AppConfig's maximum becomes a linked-resource list item. With a maximum of 5,000,000 bytes, a
   * 5,000,000-byte file is accepted and a 5,000,001-byte file shows the size error.
   */
  private void handleFileSlotAttachResult(int resultCode)
  {
    FileSlotQueue.FileSlot slot = getCurrentFileSlot();
    if (Activity.RESULT_OK == resultCode) {
      File file = getFileForFileSlot(slot);
      if (file.exists()) {
        long maxImageFileSizeInBytes = AppConfig.getInstance().getLong(AppConfig.maxFileSizeInBytes);
        if (file.length() <= maxImageFileSizeInBytes) {
          ResourceHelper.addLinkedResourceListItem(getScreen(), slot);
          refreshScreenLists();
        } else {
          displayErrorDialogMaxFileSizeExceedFailed();
        }
      } else {
        displayErrorDialogFileOpenFailed();
      }
    } else if (Activity.RESULT_CANCELED == resultCode) {
      // A cancelled capture releases the reserved slot. The current slot is cleared after every
      // result.
      unreserveFileSlot(slot);
    }
    clearCurrentFileSlot();
  }

  private void finishWithResult(int resultCode)
  {
    handleBackPressedForScreen(getScreen(), resultCode);
  }

  /**
   * Request code 126 writes into a newly reserved slot and 125 reuses the single temp file. Any
   * other code starts nothing. The open dialog, such as the upload options chooser, is dismissed
   * first.
   */
  private void launchCameraChooser(int requestCode)
  {
    dismissDialog();
    Intent intent = null;
    if (requestCode == 126) {
      intent = getCameraIntentUsingFileSlot();
    } else if (requestCode == 125) {
      intent = getCameraIntentUsingTempFile();
    }
    if (intent != null) {
      startActivityForResult(intent, requestCode);
    }
  }

  private void launchCameraRollChooser(int requestCode)
  {
    dismissDialog();
    Intent intent = null;
    if (requestCode == 126) {
      intent = getCameraRollIntentUsingFileSlot();
    } else if (requestCode == 125) {
      intent = getCameraRollIntentUsingTempFile();
    }
    if (intent != null) {
      startActivityForResult(intent, requestCode);
    }
  }

  private void launchReceiptOrganizerChooser(int requestCode)
  {
    dismissDialog();
    Intent intent = null;
    if (requestCode == 126) {
      intent = getReceiptOrganizerIntentUsingFileSlot();
    } else if (requestCode == 125) {
      intent = getReceiptOrganizerIntentUsingTempFile();
    }
    if (intent != null) {
      // Both organizer variants return under request code 145, not under requestCode.
      // handleFileSlotResult tells them apart by whether postReceiptUri is set.
      startActivityForResult(intent, 145);
    }
  }

  /**
   * The camera choice is always offered. Camera roll is offered only when startup settings enable
   * it. The organizer is offered only on non-document screens and only when an action URI can be
   * built. Each choice carries requestCode, so the same slot or temp-file path runs whichever
   * source the user picks.
   */
  private void showUploadOptionsDialog(int requestCode)
  {
    ChoiceDialog singleChoiceListDialog = new ChoiceDialog();
    ArrayList<ChoiceDialog.Choice> choices = new ArrayList<>();
    boolean isDocuments = "UploadIdvDocuments".equals(screen.content);
    if (StartupState.getInstance().getScreenSettings().cameraRollEnabled) {
      choices.add(new ChoiceDialog.Choice(
        getString(R.string.singlechoicelistdialog_uploadphotos),
        (DialogInterface dialog, int which) -> { launchCameraRollChooser(requestCode); } ));
    }
    choices.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_uploadcamera),
      (DialogInterface dialog, int which) -> { launchCameraChooser(requestCode); } ));
    if (!isDocuments) {
      Uri uri = ServiceUris.getInstance().buildActionUri(null);
      if (uri != null) {
        choices.add(new ChoiceDialog.Choice(getString(R.string.all_receiptorganizertitle),
          (DialogInterface dialog, int which) -> { launchReceiptOrganizerChooser(requestCode); } ));
      }
    }
    singleChoiceListDialog.configure(getString(isDocuments ? R.string.singlechoicelistdialog_documentuploadtitle : R.string.singlechoicelistdialog_receiptuploadtitle), choices, true );
    showDialogFragment(singleChoiceListDialog);
  }

  public void reloadScreen()
  {
    loadScreen();
  }

  /**
   * Returns early when no adapter has been bound, as for a screen without lists.
   */
  public void scrollToSelectedItem()
  {
    ListHeaderCounter adapter = getHeaderCounter();
    if (adapter == null) {
      return;
    }
    ListView listView = findViewById(R.id.listview_screen);
    // Selects the list position of the first row with an input validation error.
    listView.setSelection(adapter.getFirstErrorPosition(listView));
  }

  /**
   * Only a submittable form screen is saved, so that entered values survive recreation. Other
   * screens are rebuilt from the intent or fetched again in onCreate.
   */
  void saveScreenToBundle(Bundle savedInstanceState)
  {
    if (ResourceHelper.getIsScreenSubmittableAsForm(getScreen())) {
      savedInstanceState.putSerializable("screen", getScreen());
    }
  }

  /**
   * Uploads the queued slot files one at a time. Each call takes the next slot, and the upload
   * callback, or a disabled endpoint, calls back through submitLinkedResourcesWithFlag. When no
   * slot remains, the screen is posted to the finalize URI with the collected ids. With 3 slots,
   * calls one to three each upload a file, and the fourth finds no slot.
   */
  public void submitLinkedResources(final PostQueue postQueue, final String postErrorMessage, final ConsumerLoginResult imagePostResult)
  {
    FileSlotQueue.FileSlot fileSlotAssociatedWithImageLinks = postQueue.nextSlot();
    if (fileSlotAssociatedWithImageLinks == null) {
      // Without a linked-resource URI, the finished state is handled here through
      // handleLinkedResourceFinished.
      if (imagePostResult.linkedResourceUriAsText == null) {
        handleLinkedResourceFinished(postQueue, postErrorMessage, imagePostResult);
      }
      if (imagePostResult.getFinalizeUri() != null) {
        IdpRegistry.getInstance().fetchEndpoint(this, imagePostResult.getFinalizeUri(), (credentials, disabled) -> {
          if (disabled) {
            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.showGenericError();
            showDialogFragment(errorDialogFragment);
          } else {
            postScreenWithFiles(ResourceHelper.parseUri(imagePostResult.getFinalizeUri()), postQueue.getLinkedResourceIds());
          }
        });
      }
    } else {
      // The index and count feed the loading message. ClaimsRequiringReceipts uses the receipt
      // wording and every other screen uses the document wording.
      int currentCount = postQueue.getNextIndex();
      int totalCount = postQueue.getCount();
      final ProgressListener progressReceiver = displayLoadingView("ClaimsRequiringReceipts".equals(screen.content) ? LoadingState.SubmittingReceiptWithCount : LoadingState.SubmittingDocumentWithCount, currentCount, totalCount);
      LinkedResourceSubmitCallback resultCallback = new LinkedResourceSubmitCallback(this, postQueue, postErrorMessage, imagePostResult);
      File file = getFileForFileSlot(fileSlotAssociatedWithImageLinks);
      IdpRegistry.getInstance().fetchEndpoint(this, imagePostResult.getLinkedResourceUri().toString(), (credentials, disabled) -> {
        if (disabled) {
          // A disabled endpoint records this slot as failed and moves on to the next slot instead
          // of stopping.
          submitLinkedResourcesWithFlag(postQueue, postErrorMessage, false, imagePostResult);
        } else {
          RestRequestTask.uploadFile(imagePostResult.linkedResourceUriAsText, file, ConsumerLoginResult.class, true, resultCallback, progressReceiver, credentials);
        }
      });
    }
  }

  /**
   * Records the outcome of the upload just attempted on the queue before the next slot is taken.
   */
  void submitLinkedResourcesWithFlag(PostQueue postQueue, String postErrorMessage, boolean postSuccess, ConsumerLoginResult imagePostResult)
  {
    postQueue.setResult(postSuccess);
    submitLinkedResources(postQueue, postErrorMessage, imagePostResult);
  }

  void backOutOfScreen(Screen screen)
  {
    // RESULT_CANCELED runs the same path as a back press, including a possible logout.
    handleBackPressedForScreen(screen, RESULT_CANCELED);
  }

  /**
   * Drops the old views and binds the given screen from scratch. Analytics are tracked only for a
   * non-null screen. For null, the toolbar title is cleared and the list stays empty.
   */
  public void bindScreenActivity(Screen screen, boolean restore)
  {
    if (screen != null) {
      AnalyticsManager.getInstance().trackRawScreen(screen.analyticsScreenName);
    }
    // Each call inflates a fresh layout, so the banner and heading headers are added again to a
    // new ListView rather than piling up on the old one. A null screen leaves it empty.
    setContentView(R.layout.activity_screen);
    setToolbarTitle(screen != null ? screen.title : null);
    initBottomNavigation();
    setScreenState(screen);
    ListView listView = findViewById(R.id.listview_screen);
    ThemeColorizer.tintListView(listView);
    if (screen == null) {
      return;
    }
    addBannerHeader(screen, listView);
    addLmlHeader(screen, listView);
    bindScreenLists(screen);
    bindListView(listView);
  }

  /**
   * Sets the screen field without touching the views. onRestoreInstanceState uses it when onCreate
   * did not already restore a screen.
   */
  void restoreScreen(Serializable serializedScreen)
  {
    setScreenState((Screen)serializedScreen);
  }

  /**
   * The loading view is skipped when loadingState is null. Whether the request is
   * transaction-monitored comes from the screen's first submit action, and defaults to false when
   * there is none. A disabled endpoint shows the submit-failure dialog and rebinds the current
   * screen.
   */
  public void postFormBytes(byte[] uploadBytes, Uri uriToPost, LoadingState loadingState)
  {
    if (loadingState != null) {
      displayLoadingView(loadingState);
    }
    ScreenDataHandler resultCallback = new ScreenDataHandler(this);
    IdpRegistry.getInstance().fetchEndpoint(this, uriToPost.toString(), (credentials, disabled) -> {
      if (disabled) {
        showFormUnsuccessfulAndRebind();
      } else {
        Action formAction = ResourceHelper.getFirstSubmitAction(screen);
        boolean isMonitoringAction = formAction != null ? formAction.monitorTransaction : false;
        RestRequestTask.postBytesWithOptions(uriToPost.toString(), uploadBytes, ConsumerLoginResult.class, true, isMonitoringAction, resultCallback, credentials);
      }
    });
  }

  @Override
  public void bindFragmentScreen(Screen screen)
  {
    bindScreenActivity(screen, false);
  }

  public void completeWithMessage(String message)
  {
    complete(message, screen);
  }

  @Override
  public void clearCurrentFileSlot()
  {
    setCurrentFileSlot(null);
  }

  /**
   * A ClaimOptions screen counts as a successful transaction for the rating prompt. An empty or
   * null message shows no toast. The screen then either goes home or finishes with RESULT_OK, as
   * it specifies.
   */
  @Override
  public void complete(String message, Screen screen)
  {
    if ("ClaimOptions".equals(screen.content)) {
      RateTheAppManager.getInstance(this).indicateSuccessfulTransaction();
    }
    if (!TextUtils.isEmpty(message)) {
      showToast(message);
    }
    if (ResourceQuery.getShouldScreenNavigateToHome(screen)) {
      goToHome();
    } else {
      finishSuccessfully();
    }
  }

  /**
   * Deletes the files of the screen's local receipt slots, then releases those slots from the
   * queue.
   */
  @Override
  public void deleteAndUnreserveManagedFileSlotsForScreen(Screen screen)
  {
    List<FileSlotQueue.FileSlot> fileSlots = ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen);
    unreserveFileSlots(fileSlots);
    ensureFileSlotManager().releaseAll(fileSlots);
  }

  /**
   * The screen is loaded again before the dialog is shown, so the list reflects the state after
   * the failed file open.
   */
  @Override
  public void displayErrorDialogFileOpenFailed()
  {
    loadScreen();
    showInfoDialogFragment(getString(R.string.all_cannotopenfileerrormessage));
  }

  @Override
  public void displayErrorDialogMaxFileSizeExceedFailed()
  {
    showInfoDialogFragmentAllowingStateLoss(getString(R.string.screen_errordialogmaxfilesizeexceedfaileddialogmessage), false);
  }

  /**
   * A null file shows the open-failed error. PDFs open in the in-app viewer, and other types go
   * through an external chooser that returns under requestCode.
   */
  @Override
  public void displayFile(File file, String mediaType, int requestCode)
  {
    if (file == null) {
      displayErrorDialogFileOpenFailed();
    } else {
      if (PdfActivity.isPdf(mediaType)) {
        openPdfFile(file);
      } else {
        openFileWithIntent(file, mediaType, requestCode);
      }
    }
  }

  /**
   * Passes RESULT_OK into the back path, so the logout-on-back branch, which needs
   * RESULT_CANCELED, is never taken here.
   */
  @Override
  public void finishSuccessfully()
  {
    setResult(RESULT_OK);
    finishWithResult(RESULT_OK);
  }

  /**
   * A one-shot read. A second call returns null until a new receipt row sets the URI again.
   */
  @Override
  public Uri getAndClearPostReceiptUri()
  {
    Uri uri = postReceiptUri;
    postReceiptUri = null;
    return uri;
  }

  @Override
  public Intent getCameraIntentUsingFileSlot()
  {
    return buildCameraIntent(createFileForFileSlot());
  }

  /**
   * Temp-file variants reset and reuse the single current file of FileCache, so only one such
   * capture can be pending. getCapturedImage reads the same file back.
   */
  @Override
  public Intent getCameraIntentUsingTempFile()
  {
    File file = FileCache.getInstance(this).resetCurrent();
    return buildCameraIntent(file);
  }

  @Override
  public Intent getCameraRollIntentUsingFileSlot()
  {
    return buildCameraRollIntent(createFileForFileSlot());
  }

  @Override
  public Intent getCameraRollIntentUsingTempFile()
  {
    File file = FileCache.getInstance(this).resetCurrent();
    return buildCameraRollIntent(file);
  }

  @Override
  public File getCapturedImage()
  {
    return FileCache.getInstance(this).getCurrentFile();
  }

  @Override
  public FileSlotQueue.FileSlot getCurrentFileSlot()
  {
    return currentFileSlot;
  }

  /**
   * Builds the slot queue first if needed, so this works even before any slot was reserved.
   */
  @Override
  public File getFileForFileSlot(FileSlotQueue.FileSlot slot)
  {
    return FileCache.getInstance(this).getFileForSlot(slot, ensureFileSlotManager());
  }

  /**
   * Only the "NotSpecified" validation result has a message mapped here.
   */
  @Override
  public HashMap<String, String> getInputValidationResultToInputValidationErrorMessageFormatMap()
  {
    HashMap<String, String> resultToMessageMap = new HashMap<>();
    resultToMessageMap.put("NotSpecified", getString(R.string.screen_validationnotspecified));
    return resultToMessageMap;
  }

  /**
   * The chooser dialog is needed when either camera roll is enabled or an organizer action URI
   * exists. With neither, AddLinkedResourceBehavior and NewReceiptBehavior open the camera
   * directly.
   */
  @Override
  public boolean getIsUploadOptionsDialogNecessary()
  {
    boolean isCameraRollEnabled = StartupState.getInstance().getScreenSettings().cameraRollEnabled;
    Uri organizerUri = ServiceUris.getInstance().buildActionUri(null);
    boolean hasOrganizerUri = null != organizerUri;
    return hasOrganizerUri || isCameraRollEnabled;
  }

  /**
   * Built on the first call and reused, so every list binding shares the same behavior instances.
   */
  @Override
  public Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> getListItemOnClickBehaviorTypeToBehaviorMap()
  {
    if (listItemBehaviorMap == null) {
      Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> newMap = new HashMap<>();
      newMap.put(ListItemOnClickBehaviorType.NextPage, new NextPageBehavior());
      newMap.put(ListItemOnClickBehaviorType.MailTo, new MailToBehavior());
      newMap.put(ListItemOnClickBehaviorType.Tel, new TelBehavior());
      newMap.put(ListItemOnClickBehaviorType.ContainsMediaType, new ContainsMediaTypeBehavior());
      newMap.put(ListItemOnClickBehaviorType.NewReceipt, new NewReceiptBehavior());
      newMap.put(ListItemOnClickBehaviorType.DownloadFile, new DownloadFileBehavior());
      newMap.put(ListItemOnClickBehaviorType.ShowMessage, new ShowMessageBehavior());
      newMap.put(ListItemOnClickBehaviorType.InputDatePicker, new InputDatePickerBehavior());
      newMap.put(ListItemOnClickBehaviorType.InputChooser, new InputChooserBehavior());
      newMap.put(ListItemOnClickBehaviorType.AddLinkedResource, new AddLinkedResourceBehavior());
      newMap.put(ListItemOnClickBehaviorType.ShowLocalImageFile, new ShowLocalImageBehavior());
      newMap.put(ListItemOnClickBehaviorType.PostToUri, new PostToUriBehavior());
      newMap.put(ListItemOnClickBehaviorType.PostToUriWithConfirm, new PostToUriWithConfirmBehavior());
      newMap.put(ListItemOnClickBehaviorType.ExternalLink, new ExternalLinkBehavior());
      newMap.put(ListItemOnClickBehaviorType.UrlControl, new UrlControlBehavior());
      listItemBehaviorMap = newMap;
    }
    return listItemBehaviorMap;
  }

  @Override
  public HashMap<OnFocusChangeListenerType, View.OnFocusChangeListener> getOnFocusChangeListenerTypeToListenerMap()
  {
    if (focusListenerMap == null) {
      HashMap<OnFocusChangeListenerType, View.OnFocusChangeListener> newMap = new HashMap<>();
      newMap.put(OnFocusChangeListenerType.ClaimOptionsDescriptionTextField, new SectionFocusListener());
      focusListenerMap = newMap;
    }
    return focusListenerMap;
  }

  /**
   * Chooses the upload-failure text from the screen's content. Any other content gives null:
   * handleLinkedResourceFinished then shows nothing, and LinkedResourceSubmitCallback falls back
   * to the generic error text.
   */
  @Override
  public String getPostLinkedResourceUnsuccessfulMessage(String previousScreenContent)
  {
    final int messageId;
    if ("ClaimOptions".equals(previousScreenContent)) {
      messageId = R.string.screen_claimreceipterrordialogmessage;
    }
    else if ("DashboardExpenseForm".equals(previousScreenContent) || "ExpenseOptions".equals(previousScreenContent)) {
      messageId = R.string.screen_expensereceipterrordialogmessage;
    }
    else if ("ExpenseOptionsUpdate".equals(previousScreenContent)) {
      messageId = R.string.screen_expenseupdatereceipterrordialogmessage;
    }
    else if ("UploadIdvDocuments".equals(previousScreenContent)) {
      messageId = R.string.screen_documentserrordialogmessage;
    }
    else {
      return null;
    }
    return getString(messageId);
  }

  @Override
  public Intent getReceiptOrganizerIntentUsingFileSlot()
  {
    return buildReceiptOrganizerIntent(createFileForFileSlot());
  }

  @Override
  public Intent getReceiptOrganizerIntentUsingTempFile()
  {
    File file = FileCache.getInstance(this).resetCurrent();
    return buildReceiptOrganizerIntent(file);
  }

  /**
   * Ignored while the activity is finishing. The two permission statuses open the
   * elevate-permissions screen under request code 140. Otherwise, the result's link is opened if
   * it has a URI, and an error dialog for the login result is shown if not.
   */
  @Override
  public void handleObjectFromUnsuccessfulRequest(ResultHolder<?> unsuccessfulResult)
  {
    if (!isFinishing()) {
      String loginResultStatus = unsuccessfulResult.loginResult.getStatus();
      boolean permissionRequestHsaTransaction = "HSATransactionPermissionsRequired".equals(loginResultStatus);
      boolean permissionRequestUsernamePassword = "UsernamePasswordPermissionsRequired".equals(loginResultStatus);
      if (permissionRequestHsaTransaction || permissionRequestUsernamePassword) {
        openUri(ServiceUris.getInstance().buildElevatePermissionsOptionsUri(loginResultStatus), getString(R.string.elevatepermissions_title), ScreenType.Generic, null, null, 140, NavigationSource.Other);
      } else {
        Link link = unsuccessfulResult.loginResult.link;
        if (link != null && link.uri != null) {
          openLink(link);
        } else {
          ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
          ConsumerLoginResult loginResult = unsuccessfulResult.loginResult;
          errorDialogFragment.showLoginResult(loginResult);
          showDialogFragment(errorDialogFragment);
        }
      }
    }
  }

  /**
   * The error screen replaces the current one, so the form is shown again with the server's
   * markings.
   */
  @Override
  public void handlePostFragmentFormUnsuccessful(Screen errorScreen)
  {
    showPostFormUnsuccessfulDialog(errorScreen);
    bindFragmentScreen(errorScreen);
  }

  @Override
  public void hideLoadingView()
  {
  }

  @Override
  public void onActionButtonClick(ListItem listItem)
  {
    listItem.executeOnClickBehavior();
  }

  /**
   * Nothing is handled once the external timeout has elapsed. The order of the branches matters:
   * REQUEST_SCREEN rebinds the kept screen when it is submittable, so entered values stay, and
   * reloads otherwise. Code 140 with RESULT_OK on a submittable screen matches no branch and does
   * nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (LoginPreferences.getInstance(this).isExternalTimeoutElapsed()) {
      return;
    }
    // Request codes with upper 16 bits set belong to fragments and go to the superclass.
    if (requestCode >> 16 == 0) {
      final boolean isSubmittableAsForm = ResourceHelper.getIsScreenSubmittableAsForm(getScreen());
      if (123 == requestCode) {
        // A file opened from a download (request code 123) is deleted from the cache once the
        // viewer returns.
        FileCache.getInstance(this).deleteCurrent();
      } else if (125 == requestCode) {
        handleCameraResult(resultCode);
      } else if (REQUEST_MONITORED_SCREEN == requestCode) {
        // After a monitored screen, success reloads this screen and anything else finishes the
        // activity.
        if (Activity.RESULT_OK == resultCode) {
          loadScreen();
        } else {
          finish();
        }
      } else if (isSubmittableAsForm && REQUEST_SCREEN == requestCode) {
        bindScreenActivity(getScreen(), false);
      } else if (140 == requestCode && resultCode == RESULT_CANCELED) {
        onBackPressed();
      } else if (!isSubmittableAsForm && (REQUEST_SCREEN == requestCode || 140 == requestCode)) {
        loadScreen();
      } else if (126 == requestCode) {
        handleFileSlotAttachResult(resultCode);
      } else if (143 == requestCode) {
        super.onActivityResult(requestCode, resultCode, data);
      } else if (145 == requestCode) {
        handleFileSlotResult(resultCode, data);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Every back press goes through the same path as a finish, which releases slot files and may log
   * out.
   */
  @Override
  public void onBackPressed()
  {
    finishWithResult(RESULT_CANCELED);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Screen screen = null;
    if (savedInstanceState != null) {
      // A restored loading view belongs to the old screen's request and would cover what is bound
      // below; a load below shows its own.
      Fragment restoredLoadingFragment = getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
      if (restoredLoadingFragment != null) {
        // commitNow removes the fragment before the binding below runs, not at some later frame.
        getSupportFragmentManager().beginTransaction().remove(restoredLoadingFragment).commitNow();
      }
      setDisplaySubmittingReceiptLoadingView(savedInstanceState.getBoolean("displayBlankScreen"));
      screen = (Screen)savedInstanceState.getSerializable("screen");
      Serializable fileSlotManager = savedInstanceState.getSerializable(FILE_SLOT_MANAGER_KEY);
      if (fileSlotManager != null) {
        restoreFileSlotManager(fileSlotManager);
      }
      Serializable currentFileSlot = savedInstanceState.getSerializable(CURRENT_FILE_SLOT_KEY);
      if (currentFileSlot != null) {
        restoreCurrentFileSlot(currentFileSlot);
      }
    }
    // Priority order: a screen saved in the bundle, then the submitting-receipt loading view, then
    // a screen passed in the intent, then a fetch from the data URI.
    if (screen != null) {
      bindScreenActivity(screen, true);
    } else if (isDisplaySubmittingReceiptLoadingView()) {
      displayLoadingView(LoadingState.SubmittingReceipt);
      resetScreenLoginState();
    } else {
      Screen intentScreen = Intents.getScreen(this);
      if (intentScreen == null) {
        loadScreen();
      } else {
        bindScreenActivity(intentScreen, false);
      }
    }
  }

  @Override
  public void onDateSet()
  {
    // Redraws the rows so the date just set is shown.
    screenAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // onCreate has usually restored these fields already, so each is filled only when still null.
    // The pending receipt URI and the loading flag are always taken from the bundle.
    super.onRestoreInstanceState(savedInstanceState);
    if (getScreen() == null) {
      Serializable screen = savedInstanceState.getSerializable("screen");
      if (screen != null) {
        restoreScreen(screen);
      }
    }
    if (getFileSlotManager() == null) {
      Serializable fileSlotManager = savedInstanceState.getSerializable(FILE_SLOT_MANAGER_KEY);
      if (fileSlotManager != null) {
        restoreFileSlotManager(fileSlotManager);
      }
    }
    if (getCurrentFileSlot() == null) {
      Serializable currentFileSlot = savedInstanceState.getSerializable(CURRENT_FILE_SLOT_KEY);
      if (currentFileSlot != null) {
        restoreCurrentFileSlot(currentFileSlot);
      }
    }
    postReceiptUri = savedInstanceState.getParcelable("postReceiptUri");
    setDisplaySubmittingReceiptLoadingView(savedInstanceState.getBoolean("displayBlankScreen"));
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Keys match those read in onCreate and onRestoreInstanceState. The slot queue and current
    // slot are written only when set.
    super.onSaveInstanceState(outState);
    saveScreenToBundle(outState);
    FileSlotQueue fileSlotManager = getFileSlotManager();
    if (fileSlotManager != null) {
      outState.putSerializable(FILE_SLOT_MANAGER_KEY, fileSlotManager);
    }
    FileSlotQueue.FileSlot currentFileSlot = getCurrentFileSlot();
    if (currentFileSlot != null) {
      outState.putSerializable(CURRENT_FILE_SLOT_KEY, currentFileSlot);
    }
    outState.putParcelable("postReceiptUri", postReceiptUri);
    outState.putBoolean("displayBlankScreen", isDisplaySubmittingReceiptLoadingView());
  }

  @Override
  public void removeClaimOptionHasAttachedReceiptListItemIfNecessary(List<ScreenList> lists)
  {
    // Whether the attached-receipt row is removed depends on whether the slot queue still has
    // pending slots.
    ResourceHelper.removeClaimOptionHasAttachedReceiptListItemIfNecessary(lists, ensureFileSlotManager().hasPending());
  }

  @Override
  public void removeListItemFromScreenAndClearFileSlot(ListItem listItem)
  {
    // Deletes the item's file and releases its slot, then removes the row from the screen and
    // rebinds.
    FileSlotQueue.FileSlot fileSlot = listItem.getFileSlot();
    FileCache.getInstance(this).clearSlot(ensureFileSlotManager(), fileSlot);
    unreserveFileSlot(fileSlot);
    ResourceHelper.removeLinkedResourceListItem(getScreen(), listItem);
    refreshScreenLists();
  }

  /**
   * Deletes every cached file and drops the queue, so the next ensureFileSlotManager starts with
   * no reserved slots.
   */
  public void clearFileSlotManager()
  {
    FileCache.getInstance(this).clearAll();
    setFileSlotManager(null);
  }

  @Override
  public void setDisplaySubmittingReceiptLoadingView(boolean displaySubmittingReceiptLoadingView)
  {
    this.displaySubmittingReceiptLoadingView = displaySubmittingReceiptLoadingView;
  }

  @Override
  public void setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(List<ScreenList> screenLists)
  {
    ResourceHelper.setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(screenLists);
  }

  @Override
  public void showInfoDialogFragment(String message)
  {
    ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
    // Passes true where the state-loss variant below passes its finishActivity argument.
    errorDialogFragment.showMessageWithFlags(message, false, true);
    showDialogFragment(errorDialogFragment);
  }

  @Override
  public void showInfoDialogFragmentAllowingStateLoss(String message, boolean finishActivity)
  {
    ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
    errorDialogFragment.showMessageWithFlags(message, false, finishActivity);
    showDialogFragmentAllowingStateLoss(errorDialogFragment);
  }

  @Override
  public void showInputChooserDialog(ListItem listItem, BaseAdapter adapter)
  {
    Input input = listItem.input;
    String title = input.title;
    ChooserInputValueSet options = input.chooser.valueSet;
    ChooserDialogFragment dialogFragment = new ChooserDialogFragment();
    dialogFragment.configure(title, options, adapter);
    showDialogFragment(dialogFragment);
  }

  @Override
  public void showInputDatePickerDialog(ListItem listItem, boolean isCalledFromFragment)
  {
    // isCalledFromFragment is passed through to the picker. The activity's own rows pass false.
    showDialogFragment(DatePickerDialogFragment.newInstance(listItem.getListItemInputDatePicker(), isCalledFromFragment));
  }

  @Override
  public void showPostFormUnsuccessfulDialog(Screen errorScreen)
  {
    // Nothing is shown when the screen carries no submit-failure message or an empty one.
    String errorMessage = errorScreen.getSubmitFailureMessage();
    if (errorMessage != null && !errorMessage.isEmpty()) {
      ErrorMessageDialog errorMessageDialog = new ErrorMessageDialog();
      errorMessageDialog.setMessage(errorMessage);
      showDialogFragment(errorMessageDialog);
    }
  }

  @Override
  public void showReceiptActionsDialog(ListItem clickedListItem)
  {
    final ChoiceDialog dialog = new ChoiceDialog();
    // Opens the slot's file with the media type of the item's first content type, under request
    // code 127.
    DialogInterface.OnClickListener viewItemListener = (DialogInterface d, int which) -> {
      File receiptFile = getFileForFileSlot(clickedListItem.getFileSlot());
      displayFile(receiptFile, clickedListItem.uriContentTypes.get(0).mediaType, 127);
      dialog.dismiss();
    };
    DialogInterface.OnClickListener removeItemListener = (DialogInterface d, int which) -> {
      removeListItemFromScreenAndClearFileSlot(clickedListItem);
      dialog.dismiss();
    };
    ArrayList<ChoiceDialog.Choice> choices = new ArrayList<>();
    choices.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_actionview), viewItemListener));
    choices.add(new ChoiceDialog.Choice(getString(R.string.singlechoicelistdialog_actionremove), removeItemListener));
    boolean isDocuments = "UploadIdvDocuments".equals(screen.content);
    dialog.configure(getString(isDocuments ? R.string.singlechoicelistdialog_documentactiontitle : R.string.singlechoicelistdialog_receiptactiontitle), choices, true );
    showDialogFragment(dialog);
  }

  @Override
  public void showToast(ConsumerLoginResult loginResult)
  {
    showToast(loginResult.getMessage());
  }

  void displayLoginOrLoadingView()
  {
    final LoadingState loadingState;
    // The logging-in flag is consumed here, so only the first load after a login shows the
    // LoggingIn state.
    if (Intents.isLoggingIn(this)) {
      loadingState = LoadingState.LoggingIn;
      Intents.clearLoggingIn(this);
    } else {
      loadingState = LoadingState.Loading;
    }
    displayLoadingView(loadingState);
  }

  /**
   * NextPageCallback uses this to restore the item-click listener after the next page is merged.
   */
  AdapterView.OnItemClickListener getItemClickListener()
  {
    return (AdapterView.OnItemClickListener)getScreenAdapter();
  }

  @Override
  public void unreserveFileSlot(FileSlotQueue.FileSlot fileSlot)
  {
    ensureFileSlotManager().release(fileSlot);
  }

  public Screen getScreen()
  {
    return screen;
  }

  public void showFormUnsuccessfulAndRebind()
  {
    showPostFormUnsuccessfulDialog(getScreen());
    bindScreenActivity(screen, false);
  }

  void refreshScreenLists()
  {
    bindScreenLists(getScreen());
  }

  /**
   * Static, so it reaches the activity only through the targetObject passed to each handler. A
   * success records the returned linked-resource id and continues with the next slot.
   */
  private static class LinkedResourceSubmitCallback<T, A extends ScreenActivity>
    extends ResultCallbackBase<T, A>
  {
    private PostQueue postQueue;
    private String message;
    private ConsumerLoginResult loginResult;
    LinkedResourceSubmitCallback(A target, PostQueue postQueue, String postErrorMessage, ConsumerLoginResult imagePostResult)
    {
      super(target);
      this.postQueue = postQueue;
      this.message = postErrorMessage;
      this.loginResult = imagePostResult;
    }

    @Override
    public void handleGetDataIsSuccessful(ResultHolder<T> resultData, A targetObject)
    {
      postQueue.addLinkedResourceId(resultData.loginResult.linkedResourceId);
      targetObject.submitLinkedResourcesWithFlag(postQueue, message, true, loginResult);
    }

    @Override
    public void handleGetDataIsUnsuccessful(ResultHolder<T> resultData, A targetObject)
    {
      // A failed upload empties the queue and stops the remaining uploads. The screen is rebound
      // and a non-cancelable alert shows the screen's message, or the generic error if it has
      // none.
      postQueue.reset();
      targetObject.bindScreenActivity(targetObject.getScreen(), true);
      AlertDialog.Builder builder = new AlertDialog.Builder(targetObject) ;
      builder.setTitle(R.string.all_titleerror);
      String postErrorMessage = message;
      if (postErrorMessage == null) {
        postErrorMessage = targetObject.getString(R.string.all_genericerrormessage);
      }
      builder.setMessage(postErrorMessage);
      builder.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
      });
      builder.setCancelable(false);
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
    }
  }

  /**
   * Acts only when a field gains focus, scrolling the list to the section and item stored in the
   * view's tags.
   */
  private class SectionFocusListener
    implements View.OnFocusChangeListener
  {
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
      if (hasFocus) {  
        int listPosition = (Integer) v.getTag(R.id.keyAdapterSectionPosition);
        int itemPosition = (Integer) v.getTag(R.id.keyItemPositionWithinAdapter);
        scrollToListItem(listPosition, itemPosition);
      }
    }
  }

  private class ExternalLinkBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      CustomAlertDialog dialog = new CustomAlertDialog();
      // The link opens in an external viewer only after the user confirms.
      dialog.configure(listItem.screenTitle, getString(R.string.externallink_dialogmessage),
        (DialogInterface dialogInterface, int which) -> {
          dialogInterface.dismiss();
          startActivity(new Intent(Intent.ACTION_VIEW, listItem.getUri()));
        }, getString(android.R.string.ok), getString(android.R.string.cancel));
      showDialogFragment(dialog);
    }
  }

  private class ShowLocalImageBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      showReceiptActionsDialog(listItem);
    }
  }

  private class AddLinkedResourceBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      // Uses request code 126, so the image is stored in a reserved slot and becomes a list item.
      if (getIsUploadOptionsDialogNecessary()) {
        showUploadOptionsDialog(126);
      } else {
        launchCameraChooser(126);
      }
    }
  }

  private class NewReceiptBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      // Stores the row's URI as the upload target before choosing a source, and uses request code
      // 125, the temp-file path. The organizer reads the same URI under 145.
      postReceiptUri = listItem.getUri();
      if (getIsUploadOptionsDialogNecessary()) {
        showUploadOptionsDialog(125);
      } else {
        launchCameraChooser(125);
      }
    }
  }

  private class InputChooserBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      BaseAdapter adapter = getScreenAdapter();
      showInputChooserDialog(listItem, adapter);
    }
  }

  private class InputDatePickerBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      showInputDatePickerDialog(listItem, false);
    }
  }

  private class ShowMessageBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      ListItemMessage listItemMessage = listItem.listItemMessage;
      ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
      errorDialogFragment.showTitleMessage(listItemMessage.title, listItemMessage.text);
      showDialogFragment(errorDialogFragment);
    }
  }

  private class FileDownloadCallback<T, A extends ScreenActivity>
    extends ResultCallbackBase<T, A>
  {
    FileDownloadCallback(A target)
    {
      super(target);
    }

    @Override
    public void handleGetDataIsSuccessful(ResultHolder<T> resultData, A targetObject)
    {
      // Dismisses the downloading dialog, saves the bytes with the response's content type, and
      // opens the file under request code 123, whose result deletes it again.
      targetObject.dismissDialog();
      FileCache fileCache = FileCache.getInstance(targetObject);
      byte[] data = (byte[])resultData.data;
      File file = fileCache.saveFile(data, resultData.contentType);
      targetObject.displayFile(file, resultData.contentType, 123);
    }

    @Override
    public void handleGetDataIsUnsuccessful(ResultHolder<T> resultData, A targetObject)
    {
      targetObject.handleObjectFromUnsuccessfulRequest(resultData);
    }
  }

  private class DownloadFileBehavior
    implements IListItemOnClickBehavior
  {
    /**
     * "application/pdf" gets the PDF wording, and any other type gets the receipt wording.
     */
    private int getDownloadMessageId(String contentType)
    {
      final int messageId;
      if ("application/pdf".equals(contentType)) {
        messageId = R.string.screen_downloadingpdfdialogmessage;
      } else {
        messageId = R.string.screen_downloadingreceiptdialogmessage;
      }
      return messageId;
    }

    @Override
    public void execute(ListItem listItem)
    {
      // The dialog text depends on the media type of the item's first content type.
      showDialogFragment(LoadingDialogFragment.newInstance(getString(getDownloadMessageId(listItem.uriContentTypes.get(0).mediaType))));
      FileDownloadCallback resultCallback = new FileDownloadCallback(ScreenActivity.this);
      final String uriToDownload = listItem.getUri().toString();
      IdpRegistry.getInstance().fetchEndpoint(ScreenActivity.this, uriToDownload, (credentials, disabled) -> {
        if (disabled) {
          ResultHolder serviceUriDisabledResult = new ResultHolder<>();
          serviceUriDisabledResult.setGenericError();
          handleObjectFromUnsuccessfulRequest(serviceUriDisabledResult);
        } else {
          RestRequestTask.getWithCredentials(uriToDownload, byte[].class, true, resultCallback, credentials);
        }
      });
    }
  }

  private class ContainsMediaTypeBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      openListItem(listItem, NavigationSource.Other);
    }
  }

  private class TelBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      startActivity(new Intent(Intent.ACTION_VIEW, listItem.getUri()));
    }
  }

  private class MailToBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      // Only the recipient is taken from the mailto URI.
      String to = MailTo.parse(listItem.uri).getTo();
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("plain/text");
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
      Intent chooser = Intent.createChooser(intent, getString(R.string.screen_sendemailchoosertitle));
      startActivity(chooser);
    }
  }

  private class NextPageCallback<T, A extends ScreenActivity>
    extends ResultCallbackBase<T, A>
  {
    private final ListItem nextPageListItem;
    private final String nextPageUri;
    private final List<Line> nextPageLines;

    /**
     * Keeps the tapped item's uri and lines, before it becomes the loading row, to give the row
     * back if the page cannot be loaded.
     */
    NextPageCallback(A target, ListItem nextPageListItem)
    {
      super(target);
      this.nextPageListItem = nextPageListItem;
      this.nextPageUri = nextPageListItem.uri;
      this.nextPageLines = nextPageListItem.lines;
    }

    @Override
    public void handleGetDataIsSuccessful(ResultHolder<T> resultData, A targetObject)
    {
      targetObject.dismissDialog();
      List<ListItem> nextPageListItems = ((ScreenList)resultData.data).listItems;
      // The merge works on the screen's own lists, so refreshScreenLists rebuilds them with the
      // loaded items. The next-page row is removed and the new items are appended to the first
      // list that contains it.
      ScreenList owningScreenList = ResourceQuery.getFirstListContainingListItem("NextPage", targetObject.getScreen().lists);
      if (owningScreenList != null) {
        List<ListItem> originalMergedListItems = owningScreenList.listItems;
        ResourceQuery.removeListItem("NextPage", originalMergedListItems);
        originalMergedListItems.addAll(nextPageListItems);
      }
      targetObject.refreshScreenLists();
      ((ListView) targetObject.findViewById(R.id.listview_screen)).setOnItemClickListener(targetObject.getItemClickListener());

    }

    @Override
    public void handleGetDataIsUnsuccessful(ResultHolder<T> resultData, A targetObject)
    {
      // Restores the row's uri and lines so the user can tap it again.
      nextPageListItem.uri = nextPageUri;
      nextPageListItem.lines = nextPageLines;
      targetObject.refreshScreenLists();
      ((ListView) targetObject.findViewById(R.id.listview_screen)).setOnItemClickListener(targetObject.getItemClickListener());
      targetObject.handleObjectFromUnsuccessfulRequest(resultData);
    }
  }

  private class NextPageBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      ListView listView = findViewById(R.id.listview_screen);
      // Item clicks are disabled while the next page loads. The callback restores the listener
      // after rebinding, and on a failure gives the next-page row back first.
      listView.setOnItemClickListener(null);
      final String uriToNextPage = listItem.getUri().toString();
      NextPageCallback resultCallback = new NextPageCallback(ScreenActivity.this, listItem);
      // Turns the tapped row into a loading row with the "loading" text, and redraws it at once.
      ResourceHelper.convertToNextPageLoadingListItem(listItem, getString(R.string.all_loading));
      getScreenAdapter().notifyDataSetChanged();
      IdpRegistry.getInstance().fetchEndpoint(ScreenActivity.this, uriToNextPage, (credentials, disabled) -> {
        // A disabled endpoint is fed to the callback as a generic error, so the failure path still
        // restores the row and the click listener.
        if (disabled) {
          ResultHolder serviceUriDisabledResult = new ResultHolder<>();
          serviceUriDisabledResult.setGenericError();
          resultCallback.onCallback(serviceUriDisabledResult);
        } else {
          RestRequestTask.getWithCredentials(uriToNextPage, ScreenList.class, true, resultCallback, credentials);
        }
      });
    }
  }

  /**
   * A dialog button only closes the dialog, while the on-screen button goes home.
   */
  private class CloseFormListener
    extends ActionClickListener
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      dialog.dismiss();
    }

    @Override
    public void onClick(View v)
    {
      goToHome();
    }
  }

  private class SubmitFormListener
    extends ActionDialogListener
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      // The action URI is posted with an empty body. Success shows the server message and goes
      // home. Failure toasts the server's message; a request with no answer fails as a generic
      // error.
      String finalizeUri = getAction().uri;
      IdpRegistry.getInstance().fetchEndpoint(ScreenActivity.this, finalizeUri, (credentials, disabled) -> {
        if (disabled) {
          ResultHolder serviceUriDisabledResult = new ResultHolder<>();
          serviceUriDisabledResult.setGenericError();
          handleObjectFromUnsuccessfulRequest(serviceUriDisabledResult);
        } else {
          RestRequestTask.postEmptyBody(finalizeUri, ConsumerLoginResult.class, true ,
            finalizeResult -> {
              if (!finalizeResult.isUnsuccessful()) {
                ScreenActivity.this.showToast(finalizeResult.loginResult);
                AnalyticsManager.getInstance().resolveActionName(getAction().name);
                Intent homeIntent = Intents.createHomeIntent(ScreenActivity.this);
                startActivity(homeIntent);
              } else {
                ScreenActivity.this.showToast(finalizeResult.loginResult);
              }
            }, credentials);
        }
      });
    }

    @Override
    public void onClick(View v)
    {
      Screen screen = getScreen();
      // Every row is marked to show its validation message first, so the rebind after an error
      // displays all of them at once.
      screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true, getInputValidationResultToInputValidationErrorMessageFormatMap());
      if (screen.getHasInputValidationError()) {
        refreshScreenLists();
        scrollToSelectedItem();
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.showMessageWithFlags(screen.getInputValidationErrorMessage(), false, false);
        showDialogFragment(errorDialogFragment);
      } else {
        List<FileSlotQueue.FileSlot> managedFileSlots = ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen);
        // With local receipt slots on a screen other than UploadIdvDocuments, the files are
        // uploaded through the ClaimOptionHasAttachedReceipt row's linked-resource URI, and the
        // action URI is posted last. Otherwise the form is posted directly with no ids.
        boolean shouldPost = managedFileSlots != null && !managedFileSlots.isEmpty();
        if (shouldPost && !"UploadIdvDocuments".equals(screen.content)) {
          PostQueue postQueue = PostQueue.create(managedFileSlots);
          ConsumerLoginResult imagePostResult = new ConsumerLoginResult();
          ListItem listItem = ResourceQuery.getFirstListItem("ClaimOptionHasAttachedReceipt", screen);
          imagePostResult.linkedResourceUriAsText = listItem.input.linkedResource.uri;
          imagePostResult.setFinalizeUri(getAction().uri);
          String message = getPostLinkedResourceUnsuccessfulMessage(screen.content);
          submitLinkedResources(postQueue, message, imagePostResult);
        } else {
          postScreenWithFiles(getAction().getUri(), new ArrayList<>());
        }
      }
    }
  }

  private class PostReceiptCallback<T, A extends ScreenActivity>
    extends ResultCallbackBase<T, A>
  {
    PostReceiptCallback(A target)
    {
      super(target);
    }

    @Override
    public void handleGetDataIsSuccessful(ResultHolder<T> resultData, A targetObject)
    {
      // Deletes the temp image once the receipt is accepted, shows the server message and fetches
      // the screen again.
      FileCache.getInstance(targetObject).deleteCurrent();
      targetObject.showToast((ConsumerLoginResult)resultData.data);
      targetObject.reloadScreen();
    }

    @Override
    public void handleGetDataIsUnsuccessful(ResultHolder<T> resultData, A targetObject)
    {
      targetObject.handleObjectFromUnsuccessfulRequest(resultData);
    }
  }

  private class UrlControlBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      CustomAlertDialog dialog = new CustomAlertDialog();
      // The dialog title comes from the first line's name, and the URI opens externally after
      // confirmation.
      dialog.configure(ResourceQuery.getFirstLineName(listItem), getString(R.string.externallink_dialogmessage),
        (DialogInterface dialogInterface, int which) -> { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(listItem.uri))); },
        getString(android.R.string.ok), getString(android.R.string.cancel));
      showDialogFragment(dialog);
    }
  }

  private class PostToUriWithConfirmBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      ListItemMessage listItemMessage = listItem.listItemMessage;
      ConfirmActionDialog dialog = new ConfirmActionDialog();
      // The dialog gets the row's URI, title and text.
      dialog.configure(listItem.getUri(), listItemMessage.title, listItemMessage.text);
      showDialogFragment(dialog);
    }
  }

  private class PostToUriBehavior
    implements IListItemOnClickBehavior
  {
    @Override
    public void execute(ListItem listItem)
    {
      DeleteExpenseDialogFragment dialog = new DeleteExpenseDialogFragment();
      // The dialog receives the row's URI as its delete target.
      dialog.setDeleteUri(listItem.getUri());
      showDialogFragment(dialog);
    }
  }

  private class ScreenLoadCallback<T, A extends ScreenActivity>
    extends ResultCallbackBase<T, A>
  {
    ScreenLoadCallback(A target)
    {
      super(target);
    }

    @Override
    public void handleGetDataIsSuccessful(ResultHolder<T> resultData, A targetObject)
    {
      final Screen screen = (Screen)resultData.data;
      // The screen is bound before the fingerprint check, so the list is in place behind the
      // dialog.
      targetObject.bindScreenActivity(screen, false);

      boolean isAccounts = "Accounts".equals(screen.content );
      boolean shouldPromptFingerprintAuth = isAccounts && FingerprintGate.getInstance().enabled;
      if (!shouldPromptFingerprintAuth) {
        return;
      }

      // The gate is switched off before the dialog is shown, so later loads of the Accounts screen
      // do not prompt again.
      FingerprintGate.getInstance().enabled = false;
      FingerprintAuthDialogFragment authDialogFragment = new FingerprintAuthDialogFragment();
      authDialogFragment.setCallback(new CipherAuthHandler(targetObject));
      targetObject.showDialogFragment(authDialogFragment);
    }

    @Override
    public void handleGetDataIsUnsuccessful(ResultHolder<T> resultData, A targetObject)
    {
      targetObject.handleObjectFromUnsuccessfulRequest(resultData);
    }
  }
}
