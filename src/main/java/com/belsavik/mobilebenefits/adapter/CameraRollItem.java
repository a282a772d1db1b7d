package com.belsavik.mobilebenefits.adapter;

/**
 * One image of the device's media store, as listed by CameraRollFragment: its file path and MIME
 * type.
 */
public class CameraRollItem {
    private final String path;
    private final String mimeType;

    public CameraRollItem(String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }
}
