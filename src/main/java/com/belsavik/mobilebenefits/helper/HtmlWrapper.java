/*
 * Wraps an HTML fragment in a div with fixed padding, centered text, a 14px system font stack and
 * tight line height.
 */
package com.belsavik.mobilebenefits.helper;

public class HtmlWrapper {
    public static String wrapInStyledDiv(String html) {
        // The fragment is passed as the %s argument, so a percent sign inside it is copied as it
        // is and not read as a format code.
        return String.format("<div style=\"padding-top: 20px; " +
                "padding-left: 20px; " +
                "text-align: center; " +
                "padding-right: 20px; " +
                "font-size: 14px; " +
                "font-family: -apple-system, BlinkMacSystemFont, 'Roboto', Arial, Verdana, Sans-Serif; " +
                "line-height: 1em;\">" +
                "%s</div>", html);
    }
}
