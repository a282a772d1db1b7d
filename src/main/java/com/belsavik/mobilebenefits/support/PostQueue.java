/*
 * Steps through a list of file slots posted one at a time and records how each went. create builds
 * one WaitingToPost item per slot with the index at -1; nextSlot advances and returns the slot now
 * current, setResult marks that item passed or failed, and hasFailed reports whether any item
 * failed. Error messages and linked resource ids collect alongside in separate lists.
 */
package com.belsavik.mobilebenefits.support;

import com.belsavik.mobilebenefits.support.FileSlotQueue.FileSlot;

import java.util.ArrayList;
import java.util.List;

public class PostQueue {

    private static class PostItem {
        private FileSlot slot;
        private PostState state;
    }

    private enum PostState {
        Unknown,
        WaitingToPost,
        PostSuccessful,
        PostFailed
    }

    private List<String> errors;
    private List<String> linkedResourceIds = new ArrayList<>();
    private List<PostItem> items;
    private int index;

    private static int increment(int value) {
        return value + 1;
    }

    private static PostItem createItem(FileSlot fileSlot) {
        PostItem result = new PostItem();
        result.slot = fileSlot;
        result.state = PostState.WaitingToPost;
        return result;
    }

    /**
     * Starting at -1 makes the first nextSlot return item 0; a null list gives an empty queue, and
     * errors is only created here.
     */
    public static PostQueue create(List<FileSlot> fileSlots) {
        PostQueue result = new PostQueue();
        result.setItems(createItems(fileSlots));
        result.setIndex(-1);
        result.errors = new ArrayList<>();
        return result;
    }

    private static List<PostItem> createItems(List<FileSlot> fileSlots) {
        List<PostItem> result = new ArrayList<>();
        if (fileSlots != null) {
            for (FileSlot fileSlot : fileSlots) {
                PostItem item = createItem(fileSlot);
                result.add(item);
            }
        }
        return result;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    private void setItems(List<PostItem> items) {
        if (items != null) { // do not allow to set to null
            this.items = items;
        }
    }

    private FileSlot currentSlot() {
        PostItem current = currentItem();
        return current != null ? current.slot : null;
    }

    private PostItem currentItem() {
        List<PostItem> items = getItems();
        int index = getIndex();
        // Null before the first advance and once the index passes the end.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    private int getIndex() {
        return this.index;
    }

    private List<PostItem> getItems() {
        if (items == null) { // created on first use
            items = new ArrayList<>();
        }
        return items;
    }

    private void advance() {
        setIndex(getIndex() + 1);
    }

    public void addError(String msg) {
        errors.add(msg);
    }

    /**
     * Does nothing when there is no current item, i.e. before the first nextSlot or after the
     * last.
     */
    public void setResult(boolean pass) {

        PostItem current = currentItem();
        if (current != null) {
            current.state = pass ? PostQueue.PostState.PostSuccessful : PostState.PostFailed;
        }
    }

    public boolean hasFailed() {
        for (PostItem item : getItems()) {
            if (PostState.PostFailed == item.state)
                return true;
        }
        return false;
    }

    /**
     * Reports index + 1 without moving, e.g. 0 on a fresh queue.
     */
    public int getNextIndex() {
        return increment(getIndex());
    }

    public int getCount() {
        return getItems().size();
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Ids of the resources posted so far, in posting order; reset keeps them.
     */
    public void addLinkedResourceId(String linkedResourceId) {
        linkedResourceIds.add(linkedResourceId);
    }

    public List<String> getLinkedResourceIds() {
        return linkedResourceIds;
    }

    /**
     * With two slots, calls return the first slot, the second, then null with index 2; each
     * further call keeps incrementing and still returns null.
     */
    public FileSlot nextSlot() {
        advance();
        return currentSlot();
    }

    /**
     * Only the index is rewound; item states and errors stay, so hasFailed still reflects earlier
     * results.
     */
    public void reset() {
        index = -1;
    }
}
