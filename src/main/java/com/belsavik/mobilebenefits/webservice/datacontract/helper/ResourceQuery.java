/*
 * Static lookups over a screen model in which a Screen holds ScreenLists, a ScreenList holds
 * ListItems and a ListItem holds Lines, matched by content, style or name strings. Single-string
 * overloads wrap the string in a one-element list and delegate, so all content matching goes
 * through List.contains, which compares with equals. The getFirst methods return the first match
 * in iteration order or null. The getListItems and getLists methods collect every match into a new
 * list, and the remove methods change the caller's list in place. The fixed content sets are
 * rebuilt as fresh lists on each call.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.MenuItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.ArrayList;
import java.util.List;

public class ResourceQuery {
	/**
	 * Walks the lines in order and returns the first whose name equals the given name. A null
	 * item, null or empty lines, or no match all give null.
	 */
	public static Line getFirstLineByName(ListItem listItem, String name) {
		if (listItem != null)
			if (listItem.lines != null)
				if (listItem.lines.size() > 0)
					for (Line line : listItem.lines)
						if (line.name.equals(name))
							return line;

		return null;
	}

	/**
	 * Reads only the line at index 0, whatever its name, and gives null when the item or its lines
	 * are null or empty.
	 */
	public static String getFirstLineName(ListItem listItem) {
		if (listItem == null)
			return null;

		if (listItem.lines == null)
			return null;

		if (listItem.lines.isEmpty())
			return null;

		return listItem.lines.get(0).name;
	}

	public static String getFirstLineValue(ListItem listItem) {
		if (listItem == null)
			return null;

		if (listItem.lines == null)
			return null;

		if (listItem.lines.isEmpty())
			return null;

		return listItem.lines.get(0).value;
	}

	/**
	 * A null screen gives null without searching.
	 */
	public static ScreenList getFirstList(String content, Screen screen) {
		if (screen != null)
			return getFirstList(content, screen.lists);

		return null;
	}

	public static ScreenList getFirstList(String content,
			List<ScreenList> lists) {
		// Content "X" becomes ["X"], so single and multi-content searches share one matching path.
		List<String> contents = new ArrayList<String>();
		contents.add(content);
		return getFirstList(contents, lists);
	}

	public static ScreenList getFirstList(List<String> contents,
			List<ScreenList> lists) {
		if (lists != null)
			for (ScreenList screenList : lists)
				if (contents.contains(screenList.content))
					return screenList;

		return null;
	}

	/**
	 * Matches on item style but returns the enclosing list, not the item. Calling equals on the
	 * given style lets a null item style fail quietly. The lists, and each list's listItems, are
	 * iterated without null checks.
	 */
	public static ScreenList getFirstListContainingListItem(
			String listItemStyle, List<ScreenList> lists) {
		for (ScreenList listToLookInside : lists)
			for (ListItem listItem : listToLookInside.listItems)
				if (listItemStyle.equals(listItem.style))
					return listToLookInside;

		return null;
	}

	public static ListItem getFirstListItem(String content, Screen screen) {
		if (screen == null)
			return null;

		return getFirstListItem(content, screen.lists);
	}

	public static ListItem getFirstListItem(String content, ScreenList list) {
		if (list == null)
			return null;

		return getFirstListItemByContent(content, list.listItems);
	}

	/**
	 * Searches the lists in order, so if lists A and B both hold a match, A's item wins.
	 */
	private static ListItem getFirstListItem(String content,
			List<ScreenList> lists) {
		if (lists == null)
			return null;

		for (ScreenList screenList : lists) {
			ListItem listItem = getFirstListItem(content, screenList);
			if (listItem != null)
				return listItem;
		}
		return null;
	}

	/**
	 * Shared first-match helper for the content lookups, the upload-receipt lookup and
	 * removeFirstListItem.
	 */
	private static ListItem getFirstListItem(List<String> contents,
			List<ListItem> listItems) {
		if (listItems != null)
			for (ListItem listItem : listItems)
				if (contents.contains(listItem.content))
					return listItem;

		return null;
	}

	public static ListItem getFirstListItemByContent(String content,
			List<ListItem> listItems) {
		List<String> contents = new ArrayList<String>();
		contents.add(content);
		return getFirstListItem(contents, listItems);
	}

	/**
	 * Unlike getFirstListItem(String, Screen), this dereferences the screen and its lists without
	 * null checks.
	 */
	public static ListItem getFirstListItemByContent(List<String> contents,
			Screen screen) {
		for (ScreenList list : screen.lists)
			for (ListItem listItem : list.listItems)
				if (contents.contains(listItem.content))
					return listItem;

		return null;
	}

	/**
	 * The style is dereferenced for each item, and an item with a null style does not match.
	 */
	private static ListItem getFirstListItemByStyle(String style,
			List<ListItem> listItems) {
		if (listItems != null)
			for (ListItem listItem : listItems)
				if (style.equals(listItem.style))
					return listItem;

		return null;
	}

	/**
	 * Gives the first item whose content is any of the four upload-receipt item contents.
	 */
	public static ListItem getFirstUploadReceiptListItem(
			List<ListItem> listItems) {
		return getFirstListItem(getUploadReceiptsListItemContents(), listItems);
	}

	public static ScreenList getFirstUploadReceiptsList(List<ScreenList> lists) {
		return getFirstList(getUploadReceiptsListContents(), lists);
	}

	public static List<ListItem> getListItems(String content, Screen screen) {
		List<String> contents = new ArrayList<String>();
		contents.add(content);
		return getListItems(contents, screen);
	}

	/**
	 * A null screen gives an empty list, not the null that getLists returns. The screen's lists
	 * are iterated unchecked.
	 */
	private static List<ListItem> getListItems(List<String> contents,
			Screen screen) {
		List<ListItem> listItems = new ArrayList<ListItem>();
		if (screen == null)
			return listItems;

		for (ScreenList screenList : screen.lists)
			listItems.addAll(getListItems(contents, screenList));

		return listItems;
	}

	private static List<ListItem> getListItems(List<String> contents,
			ScreenList screenList) {
		List<ListItem> listItems = new ArrayList<ListItem>();
		if (screenList == null)
			return listItems;

		listItems.addAll(getListItems(contents, screenList.listItems));

		return listItems;
	}

	/**
	 * Keeps source order and leaves the source list untouched. Null listItems gives an empty
	 * result.
	 */
	public static List<ListItem> getListItems(List<String> contents,
			List<ListItem> listItems) {
		List<ListItem> newListItems = new ArrayList<ListItem>();
		if (listItems != null)
			for (ListItem listItem : listItems)
				if (contents.contains(listItem.content))
					newListItems.add(listItem);

		return newListItems;
	}

	/**
	 * A null screen gives null, unlike getListItems, which gives an empty list for a null screen.
	 */
	public static List<ScreenList> getLists(String content, Screen screen) {
		if (screen == null)
			return null;

		return getLists(content, screen.lists);
	}

	public static List<ScreenList> getLists(String content,
			List<ScreenList> lists) {
		List<String> contents = new ArrayList<String>();
		contents.add(content);
		return getLists(contents, lists);
	}

	/**
	 * Collects every list whose content is in contents, in order, into a new list.
	 */
	public static List<ScreenList> getLists(List<String> contents,
			List<ScreenList> lists) {
		List<ScreenList> newLists = new ArrayList<ScreenList>();
		if (lists != null)
			for (ScreenList list : lists)
				if (contents.contains(list.content))
					newLists.add(list);

		return newLists;
	}

	private static List<String> getLocalReceiptsListItemContents() {
		List<String> contents = new ArrayList<String>();
		contents.add("ClaimOptionLocalReceipt");
		contents.add("DashboardExpenseFormLocalReceipt");
		contents.add("ExpenseOptionLocalReceipt");
		contents.add("LocalIdvDocument");
		return contents;
	}

	public static List<ListItem> getLocalReceiptsListItems(
			List<ListItem> listItems) {
		return getListItems(getLocalReceiptsListItemContents(), listItems);
	}

	private static List<String> getLogoutOnBackPressedScreenContents() {
		List<String> contents = new ArrayList<String>();

		contents.add("Agreements");
		return contents;
	}

	/**
	 * Returns the uri of the first menu item whose behavior equals the given one. Each visited
	 * item's behavior is dereferenced, so a null behavior on the item fails.
	 */
	public static String getMenuItemUri(Screen screen, String behavior) {
		if (screen == null)
			return null;

		if (screen.menuItems == null)
			return null;

		for (MenuItem menuItem : screen.menuItems)
			if (menuItem.behavior.equals(behavior))
				return menuItem.uri;

		return null;
	}

	private static List<String> getReceiptsListItemContents() {
		List<String> contents = new ArrayList<String>();
		contents.add("DashboardExpenseReceipt");
		return contents;
	}

	public static List<ListItem> getReceiptsListItems(List<ListItem> listItems) {
		return getListItems(getReceiptsListItemContents(), listItems);
	}

	/**
	 * True only when the screen's content is in the logout set, which holds just "Agreements".
	 */
	public static boolean getShouldScreenLogoutOnBackPressed(Screen screen) {
		if (screen == null)
			return false;

		return getLogoutOnBackPressedScreenContents().contains(screen.content);
	}

	public static boolean getShouldScreenNavigateToHome(Screen screen) {
		if (screen == null)
			return false;

		// The literal comes first, so a null content yields false instead of throwing.
		return "DashboardExpensePayEobSummary".equals(screen.content);
	}

	private static List<String> getUploadReceiptsListContents() {
		List<String> contents = new ArrayList<String>();

		contents.add("ClaimOptionsReceipts");
		contents.add("DashboardExpenseFormReceipts");
		contents.add("ExpenseOptionsReceipts");
		contents.add("IdentityDocuments");
		return contents;
	}

	private static List<String> getUploadReceiptsListItemContents() {
		List<String> contents = new ArrayList<String>();

		contents.add("ClaimOptionHasAttachedReceipt");
		contents.add("DashboardExpenseFormHasAttachedReceipt");
		contents.add("ExpenseOptionHasAttachedReceipt");
		contents.add("UploadIdvDocument");

		return contents;
	}

	/**
	 * A null or non-matching list is left alone, since no match means no remove call. A match is
	 * removed through List.remove(Object), so the list must allow removal.
	 */
	private static void removeFirstListItem(List<String> contents,
			List<ListItem> listItems) {
		ListItem listItem = getFirstListItem(contents, listItems);
		if (listItem != null)
			listItems.remove(listItem);
	}

	public static void removeFirstUploadReceiptListItem(
			List<ListItem> listItems) {
		removeFirstListItem(getUploadReceiptsListItemContents(), listItems);
	}

	/**
	 * Removes the first item with this style. A null list is a no-op, but the style must be
	 * non-null whenever items are checked.
	 */
	public static void removeListItem(String style, List<ListItem> listItems) {
		ListItem listItem = getFirstListItemByStyle(style, listItems);
		if (listItem != null)
			listItems.remove(listItem);
	}
}
