/*
 * Names files by MIME type: one helper appends the platform's extension for a type, and another
 * finds the path whose name without its extension matches a base path.
 */
package com.belsavik.mobilebenefits.helper;

import android.webkit.MimeTypeMap;

public class MimeFiles {

    private static String stripExtension(String path) {
        int pos = path.lastIndexOf('.');
        // Cuts at the last dot anywhere in the string, so "a/b.c.jpg" gives "a/b.c".
        return pos != -1 ? path.substring(0, pos) : path;
    }

    public static String addMimeExtension(String basePath, String mimeType) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // If the platform knows no extension for the type, the lookup gives null and the result
        // ends in ".null".
        return basePath + '.' + ext;
    }

    public static String findByBaseName(String[] paths, String basePath) {
        for (String p : paths) {
            String base = stripExtension(p);
            // Case is ignored and the first match wins; the method returns null when no path
            // matches.
            if (base.equalsIgnoreCase(basePath))
                return p;
        }
        return null;
    }
}
