/*
 * Groups the string values a Line image tag may take as constants. The private constructor leaves
 * the shared INSTANCE field as the only instance. Line starts both of its image tags at Unknown,
 * and ListItem.CreateLocalImageListItem passes a caller-chosen tag into a Line's value image tag.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

public final class LineImageTag {
    private LineImageTag() {
    }

    public static final String Add = "Add";

    public static final String CheckCircle = "CheckCircle";

    public static final String CheckMark = "CheckMark";

    public static final String Chooser = "Chooser";

    public static final String Delete = "Delete";

    public static final String Edit = "Edit";

    public static final String Email = "Email";

    public static final String Help = "Help";

    public static final String Loading = "Loading";

    public static final String Pay = "Pay";

    public static final String PercentageChart = "PercentageChart";

    public static final String Phone = "Phone";

    public static final String PieChart = "PieChart";

    public static final String PreviewImage = "PreviewImage";

    public static final String Undo = "Undo";

    public static final String Unknown = "Unknown";

    public static final LineImageTag INSTANCE = new LineImageTag();
}
