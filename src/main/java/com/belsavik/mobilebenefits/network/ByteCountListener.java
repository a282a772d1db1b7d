/*
 * Receives the running total of bytes written so far, not each write's size.
 */
package com.belsavik.mobilebenefits.network;

interface ByteCountListener {
    void onBytesWritten(long bytes);
}
