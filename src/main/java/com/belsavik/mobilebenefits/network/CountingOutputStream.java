/*
 * Wraps an output stream, passes every write through unchanged, and keeps a running byte total
 * that goes to an optional listener after each write; flush and close delegate directly. The
 * listener gets the cumulative count, so two 500-byte writes report 500, then 1000.
 */
package com.belsavik.mobilebenefits.network;

import java.io.IOException;
import java.io.OutputStream;

class CountingOutputStream extends OutputStream {
    private final OutputStream out;
    private volatile long bytesWritten = 0;
    private ByteCountListener listener = null;

    public CountingOutputStream(OutputStream out, ByteCountListener listener) {
        this.out = out;
        this.listener = listener;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        ++bytesWritten;
        if (listener != null) {
            listener.onBytesWritten(bytesWritten);
        }
    }

    @Override
    public void write(byte[] buf) throws IOException {
        out.write(buf);
        bytesWritten += buf.length;
        if (listener != null) {
            listener.onBytesWritten(bytesWritten);
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
        // Adds len rather than buf.length, because only the slice from off to off+len is written.
        bytesWritten += len;
        if (listener != null) {
            listener.onBytesWritten(bytesWritten);
        }
    }
}
