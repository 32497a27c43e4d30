/*
 * Formats epoch milliseconds as a short date, a short time or both in the default locale, each
 * followed by a space; with neither flag the result is an empty string.
 */
package com.pelrira.loyalty.miscellaneous;

import java.util.Date;

public class DateUtils {

    public static String convertEpochToString(long epochDate, boolean formatDate, boolean formatTime)
    {
        String out = "";

        if (formatDate)
            out = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new Date(epochDate)) + " ";

        if (formatTime)
            out+= java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new Date(epochDate)) + " ";

        return out;
    }
}
