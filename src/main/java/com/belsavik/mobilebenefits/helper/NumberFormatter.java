/*
 * Parses and formats whole numbers and percentages with the default locale's NumberFormat.
 */
package com.belsavik.mobilebenefits.helper;

import java.text.NumberFormat;
import java.text.ParseException;

public class NumberFormatter {
    public static int parseInteger(String numberString) throws ParseException {
        // The integer format parses only the integer part and stops at the first character it
        // cannot use, so in an English locale "1,234.9" gives 1234.
        return NumberFormat.getIntegerInstance().parse(numberString).intValue();
    }

    public static String formatPercent(int number) {
        // The input is in whole percent: 25 becomes 0.25, which the percent format shows as 25%.
        return NumberFormat.getPercentInstance().format(number / 100.0);
    }

    public static String formatInteger(int number) {
        return NumberFormat.getIntegerInstance().format(number);
    }
}
