/*
 * Describes one external link with a label, URL and numeric icon id, built from JSON or from a
 * ListItem, and maps the icon id to a drawable through BottomNavigationIconHelper.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.Json;

import com.belsavik.mobilebenefits.helper.BottomNavigationIconHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

import java.io.Serializable;

public class ExternalLinkBundle implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Json(name = "IconId")
    private int iconId;

    @Json(name = "Label")
    public String label;

    @Json(name = "Url")
    public String url;

    /**
     * Accepts null; valid only when both url and label are non-null and non-empty.
     */
    public static boolean IsExternalLinkBundleValid(ExternalLinkBundle externalLinkBundle)
    {
        if (externalLinkBundle == null || externalLinkBundle.url == null || externalLinkBundle.url.isEmpty() || externalLinkBundle.label == null || externalLinkBundle.label.isEmpty())
        {
            return false;
        }

        return true;
    }

    public static ExternalLinkBundle createFromListItem(ListItem listItem)
    {
        if (listItem == null)
        {
            return null;
        }

        final ExternalLinkBundle externalLinkBundle = new ExternalLinkBundle();
        externalLinkBundle.url = listItem.uri;
        externalLinkBundle.label = listItem.screenTitle;
        // The icon id comes from the name of the first line, e.g. "3" gives 3; an empty lines list
        // or a non-numeric name makes this throw.
        externalLinkBundle.iconId = Integer.valueOf(listItem.lines.get(0).name);

        return externalLinkBundle;
    }

    public int getDrawableId()
    {
        return BottomNavigationIconHelper.getDrawableId(iconId);
    }
}
