/*
 * Holds one compile-time debug switch, fixed to false.
 */
package com.belsavik.mobilebenefits;

public final class BuildFlags {
    public final static Boolean debugMode = false;
}
