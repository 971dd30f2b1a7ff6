/*
 * Parses server date header strings into epoch milliseconds, logging and returning -1 whenever
 * parsing fails.
 */
package com.branovex.android.utils;

import com.branovex.media3.common.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {
    private static final String TAG = "DateUtils";
    // Date format for "Date" header of response
    private static final SimpleDateFormat DATE_FORMAT_SERVER_DATE = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
            Locale.US);

    private DateUtils() {}

    /**
     * Format is expected to be "EEE, dd MMM yyyy HH:mm:ss z".
     *
     * @param serverDate the date
     * @return the UTC date in milliseconds, or -1 if the date could not be parsed
     */
    public static long parseServerDate(String serverDate) {
        try {
            // The US locale lets English day and month names parse on any device. A null or
            // malformed string throws into the catch below, while text after a valid date is
            // ignored.
            Date date;
            synchronized (DATE_FORMAT_SERVER_DATE) {
                date = DATE_FORMAT_SERVER_DATE.parse(serverDate);
            }
            return date.getTime();
        } catch (Exception e) {
            Log.w(TAG, "Could not parse origin Date: " + e);
            return -1;
        }
    }
}
