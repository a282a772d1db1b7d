/*
 * Models one row of a server-driven list: Moshi fills its lines, input, uri, click action and
 * style from JSON, while transient maps set by the caller supply view builders, click behaviors
 * and focus listeners. buildView classifies the row by input style, content and lines, then runs
 * the builder mapped to that type; executeOnClickBehavior classifies the click the same way and
 * runs the mapped behavior. Those maps, and the media type passed to
 * setCommunicationLh1AcceptHeaderScreen, must be in place before these calls. Validation results
 * are computed lazily from input, cached until reset, and can be replaced by a server message.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.squareup.moshi.Json;

import com.belsavik.mobilebenefits.support.FileSlotQueue;
import com.belsavik.mobilebenefits.support.ServiceUris;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Has no Json annotation, so Moshi reads it under the field name itself. A non-empty list
     * builds the row with the Actions view type unless an input style or content name wins first.
     */
    public List<Action> Actions;

    @Json(name = "Content")
    public String content = "Unspecified";

    @Json(name = "Email")
    public String email;

    @Json(name = "HtmlContent")
    public String htmlContent;

    @Json(name = "Input")
    public Input input;

    @Json(name = "InputValueField")
    public String inputValueField = "Unspecified";

    @Json(name = "InputValueLine")
    public int inputValueLine;

    @Json(name = "Lines")
    public List<Line> lines;

    @Json(name = "Message")
    public ListItemMessage listItemMessage;

    @Json(name = "OnClick")
    private String onClick = "Unspecified";
    // A uri without an explicit click action means "GoToUri"; "GoToUri" without a uri means nothing
    private String getOnClick() {
        if (uri == null && "GoToUri".equals(onClick)) {
            return "Unspecified";
        }
        else if (uri != null && "Unspecified".equals(onClick)) {
            return "GoToUri";
        }
        else {
            // Every other pairing passes through unchanged; for example "PostToUri" with a null
            // uri stays "PostToUri".
            return onClick;
        }
    }

    @Json(name = "Phone")
    public String phone;

    @Json(name = "ScreenTitle")
    public String screenTitle;

    @Json(name = "Style")
    public String style = "Normal";

    @Json(name = "Uri")
    public String uri;

    @Json(name = "UriContentTypes")
    public List<ContentType> uriContentTypes = new ArrayList<>();

    /**
     * Media type matched against uriContentTypes to select ContainsMediaType; it is transient, so
     * neither Java serialization nor Moshi carries it.
     */
    private transient String _communicationLh1AcceptHeaderScreen;

    private String getCommunicationLh1AcceptHeaderScreen() {
        return _communicationLh1AcceptHeaderScreen;
    }

    private boolean containsMediaTypeIgnoreCase(List<ContentType> contentTypes, String mediaType) {
        // Both the list and each entry's mediaType must be non-null; a null mediaType argument
        // matches nothing because equalsIgnoreCase returns false for null.
        for (ContentType contentType : contentTypes) {
            if (contentType.mediaType.equalsIgnoreCase(mediaType))
                return true;
        }
        return false;
    }

    private boolean _ShouldShowValidationErrorMessage = false;
    public boolean getShouldShowValidationErrorMessage() {
        return _ShouldShowValidationErrorMessage;
    }
    public void setShouldShowValidationErrorMessage(boolean value) {
        _ShouldShowValidationErrorMessage = value;
    }

    /**
     * "Unspecified" marks the cached result as stale, so the next getInputValidationResult
     * recomputes it.
     */
    private String inputValidationResult = "Unspecified";
    private String getInputValidationResult() {
        // Computes once and caches. A row without input passes as "Success"; otherwise input's own
        // result is kept until resetInputValidationResult or setServiceValidationResult replaces
        // it.
        if ("Unspecified".equals(inputValidationResult)) {
            inputValidationResult = "Success";
            if (this.input != null)
                inputValidationResult = this.input.getInputValidationResult();
        }
        return inputValidationResult;
    }
    private void setInputValidationResult(String value) {
        inputValidationResult = value;
    }

    /**
     * Clears the cache so the next read asks input again; this also discards a server result
     * stored by setServiceValidationResult.
     */
    void resetInputValidationResult() {
        setInputValidationResult("Unspecified");
    }

    /**
     * Maps a validation result string to its message. The getter creates an empty HashMap on first
     * use, so lookups never meet a null map, and a result with no entry yields a null message.
     */
    private Map<String, String> inputValidationResultToInputValidationErrorMessageFormatMap;
    void setInputValidationResultToInputValidationErrorMessageFormatMap(Map<String, String> map) {
        inputValidationResultToInputValidationErrorMessageFormatMap = map;
    }
    private Map<String, String> getInputValidationResultToInputValidationErrorMessageFormatMap() {
        if (inputValidationResultToInputValidationErrorMessageFormatMap == null) {
            inputValidationResultToInputValidationErrorMessageFormatMap = new HashMap<>();
        }
        return inputValidationResultToInputValidationErrorMessageFormatMap;
    }

    /**
     * Builds a client-side row for a local image: one Title line with the caption and image tag,
     * one content type with the given media type, the "ShowLocalImageFile" action and the file
     * slot. The row reports clickable. Its click type is ShowLocalImageFile unless an earlier
     * branch wins, such as a content name match on contentValue or the media type equalling the
     * accept-header type.
     */
    public static ListItem CreateLocalImageListItem(String listItemTitle, String contentType, FileSlotQueue.FileSlot fileSlot, String contentValue, String listItemImageTag) {
        final ContentType listItemContentType = new ContentType();
        listItemContentType.mediaType = contentType;
        final List<ContentType> listItemContentTypes = new ArrayList<>();
        listItemContentTypes.add(listItemContentType);
        final Line line = new Line();
        line.style = LineStyle.Title;
        line.name = listItemTitle;
        line.valueImageTag = listItemImageTag;
        final List<Line> lines = new ArrayList<>();
        lines.add(line);
        final ListItem customListItem = new ListItem();
        customListItem.content = contentValue;
        customListItem.uriContentTypes = listItemContentTypes;
        customListItem.lines = lines;
        customListItem.onClick = "ShowLocalImageFile";
        customListItem.setFileSlot(fileSlot);
        return customListItem;
    }


    private FileSlotQueue.FileSlot fileSlot;
    /**
     * The setter is private, so within this class only CreateLocalImageListItem assigns the slot.
     */
    private void setFileSlot(FileSlotQueue.FileSlot fileSlot) {
        this.fileSlot = fileSlot;
    }
    public FileSlotQueue.FileSlot getFileSlot() {
        return fileSlot;
    }

    public Map<String, String> serverValidationErrors = new HashMap<>();

    /**
     * Builds a title-only row. Its content matches no name tested here and lines is non-null, so
     * it builds as Lines; with onClick left "Unspecified" and no uri, it is not clickable.
     */
    public static ListItem createNoClaimsRequireReceiptsListItem(String listItemTitle) {
        return createListItem(listItemTitle, "NoClaimsRequiringReceipts");
    }

    private static ListItem createListItem(String listItemTitle, String listItemContent) {
        final Line titleLine = new Line();
        titleLine.style = LineStyle.Title;
        titleLine.name = listItemTitle;
        final List<Line> listItemLines = new ArrayList<>();
        listItemLines.add(titleLine);
        final ListItem listItem = new ListItem();
        listItem.content = listItemContent;
        listItem.lines = listItemLines;
        return listItem;
    }

    /**
     * A row is clickable when its resolved action is neither "Unspecified" nor "CustomText" and
     * its style is not "NextPage". Example: a uri with onClick unset resolves to "GoToUri", so the
     * row is clickable.
     */
    private boolean getIsOnClickSpecified() {
        return (!"Unspecified".equals(getOnClick()) && !"CustomText".equals(getOnClick()) && !"NextPage".equals(style));
    }

    private ListItemOnClickBehaviorType listItemOnClickBehaviorType;

    /**
     * An ordered chain where the first passing test wins, so moving a branch changes precedence.
     * Example: a row whose uri is neither mailto nor tel, with onClick unset and content
     * "UrlControl", reads as "GoToUri", fails the content and PostToUri tests and lands on
     * UrlControl. The same row with other content and no accept-header match falls to
     * DownloadFile.
     */
    private ListItemOnClickBehaviorType getListItemOnClickBehaviorType(String communicationLh1AcceptHeaderScreen) {
        if ("NextPage".equals(style)) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.NextPage;
        }
        else
        if (ServiceUris.isMailtoUri(getUri())) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.MailTo;
        }
        else
        if (ServiceUris.isTelUri(getUri())) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.Tel;
        }
        else
        if ("ChangePasscode".equals(content)) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.ChangePasscode;
        }
        else if ("InvestmentsFundDetailsFactSheet".equals(content) ||
                "InvestmentsFundDetailsProspectus".equals(content) ||
                "InvestmentsProgramModelFundDetailsFactSheet".equals(content) ||
                "InvestmentsProgramModelFundDetailsProspectus".equals(content)) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.ExternalLink;
        } else
        if ("PostToUri".equals(getOnClick())) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.PostToUri;
        }
        else
        if ("PostToUriWithConfirm".equals(getOnClick()) && listItemMessage != null) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.PostToUriWithConfirm;
        }
        else
        if ("UrlControl".equals(content)) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.UrlControl;
        }
        else
        if (containsMediaTypeIgnoreCase(uriContentTypes, communicationLh1AcceptHeaderScreen)) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.ContainsMediaType;
        }
        else
        if ("NewReceipt".equals(content) || "ClaimRequiringReceipt".equals(content)) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.NewReceipt;
        }
        else
        if ("ShowLocalImageFile".equals(getOnClick())) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.ShowLocalImageFile;
        }
        else
        if (getUri() != null) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.DownloadFile;
        }
        else
        if ("ShowMessage".equals(getOnClick()) && listItemMessage != null) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.ShowMessage;
        }
        else
        if ("GetInput".equals(getOnClick()) && "DatePicker".equals(input.style)) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.InputDatePicker;
        }
        else
        if ("GetInput".equals(getOnClick()) && "Chooser".equals(input.style)) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.InputChooser;
        }
        else
        if ("GetInput".equals(getOnClick()) && "LinkedResource".equals(input.style)) {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.AddLinkedResource;
        }
        else {
            listItemOnClickBehaviorType = ListItemOnClickBehaviorType.Unspecified;
        }
        return listItemOnClickBehaviorType;
    }

    public boolean getIsClickable() {
        return getIsOnClickSpecified();
    }

    /**
     * Set per item by the caller and transient, so a deserialized copy has it null. It must be set
     * before executeOnClickBehavior, which reads it without a null check.
     */
    private transient Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> _listItemOnClickBehaviorTypeToBehaviorMap;
    public void setListItemOnClickBehaviorTypeToBehaviorMap(Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemOnClickBehaviorTypeToBehaviorMap) {
        _listItemOnClickBehaviorTypeToBehaviorMap = listItemOnClickBehaviorTypeToBehaviorMap;
    }
    public Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> getListItemOnClickBehaviorTypeToBehaviorMap() {
        return _listItemOnClickBehaviorTypeToBehaviorMap;
    }

    private IListItemOnClickBehavior getListItemOnClickBehavior() {
        // Classifies afresh on every click, so changes to onClick, uri, content or input since the
        // last click take effect.
        final ListItemOnClickBehaviorType listItemOnClickBehaviorType = getListItemOnClickBehaviorType(getCommunicationLh1AcceptHeaderScreen());
        return getListItemOnClickBehaviorTypeToBehaviorMap().get(listItemOnClickBehaviorType);
    }

    public void executeOnClickBehavior() {
        final IListItemOnClickBehavior behavior = getListItemOnClickBehavior();
        // A type with no mapped behavior makes the click a no-op instead of failing.
        if (behavior != null)
            behavior.execute(this);
    }

    /**
     * Parses the raw uri string through ResourceHelper on every call; the click chain tests this
     * parsed value, not the field.
     */
    public Uri getUri() {
        return ResourceHelper.parseUri(uri);
    }
    private ListItemViewBuilderType listItemViewBuilderType;
    /**
     * Order sets precedence: input styles first, then content names, then actions, then lines.
     * Example: input style "TextField" with non-empty Actions gives TextFieldInput. A row with no
     * input, ordinary content, no actions and null lines gives HtmlContent when htmlContent is
     * set, and Unspecified otherwise.
     */
    public ListItemViewBuilderType getListItemViewBuilderType() {
        if (input != null && "TextField".equals(input.style)) {
            listItemViewBuilderType = ListItemViewBuilderType.TextFieldInput;
        }
        else
        if (input != null && "DatePicker".equals(input.style)) {
            listItemViewBuilderType = ListItemViewBuilderType.DatePickerInput;
        }
        else
        if (input != null && "Chooser".equals(input.style)) {
            listItemViewBuilderType = ListItemViewBuilderType.ChooserInput;
        }
        else
        if (input != null && "ClaimAmountByExpense".equals(input.style)) {
            listItemViewBuilderType = ListItemViewBuilderType.ClaimAmountByExpenseInput;
        }
        else
        if ("ClaimSubmittedMessage".equals(content)) {
            listItemViewBuilderType = ListItemViewBuilderType.Lines;
        }
        else
        if ("InvestmentsCustodianDisclaimerText".equals(content)) {
            listItemViewBuilderType = ListItemViewBuilderType.AttributedLine;
        }
        else
        if (Actions != null && Actions.size() > 0) {
            listItemViewBuilderType = ListItemViewBuilderType.Actions;
        }
        else
        if (lines == null) {
            if(htmlContent != null) {
                listItemViewBuilderType = ListItemViewBuilderType.HtmlContent;
            } else {
                listItemViewBuilderType = ListItemViewBuilderType.Unspecified;
            }
        }
        else
        {
            listItemViewBuilderType = ListItemViewBuilderType.Lines;
        }
        return listItemViewBuilderType;
    }

    private OnFocusChangeListenerType onFocusChangeListenerType;

    /**
     * Stays null until content is "ClaimOptionDescription"; once set, later calls never clear it.
     */
    private OnFocusChangeListenerType getOnFocusChangeListenerType() {
        if ("ClaimOptionDescription".equals(content)) {
            onFocusChangeListenerType = OnFocusChangeListenerType.ClaimOptionsDescriptionTextField;
        }

        return onFocusChangeListenerType;
    }

    private transient Map<OnFocusChangeListenerType, View.OnFocusChangeListener> _onFocusChangeListenerTypeToListenerMap;

    private Map<OnFocusChangeListenerType, View.OnFocusChangeListener> getOnFocusChangeListenerTypeToListenerMap() {
        return _onFocusChangeListenerTypeToListenerMap;
    }

    public void setOnFocusChangeListenerTypeToListenerMap(Map<OnFocusChangeListenerType, View.OnFocusChangeListener> onFocusChangeListenerTypeToListenerMap) {
        _onFocusChangeListenerTypeToListenerMap = onFocusChangeListenerTypeToListenerMap;
    }

    /**
     * The listener map must be set first; for any other content the lookup key is null.
     */
    public View.OnFocusChangeListener getOnFocusChangeListener() {
        final OnFocusChangeListenerType onFocusChangeListenerType = getOnFocusChangeListenerType();
        return getOnFocusChangeListenerTypeToListenerMap().get(onFocusChangeListenerType);
    }

    /**
     * Reads input without a null check, so call it only on rows that have input.
     */
    public IListItemInputDatePicker getListItemInputDatePicker() {
        return input.datePicker;
    }

    /**
     * Every result other than "Success", including "NotSpecified" and "ServiceValidationResult",
     * counts as an error.
     */
    public boolean getHasInputValidationError() {
        return !"Success".equals(getInputValidationResult());
    }

    public boolean getHasInputValidationErrorMessage() {
        // An error has a message only when one resolves: a "NotSpecified" result absent from the
        // message map reports an error but no message.
        boolean hasInputValidationErrorMessage = getHasInputValidationError();
        if (hasInputValidationErrorMessage && getInputValidationErrorMessage() == null) {
            hasInputValidationErrorMessage = false;
        }
        return hasInputValidationErrorMessage;
    }

    public String getInputValidationErrorMessage() {
        String inputValidationErrorMessage;
        // Server results use the stored server text; every other result is looked up in the
        // message map.
        if ("ServiceValidationResult".equals(getInputValidationResult())) {
            inputValidationErrorMessage = getServiceValidationResultMessage();
        } else {
            inputValidationErrorMessage = getInputValidationResultToInputValidationErrorMessageFormatMap().get(getInputValidationResult());
        }
        return inputValidationErrorMessage;
    }

    private String serviceValidationResultMessage = null;
    private String getServiceValidationResultMessage() {
        return serviceValidationResultMessage;
    }
    private void setServiceValidationResultMessage(String value) {
        serviceValidationResultMessage = value;
    }

    /**
     * Marks the result so validation reads skip input. A null value still counts as an error but
     * gives no message, and resetInputValidationResult discards the result.
     */
    public void setServiceValidationResult(String value) {
        setServiceValidationResultMessage(value);
        setInputValidationResult("ServiceValidationResult");
    }

    /**
     * Transient like the other maps, so it must be set, with a builder for every view type that
     * occurs, before buildView runs.
     */
    private transient Map<ListItemViewBuilderType, IListItemViewBuilder> _listItemViewBuilderTypeToViewBuilderMap;
    public void setListItemViewBuilderTypeToViewBuilderMap(Map<ListItemViewBuilderType, IListItemViewBuilder> listItemViewBuilderTypeToViewBuilderMap) {
        _listItemViewBuilderTypeToViewBuilderMap = listItemViewBuilderTypeToViewBuilderMap;
    }
    private Map<ListItemViewBuilderType, IListItemViewBuilder> getListItemViewBuilderTypeToViewBuilderMap() {
        return _listItemViewBuilderTypeToViewBuilderMap;
    }

    private IListItemViewBuilder getListItemViewBuilder() {
        final ListItemViewBuilderType listItemViewBuilderType = getListItemViewBuilderType();
        return getListItemViewBuilderTypeToViewBuilderMap().get(listItemViewBuilderType);
    }

    public FrameLayout buildView(int position, View convertView, ViewGroup parent) {
        // A missing map, or no builder for the chosen type, ends in a NullPointerException here.
        return getListItemViewBuilder().buildView(this, position, convertView, parent);
    }

    /**
     * Must be called before executeOnClickBehavior for ContainsMediaType to ever be chosen.
     */
    public void setCommunicationLh1AcceptHeaderScreen(String communicationLh1AcceptHeaderScreen) {
        _communicationLh1AcceptHeaderScreen = communicationLh1AcceptHeaderScreen;
    }
}
