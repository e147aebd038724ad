/*
 * Returns wall-clock epoch milliseconds. DailyBean derives today and tomorrow from this value.
 */
package com.elmemex.base.util;

public class DateUtils {

    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }
}
