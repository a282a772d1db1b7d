package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * What a click on a list item does; chosen by the item's {@link ListItemOnClickBehaviorType}.
 */
public interface IListItemOnClickBehavior
{
    void execute(ListItem listItem);
}
