/*
 * Finds a file's MIME type by taking the extension from its file URI and looking it up in the
 * platform's extension table; the result is null if the extension is not in that table.
 */
package com.belsavik.mobilebenefits.helper;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileMimeType {
    public static String getMimeType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
