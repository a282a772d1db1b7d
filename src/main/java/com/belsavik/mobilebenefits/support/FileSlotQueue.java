/*
 * Hands out four file slots, each mapped to a fixed id string that FileCache uses as a file base
 * name. pending holds slots free to hand out and assigned holds slots in use; acquire moves the
 * first pending slot to assigned, and release moves a slot back to the end of pending.
 */
package com.belsavik.mobilebenefits.support;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSlotQueue implements Serializable {

    public enum FileSlot {
        FileSlot1,
        FileSlot2,
        FileSlot3,
        FileSlot4
    }

    private List<FileSlot> allSlots = new ArrayList<>(Arrays.asList(FileSlot.values()));
    private List<FileSlot> assigned;
    private List<FileSlot> pending;
    private Map<FileSlot, String> slotIds;

    /**
     * assigned is derived as allSlots minus pending, so at construction each slot sits in exactly
     * one of the two lists.
     */
    private FileSlotQueue(List<FileSlot> pending, Map<FileSlot, String> slotIds) {

        this.pending = pending;
        this.assigned = subtract(this.allSlots, pending);
        this.slotIds = slotIds;
    }

    private static List<FileSlot> subtract(List<FileSlot> a, List<FileSlot> b) {

        List<FileSlot> difference = new ArrayList<>();
        for (FileSlot element : a) {
            if (!b.contains(element)) {
                difference.add(element);
            }
        }
        return difference;
    }

    public static FileSlotQueue create() {

        List<FileSlot> pending = new ArrayList<>(Arrays.asList(FileSlot.values()));
        HashMap<FileSlot, String> slotIds = defaultSlotIds();
        return new FileSlotQueue(pending, slotIds);
    }

    private void reserve(FileSlot fileSlot) {

        pending.remove(fileSlot);
        assigned.add(fileSlot);
    }

    /**
     * Built from the defaults, not from any instance, and HashMap.values() gives no defined order.
     */
    public static List<String> getSlotIds() {

        return new ArrayList<>(defaultSlotIds().values());
    }

    private static HashMap<FileSlot, String> defaultSlotIds() {

        HashMap<FileSlot, String> slotIds = new HashMap<>();
        slotIds.put(FileSlot.FileSlot1, "05e3f287-4cb8-4706-b157-ffc01942fed0");
        slotIds.put(FileSlot.FileSlot2, "94da5232-8d8e-46e1-b851-9cb80141c59d");
        slotIds.put(FileSlot.FileSlot3, "9c6b87fd-4bfa-4e46-a244-ef1e213bc64a");
        slotIds.put(FileSlot.FileSlot4, "473222bd-48e8-4900-8997-7882b1b5071c");
        return slotIds;
    }

    /**
     * Throws IndexOutOfBoundsException when pending is empty, so hasPending needs to be true
     * before acquire is called.
     */
    private FileSlot peekPending() {

        return pending.get(0);
    }

    public String getSlotId(FileSlot fileSlot) {

        return this.slotIds.get(fileSlot);
    }

    public void releaseAll(List<FileSlot> fileSlots) {

        if (fileSlots != null) {
            for (FileSlot fileSlot : fileSlots) {
                release(fileSlot);
            }
        }
    }

    public boolean hasPending() {

        return pending.size() > 0;
    }

    /**
     * On a new queue the first call gives FileSlot1 and the next FileSlot2; after
     * release(FileSlot1) it is handed out again only after FileSlot3 and FileSlot4.
     */
    public FileSlot acquire() {

        FileSlot result = peekPending();
        reserve(result);
        return result;
    }

    public void release(FileSlot fileSlot) {

        this.assigned.remove(fileSlot);
        this.pending.add(fileSlot);
    }
}
