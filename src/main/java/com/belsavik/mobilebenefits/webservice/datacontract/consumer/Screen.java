package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import com.squareup.moshi.Json;

import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A server screen: lists of items, screen actions and menu items. Its input items are what a
 * submit sends, as a {@link Form}.
 */
public class Screen implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "Title")
    public String title;

    @Json(name = "Heading")
    public String heading;

    @Json(name = "Subheading")
    public String subheading;

    /**
     * Screen key that drives routing, loading messages and form submission.
     */
    @Json(name = "Content")
    public String content = "Unspecified";

    @Json(name = "AnalyticsScreenName")
    public String analyticsScreenName;

    @Json(name = "Uri")
    public String uri;

    @Json(name = "Lists")
    public List<ScreenList> lists;

    @Json(name = "Actions")
    public List<Action> actions;

    @Json(name = "MenuItems")
    public List<MenuItem> menuItems;

    @Json(name = "DisplayBanner")
    private boolean displayBanner;

    public boolean getDisplayBanner()
    {
        return displayBanner;
    }

    /**
     * New lists holding the same ListItem objects, so input entered through the clone lands in
     * this screen, while adding or removing items in the clone leaves this screen's lists alone.
     */
    public List<ScreenList> getClonedLists()
    {
        if (lists == null)
            return null;

        List<ScreenList> clonedLists = new ArrayList<>();
        for (ScreenList list : lists)
        {
            ScreenList clonedList = new ScreenList();
            clonedList.title = list.title;
            clonedList.content = list.content;
            clonedList.listItems = list.listItems != null ? new ArrayList<>(list.listItems) : null;
            clonedLists.add(clonedList);
        }
        return clonedLists;
    }

    private List<ListItem> getAllListItems()
    {
        List<ListItem> listItems = new ArrayList<>();
        if (lists != null)
            for (ScreenList list : lists)
                if (list.listItems != null)
                    listItems.addAll(list.listItems);
        return listItems;
    }

    /**
     * One key/value pair per item with an input, in list order: the item's content and the input's
     * serialized value (null when nothing is entered).
     */
    public Form getScreenAsForm()
    {
        Form form = new Form();
        for (ListItem listItem : getAllListItems())
            if (listItem.input != null)
                form.addKeyValuePair(listItem.content, listItem.input.getSerializedValue());
        return form;
    }

    public byte[] getScreenAsFormByteArray()
    {
        return getScreenAsForm().toByteArray();
    }

    public boolean getHasInputValidationError()
    {
        for (ListItem listItem : getAllListItems())
            if (listItem.getHasInputValidationError())
                return true;
        return false;
    }

    /**
     * Message of the first item that has an error and a message for it, or null.
     */
    public String getInputValidationErrorMessage()
    {
        for (ListItem listItem : getAllListItems())
            if (listItem.getHasInputValidationErrorMessage())
                return listItem.getInputValidationErrorMessage();
        return null;
    }

    /**
     * Makes every item show (or hide) its error, gives it the result-to-message map and drops its
     * cached result, including one set from the server's reasons, so the next read validates the
     * input again.
     */
    public void setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(boolean shouldShowValidationErrorMessage,
            Map<String, String> inputValidationResultToInputValidationErrorMessageFormatMap)
    {
        for (ListItem listItem : getAllListItems())
        {
            listItem.setShouldShowValidationErrorMessage(shouldShowValidationErrorMessage);
            listItem.setInputValidationResultToInputValidationErrorMessageFormatMap(inputValidationResultToInputValidationErrorMessageFormatMap);
            listItem.resetInputValidationResult();
        }
    }

    /**
     * The failure message of the first Submit action, or null.
     */
    public String getSubmitFailureMessage()
    {
        Action submitAction = ResourceHelper.getFirstSubmitAction(this);
        return submitAction != null ? submitAction.submitFailureMessage : null;
    }
}
