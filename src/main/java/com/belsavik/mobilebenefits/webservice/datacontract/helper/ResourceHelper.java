/*
 * Static helpers that change server-described Screen models in place. They wire submit and "Ok"
 * actions to fresh listeners and collect them into a trailing action list item. They also insert
 * or remove locally captured images in the screen's first upload-receipts list, keeping its "has
 * at least one linked resource" flag in step. Other helpers turn items into loading placeholders,
 * push click and focus behaviour maps onto every item, and attach server validation messages.
 * Lists are located through ResourceQuery, and action behaviours are compared case-insensitively.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import android.net.Uri;
import android.view.View;

import com.belsavik.mobilebenefits.listeners.ActionClickListener;
import com.belsavik.mobilebenefits.listeners.ActionDialogListener;
import com.belsavik.mobilebenefits.support.FileSlotQueue;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Reason;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResourceHelper {

    /**
     * Compared against Action.behavior with equalsIgnoreCase, so "submit" and "SUBMIT" both match
     * the Submit behaviour.
     */
    public static final String ACTION_BEHAVIOR_CANCEL = "Cancel";
    public static final String ACTION_BEHAVIOR_OK = "Ok";
    public static final String ACTION_BEHAVIOR_SUBMIT = "Submit";
    public static final String ACTION_BEHAVIOR_SUBMIT_AFTER_CONFIRMATION = "SubmitAfterConfirmation";

    /**
     * The document name is used only when the target screen's content is "UploadIdvDocuments".
     * Every other captured image gets the receipt name.
     */
    private static final String DOCUMENT_FILE_NAME_CAPTURED_IMAGE = "Mobile Document";
    private static final String FILE_NAME_CAPTURED_IMAGE = "Mobile Receipt";

    /**
     * Each factory's create() is called once per matching action, so every action receives its own
     * listener instance.
     */
    public interface OnClickListenerCloseFormFactory {
        ActionClickListener create();
    }

    public interface OnClickListenerSubmitFormFactory {
        ActionDialogListener create();
    }

    /**
     * Precondition: every action has a non-null behavior, and the screen has at least one list
     * whenever some action qualifies. Example: the actions [Ok, Submit, Cancel] leave the last
     * item's Actions as [Submit, Ok], and Cancel is left out.
     */
    public static void addActionsAsListItems(Screen screen, OnClickListenerSubmitFormFactory onClickListenerSubmitFormFactory,
            OnClickListenerCloseFormFactory onClickListenerCloseFormFactory) {

        if (screen.actions == null)
            return;

        // Both helpers iterate screen.actions, which is why the null check above has to come
        // first.
        List<Action> submitActions = getSubmitActions(screen);
        List<Action> closeActions = getCloseActions(screen);

        // Returning here means no empty action item is appended when nothing qualifies.
        if (submitActions.size() == 0 && closeActions.size() == 0)
            return;

        for (Action submitAction : submitActions) {
            // A dialog listener is created for every submit-type action. Plain Submit stores it as
            // onClickListener, while SubmitAfterConfirmation stores it as
            // onDialogInterfaceClickListener.
            ActionDialogListener dialogListener = onClickListenerSubmitFormFactory.create();

            if (submitAction.behavior.equalsIgnoreCase(ResourceHelper.ACTION_BEHAVIOR_SUBMIT)) {
                dialogListener.setAction(submitAction);
                submitAction.onClickListener = dialogListener;
            }
            else if (submitAction.behavior.equalsIgnoreCase(ResourceHelper.ACTION_BEHAVIOR_SUBMIT_AFTER_CONFIRMATION)) {
                dialogListener.setAction(submitAction);
                submitAction.onDialogInterfaceClickListener = dialogListener;
            }
        }

        for (Action closeAction : closeActions) {
            ActionClickListener clickListener = onClickListenerCloseFormFactory.create();

            if (closeAction.behavior.equalsIgnoreCase(ResourceHelper.ACTION_BEHAVIOR_OK)) {
                clickListener.setAction(closeAction);
                closeAction.onClickListener = clickListener;
            }
        }

        // The item is located before the lists are merged. Its previous Actions are replaced
        // outright by the submitActions list object, which addAll has just grown.
        ListItem actionListItem = findOrCreateActionListItem(screen);
        submitActions.addAll(closeActions);
        actionListItem.Actions = submitActions;
    }

    /**
     * Does nothing if the screen has no upload-receipts list. The item's content comes from
     * getLocalReceiptsListItemContent and is null for an unrecognised list content.
     */
    public static void addLinkedResourceListItem(Screen targetScreen, FileSlotQueue.FileSlot fileSlot) {
        ScreenList uploadReceiptsList = ResourceQuery.getFirstUploadReceiptsList(targetScreen.lists);
        if (uploadReceiptsList != null) {
            String content = getLocalReceiptsListItemContent(uploadReceiptsList.content);
            String fileName = "UploadIdvDocuments".equals(targetScreen.content) ? DOCUMENT_FILE_NAME_CAPTURED_IMAGE : FILE_NAME_CAPTURED_IMAGE;
            ListItem uploadReceiptsListItem = ListItem.CreateLocalImageListItem(fileName, "image/jpeg", fileSlot, content,
                    "PreviewImage");

            // Insert before the close Action ListItem
            int listCount = uploadReceiptsList.listItems.size();
            // The list must already hold at least one item; with none, the index is -1 and get
            // throws.
            int insertListIndex = listCount - 1;
            ListItem insertAtItem = uploadReceiptsList.listItems.get(insertListIndex);
            // Example: for [A, B, actionItem] the size is 3, so the new item goes in at index 2,
            // giving [A, B, new, actionItem]. If the last item has no Actions, the new item is
            // appended at the end.
            if (insertAtItem.Actions != null)
                uploadReceiptsList.listItems.add(insertListIndex, uploadReceiptsListItem);
            else
                uploadReceiptsList.listItems.add(uploadReceiptsListItem);

            // The result is dereferenced without a check, so the list must contain an
            // upload-receipt item whose input carries a linkedResource.
            ListItem hasAtLeastOneUploadedReceipt = ResourceQuery.getFirstUploadReceiptListItem(uploadReceiptsList.listItems);
            hasAtLeastOneUploadedReceipt.input.linkedResource.hasAtLeastOneLinkedResource = true;
        }
    }
    
    /**
     * Behaves like addLinkedResourceListItem, but always uses the receipt file name and the
     * "ReceiptOrganizerReceipt" content, and stores receiptUri's string on the item. receiptUri
     * must be non-null.
     */
    public static void addReceiptOrganizerLinkedResourceListItem(Screen targetScreen, FileSlotQueue.FileSlot fileSlot, Uri receiptUri) {
        ScreenList uploadReceiptsList = ResourceQuery.getFirstUploadReceiptsList(targetScreen.lists);
        if (uploadReceiptsList != null) {
            ListItem uploadReceiptsListItem = ListItem.CreateLocalImageListItem(FILE_NAME_CAPTURED_IMAGE, "image/jpeg", fileSlot,
                    "ReceiptOrganizerReceipt", "PreviewImage");

            uploadReceiptsListItem.uri = receiptUri.toString();
            
            // Insert before the close Action ListItem
            int listCount = uploadReceiptsList.listItems.size();
            int insertListIndex = listCount - 1;
            ListItem insertAtItem = uploadReceiptsList.listItems.get(insertListIndex);
            if (insertAtItem.Actions != null)
                uploadReceiptsList.listItems.add(insertListIndex, uploadReceiptsListItem);
            else
                uploadReceiptsList.listItems.add(uploadReceiptsListItem);
            
            ListItem hasAtLeastOneUploadedReceipt = ResourceQuery.getFirstUploadReceiptListItem(uploadReceiptsList.listItems);
            hasAtLeastOneUploadedReceipt.input.linkedResource.hasAtLeastOneLinkedResource = true;
        }
    }

    /**
     * Changes the line in place, using the same name, style and tag that
     * convertToNextPageLoadingListItem gives its single line.
     */
    public static void convertToNextPageLoadingLine(Line line, String name) {
        line.name = name;
        line.style = "Title";
        line.valueImageTag = "Loading";
    }

    /**
     * Clears the uri, replaces all lines with a single loading line, and installs a new empty
     * behaviour map, dropping any behaviours set earlier.
     */
    public static void convertToNextPageLoadingListItem(ListItem listItem, String name) {
        listItem.uri = null;

        listItem.lines = new ArrayList<Line>();

        Line loadingImageLine = new Line();
        loadingImageLine.name = name;
        loadingImageLine.style = "Title";
        loadingImageLine.valueImageTag = "Loading";

        listItem.lines.add(loadingImageLine);

        listItem.setListItemOnClickBehaviorTypeToBehaviorMap(new java.util.HashMap<>());
    }

    /**
     * Requires screen.lists to be non-null and non-empty. Only the last list is examined, and only
     * its last item is reused, when that item already has Actions.
     */
    private static ListItem findOrCreateActionListItem(Screen screen) {

        List<ScreenList> lists = screen.lists;
        int listCount = lists.size();
        int lastListIndex = listCount - 1;
        ScreenList lastList = lists.get(lastListIndex);

        // A null listItems counts as zero items, so lastListItem stays null and a new item is
        // created.
        int listItemsCount = lastList.listItems != null ? lastList.listItems.size() : 0;
        int lastListItemIndex = listItemsCount - 1;

        ListItem lastListItem = listItemsCount != 0 ? lastList.listItems.get(lastListItemIndex) : null;

        if (lastListItem != null && lastListItem.Actions != null) {
            return lastListItem;
        }

        ListItem newListItem = new ListItem();
        // The list is created lazily so a list that arrived without items can still receive the
        // action item.
        if (lastList.listItems == null) {
            lastList.listItems = new ArrayList<>();
        }
        lastList.listItems.add(newListItem);

        return newListItem;
    }

    /**
     * Only "Ok" is collected as a close action, so "Cancel" actions never get a click listener
     * here. Returns a new list that the caller may change.
     */
    private static List<Action> getCloseActions(Screen screen) {
        List<Action> closeActions = new ArrayList<Action>();
        for (Action action : screen.actions) {
            if (action.behavior.equalsIgnoreCase(ResourceHelper.ACTION_BEHAVIOR_OK))
                closeActions.add(action);
        }
        return closeActions;
    }

    /**
     * Returns one entry per item, in the same order, whatever getFileSlot returns for each.
     */
    private static List<FileSlotQueue.FileSlot> getFileSlots(List<ListItem> localListItems) {
        List<FileSlotQueue.FileSlot> fileSlots = new ArrayList<FileSlotQueue.FileSlot>();
        for (ListItem listItem : localListItems)
            fileSlots.add(listItem.getFileSlot());
        return fileSlots;
    }

    /**
     * Matches only plain Submit, so a SubmitAfterConfirmation action is never returned. Returns
     * null for a null screen, null actions or no match.
     */
    public static Action getFirstSubmitAction(Screen screen) {
        if (screen == null)
            return null;

        if (screen.actions == null)
            return null;

        for (Action action : screen.actions) {
            if (action.behavior.equalsIgnoreCase(ResourceHelper.ACTION_BEHAVIOR_SUBMIT)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Membership is exact and case-sensitive, and a null content gives false because the set holds
     * no null.
     */
    private static boolean getIsScreenContentSubmittableAsForm(String screenContent) {
        return getSubmittableAsFormScreenContents().contains(screenContent);
    }

    public static boolean getIsScreenSubmittableAsForm(Screen screen) {
        return screen != null ? getIsScreenContentSubmittableAsForm(screen.content) : false;
    }

    /**
     * Maps in two steps, from list content to an index from 0 to 3 and then to a local content
     * name. Example: "ExpenseOptionsReceipts" → 2 → "ExpenseOptionLocalReceipt". Unknown content
     * stays at -1 and yields null. A null content throws, since switching on a null String throws
     * NullPointerException.
     */
    private static String getLocalReceiptsListItemContent(String content) {
        int listItemType = -1;

        switch (content) {
            case "ClaimOptionsReceipts":
                listItemType = 0;
                break;
            case "DashboardExpenseFormReceipts":
                listItemType = 1;
                break;
            case "ExpenseOptionsReceipts":
                listItemType = 2;
                break;
            case "IdentityDocuments":
                listItemType = 3;
                break;
        }

        String value = null;

        switch (listItemType) {
            case 0:
                value = "ClaimOptionLocalReceipt";
                break;
            case 1:
                value = "DashboardExpenseFormLocalReceipt";
                break;
            case 2:
                value = "ExpenseOptionLocalReceipt";
                break;
            case 3:
                value = "LocalIdvDocument";
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Keeps screen order. The caller appends the close actions to this same list and installs it
     * as the item's Actions.
     */
    private static List<Action> getSubmitActions(Screen screen) {
        List<Action> submitActions = new ArrayList<Action>();
        for (Action action : screen.actions) {
            if (action.behavior.equalsIgnoreCase(ResourceHelper.ACTION_BEHAVIOR_SUBMIT) ||
                    action.behavior.equalsIgnoreCase(ResourceHelper.ACTION_BEHAVIOR_SUBMIT_AFTER_CONFIRMATION))
                submitActions.add(action);
        }
        return submitActions;
    }

    /**
     * Builds a new list on every call, so callers cannot affect later checks by changing it.
     */
    private static ArrayList<String> getSubmittableAsFormScreenContents() {
        ArrayList<String> submittableAsFormScreenContents = new ArrayList<String>();
        submittableAsFormScreenContents.add("ClaimOptions");
        submittableAsFormScreenContents.add("ExpenseOptions");
        submittableAsFormScreenContents.add("DashboardExpenseForm");
        submittableAsFormScreenContents.add("ExpenseOptionsUpdate");
        submittableAsFormScreenContents.add("LoginInformationOptions");
        submittableAsFormScreenContents.add("SecurityQuestionsOptions");
        submittableAsFormScreenContents.add("ElevatePermissionsOptions");
        submittableAsFormScreenContents.add("HsaDistributionOptions");
        submittableAsFormScreenContents.add("HsaContributionOptions");
        submittableAsFormScreenContents.add("ForgotPasswordForms");
        submittableAsFormScreenContents.add("ForgotUsernameForms");
        submittableAsFormScreenContents.add("RsaSecurityChallengeOptionsLogin");
        submittableAsFormScreenContents.add("PayeeForm");
        submittableAsFormScreenContents.add("DashboardExpensePayEobForm");
        submittableAsFormScreenContents.add("DashboardExpensePayEobSummary");
        submittableAsFormScreenContents.add("ScanAnEligibleExpense");
        submittableAsFormScreenContents.add("InvestmentsRealignForm");
        submittableAsFormScreenContents.add("InvestmentsAutoInvestSettings");
        return submittableAsFormScreenContents;
    }

    /**
     * Returns null when there is no upload-receipts list or its listItems is null. Otherwise
     * returns the file slots of its local receipt items in list order.
     */
    public static List<FileSlotQueue.FileSlot> getUploadReceiptsListLocalReceiptFileSlots(Screen screen) {
        ScreenList screenList = ResourceQuery.getFirstUploadReceiptsList(screen.lists);

        if (screenList != null && screenList.listItems != null) {
            List<ListItem> localReceiptsListItems = ResourceQuery.getLocalReceiptsListItems(screenList.listItems);
            return getFileSlots(localReceiptsListItems);
        }
        return null;
    }

    /**
     * Null passes through unchanged; any other string is handed to Uri.parse.
     */
    public static Uri parseUri(String potentialUri) {
        return potentialUri != null ? Uri.parse(potentialUri) : null;
    }

    /**
     * The list is changed only when a list exists and no receipt is attached. In that case the
     * first upload-receipt item is removed from it.
     */
    public static void removeClaimOptionHasAttachedReceiptListItemIfNecessary(List<ScreenList> lists, boolean claimOptionHasAttachedReceipt) {
        ScreenList hasAttachedReceiptList = ResourceQuery.getFirstUploadReceiptsList(lists);

        if (hasAttachedReceiptList != null && !claimOptionHasAttachedReceipt)
            ResourceQuery.removeFirstUploadReceiptListItem(hasAttachedReceiptList.listItems);
    }

    /**
     * Removal uses List.remove, so it relies on ListItem equality. The flag is cleared only once
     * no local receipt items remain.
     */
    public static void removeLinkedResourceListItem(Screen targetScreen, ListItem linkedResourceListItem) {
        ScreenList uploadReceiptsList = ResourceQuery.getFirstUploadReceiptsList(targetScreen.lists);

        if (uploadReceiptsList != null) {
            uploadReceiptsList.listItems.remove(linkedResourceListItem);

            List<ListItem> localReceiptsListItems = ResourceQuery.getLocalReceiptsListItems(uploadReceiptsList.listItems);
            // Only local receipts are counted here, while
            // setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt counts
            // getReceiptsListItems.
            if (localReceiptsListItems.size() == 0) {
                ListItem hasAtLeastOneUploadedReceipt = ResourceQuery.getFirstUploadReceiptListItem(uploadReceiptsList.listItems);
                hasAtLeastOneUploadedReceipt.input.linkedResource.hasAtLeastOneLinkedResource = false;
            }
        }
    }

    /**
     * Recomputes the flag only while it is false, so a flag that is already true is never reset
     * here.
     */
    public static void setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(List<ScreenList> screenLists) {
        ScreenList screenList = ResourceQuery.getFirstUploadReceiptsList(screenLists);
        if (screenList != null) {
            ListItem hasAtLeastOneAttachedReceiptListItem = ResourceQuery.getFirstUploadReceiptListItem(screenList.listItems);

            if (hasAtLeastOneAttachedReceiptListItem != null && !hasAtLeastOneAttachedReceiptListItem.input.linkedResource.hasAtLeastOneLinkedResource) {
                List<ListItem> localReceiptsListItems = ResourceQuery.getReceiptsListItems(screenList.listItems);
                hasAtLeastOneAttachedReceiptListItem.input.linkedResource.hasAtLeastOneLinkedResource = (!localReceiptsListItems.isEmpty());
            }
        }
    }

    /**
     * Every item receives the same three values, and listItems must be non-null.
     */
    private static void setListItemsBehaviors(List<ListItem> listItems,
            Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> behaviorMap,
            Map<OnFocusChangeListenerType, View.OnFocusChangeListener> focusChangeListenerMap,
            String communicationLh1AcceptHeaderScreen) {

        for (ListItem listItem : listItems) {
            listItem.setListItemOnClickBehaviorTypeToBehaviorMap(behaviorMap);
            listItem.setOnFocusChangeListenerTypeToListenerMap(focusChangeListenerMap);
            listItem.setCommunicationLh1AcceptHeaderScreen(communicationLh1AcceptHeaderScreen);
        }
    }

    /**
     * Applies setListItemsBehaviors to each list in order, so every list needs a non-null
     * listItems.
     */
    public static void setListsBehaviors(List<ScreenList> lists,
            Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> behaviorMap,
            Map<OnFocusChangeListenerType, View.OnFocusChangeListener> focusChangeListenerMap,
            String communicationLh1AcceptHeaderScreen) {

        for (ScreenList screenList : lists) {
            ResourceHelper.setListItemsBehaviors(screenList.listItems, behaviorMap, focusChangeListenerMap,
                    communicationLh1AcceptHeaderScreen);
        }
    }

    /**
     * For each reason, the item whose content matches reason.content gets the message as its
     * validation result. The "ClaimOptionClaimAmountByExpense" item also collects every reason
     * keyed by content and is set to show the error message.
     */
    public static void setValidationFailureReasons(Screen screen, List<Reason> reasons) {
        if (reasons == null)
            return;

        for (Reason reason : reasons) {
            ListItem validationFailureListItem = ResourceQuery.getFirstListItem(reason.content, screen);
            if (validationFailureListItem != null) {
                validationFailureListItem.setServiceValidationResult(reason.message);
            }

            // Looked up again on each iteration, so with two reasons that item receives two
            // entries and is flagged twice.
            ListItem shouldShowValidationErrorMessageListItem = ResourceQuery.getFirstListItem("ClaimOptionClaimAmountByExpense", screen);
            if (shouldShowValidationErrorMessageListItem != null) {
                shouldShowValidationErrorMessageListItem.serverValidationErrors.put(reason.content, reason.message);
                shouldShowValidationErrorMessageListItem.setShouldShowValidationErrorMessage(true);
            }
        }
    }

}
