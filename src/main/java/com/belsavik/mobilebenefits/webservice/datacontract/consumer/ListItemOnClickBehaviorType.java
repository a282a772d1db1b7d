package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * Kinds of click behavior, worked out on the device by ListItem from its fields (not sent by the
 * server).
 */
public enum ListItemOnClickBehaviorType
{
    Unspecified,
    AddLinkedResource,
    ChangePasscode,
    ContainsMediaType,
    DownloadFile,
    ExternalLink,
    InputChooser,
    InputDatePicker,
    MailTo,
    NewReceipt,
    NextPage,
    PostToUri,
    PostToUriWithConfirm,
    ShowLocalImageFile,
    ShowMessage,
    Tel,
    UrlControl
}
