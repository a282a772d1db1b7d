/*
 * Small InputStream utilities: a close that swallows IOException, a buffered copy, and
 * whole-stream reads into bytes or a string, both built on that copy.
 */
package com.belsavik.mobilebenefits.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {
    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException e) {
                // Ignore
            }
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        // Copies in chunks of up to 4096 bytes until read returns -1 at end of stream. Neither
        // stream is closed here; the caller still owns both.
        for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
            out.write(buffer, 0, len);
        }
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        // Decodes the bytes with the platform default charset.
        return new String(readBytes(in));
    }
}
