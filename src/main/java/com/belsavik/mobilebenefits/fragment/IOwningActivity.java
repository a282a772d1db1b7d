/*
 * Declares what a host activity offers its fragments: screen binding and completion, loading
 * views, dialogs and toasts, intents for camera, camera roll and receipt organizer, and file slots
 * from FileSlotQueue. Only signatures appear, so all behavior comes from the implementing
 * activity.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.LoadingState;
import com.belsavik.mobilebenefits.network.ProgressListener;
import com.belsavik.mobilebenefits.network.ResultHolder;
import com.belsavik.mobilebenefits.support.FileSlotQueue;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * No default methods are declared, so an implementing activity must provide every method.
 */
public interface IOwningActivity
{
	void bindFragmentScreen(Screen screen);

	void clearCurrentFileSlot();

	void complete(String message, Screen screen);

	void deleteAndUnreserveManagedFileSlotsForScreen(Screen screen);

	void displayErrorDialogFileOpenFailed();

	void displayErrorDialogMaxFileSizeExceedFailed();

	void displayFile(File file, String fileMimeType, int requestCode);

	/**
	 * Accepts a LoadingState and a varargs list of criteria objects, which may be empty, and
	 * returns a ProgressListener to the caller.
	 */
	ProgressListener displayLoadingView(LoadingState loadingState, Object... criteria);

	void finishSuccessfully();

	Uri getAndClearPostReceiptUri();

	/**
	 * Each intent source comes in two forms, one built on a FileSlotQueue.FileSlot and one on a
	 * temporary file; camera roll and receipt organizer repeat the same split below.
	 */
	Intent getCameraIntentUsingFileSlot();

	Intent getCameraIntentUsingTempFile();

	Intent getCameraRollIntentUsingFileSlot();

	Intent getCameraRollIntentUsingTempFile();

	File getCapturedImage();

	FileSlotQueue.FileSlot getCurrentFileSlot();

	/**
	 * Maps a FileSlotQueue.FileSlot to a java.io.File.
	 */
	File getFileForFileSlot(FileSlotQueue.FileSlot fileSlot);

	/**
	 * These three lookups return maps keyed by String, ListItemOnClickBehaviorType and
	 * OnFocusChangeListenerType, so fragments can fetch formats, click behaviors and focus
	 * listeners by key.
	 */
	Map<String,String> getInputValidationResultToInputValidationErrorMessageFormatMap();

	boolean getIsUploadOptionsDialogNecessary();

	Map<ListItemOnClickBehaviorType,IListItemOnClickBehavior> getListItemOnClickBehaviorTypeToBehaviorMap();

	Map<OnFocusChangeListenerType,View.OnFocusChangeListener> getOnFocusChangeListenerTypeToListenerMap();

	String getPostLinkedResourceUnsuccessfulMessage(String screenContent);

	Intent getReceiptOrganizerIntentUsingFileSlot();

	Intent getReceiptOrganizerIntentUsingTempFile();

	/**
	 * Takes a ResultHolder of any payload type, so one method serves requests whose data types
	 * differ.
	 */
	void handleObjectFromUnsuccessfulRequest(ResultHolder<?> resultHolder);

	void handlePostFragmentFormUnsuccessful(Screen screen);

	void hideLoadingView();

	void removeClaimOptionHasAttachedReceiptListItemIfNecessary(List<ScreenList> screenLists);

	void removeListItemFromScreenAndClearFileSlot(ListItem listItemWithFileUpload);

	void setDisplaySubmittingReceiptLoadingView(boolean displaySubmittingReceiptLoadingView);

	void setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(List<ScreenList> screenLists);

	void showDialogFragment(DialogFragment dialogFragment);

	void showInfoDialogFragment(String message);

	/**
	 * The boolean chooses whether the activity finishes when the dialog is dismissed.
	 */
	void showInfoDialogFragmentAllowingStateLoss(String message, boolean finishActivityOnDismiss);

	void showInputChooserDialog(ListItem listItemWithChooser, BaseAdapter adapter);

	/**
	 * When isCalledFromFragment is true, the picker notifies the calling fragment once a date is set.
	 */
	void showInputDatePickerDialog(ListItem listItemWithDatePicker, boolean isCalledFromFragment);

	void showPostFormUnsuccessfulDialog(Screen screen);

	void showReceiptActionsDialog(ListItem listItem);

	/**
	 * Takes the same ConsumerLoginResult type that the HSA accounts fragment passes to its login
	 * error dialog.
	 */
	void showToast(ConsumerLoginResult consumerLoginResult);

	void unreserveFileSlot(FileSlotQueue.FileSlot fileSlot);
}
