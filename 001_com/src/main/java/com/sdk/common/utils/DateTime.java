/*
 * Formats epoch milliseconds as date or time strings in the device's default time zone, creating a
 * new SimpleDateFormat on each call.
 */
package com.sdk.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime {
    /*
    YYMMDD
     */
    public static String getDate(long timeStamp) {
        Date date = new Date(timeStamp);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        return dateFormat.format(date);

    }
    /*
    HHMMSS
     */
    public static String getTime(long timeStamp) {
        Date date = new Date(timeStamp);
        // HH is the 24-hour clock, so a time of 9:05:07 in the evening gives "210507".
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());
        return timeFormat.format(date);
    }
}
