/*
 * Offers static info, warn, error and debug overloads taking a tag with a message, a format with
 * arguments, or a throwable; every body is empty, so a call writes nothing anywhere.
 */
package com.belsavik.mobilebenefits;

public class Logger {
    public static void info(String tag, Object object, String text) {
    }

    public static void info(String tag, String format, Object... args) {}

    public static void info(String tag, String message) {
    }

    public static void info(String tag, String message, Throwable tr) {
    }

    public static void warn(String tag, String message) {
    }

    public static void warn(String tag, String message, Throwable tr) {
    }

    public static void warn(String tag, String format, Object... args) {}

    public static void error(String tag, String message) {
    }

    public static void error(String tag, String message, Throwable tr) {
    }

    public static void debug(String tag, String message) {
    }
}
