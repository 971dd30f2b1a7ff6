/*
 * Time unit conversions. The long conversions keep C.TIME_UNSET and C.TIME_END_OF_SOURCE as they
 * are, so an unknown time stays unknown in any unit.
 */
package com.branovex.utils;

import androidx.annotation.NonNull;

import com.branovex.media3.common.C;

import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * True for the two sentinel values. Every long conversion below checks it first and passes a
     * sentinel through unscaled, so scaling never turns a sentinel into an ordinary time.
     */
    private static boolean isSpecial(long time) {
        return time == C.TIME_UNSET || time == C.TIME_END_OF_SOURCE;
    }

    public static long us2ms(long timeUs) {
        // Integer division truncates toward zero, e.g. 1999 us gives 1 ms and -1999 us gives -1
        // ms.
        return isSpecial(timeUs) ? timeUs : timeUs / 1000;
    }

    public static long ms2us(long timeMs) {
        return isSpecial(timeMs) ? timeMs : timeMs * 1000;
    }

    public static long us2s(long timeUs) {
        return isSpecial(timeUs) ? timeUs : timeUs / 1_000_000;
    }

    public static long s2us(long timeS) {
        return isSpecial(timeS) ? timeS : timeS * 1_000_000;
    }

    /**
     * Rounds to the nearest microsecond with no sentinel check, e.g. 0.0000015 s gives 1.5 us,
     * which rounds to 2.
     */
    public static long s2us(double timeS) {
        return Math.round(timeS * 1_000_000);
    }

    public static long s2ms(long timeS) {
        return isSpecial(timeS) ? timeS : timeS * 1000;
    }

    public static long s2ms(double timeS) {
        return Math.round(timeS * 1000);
    }

    public static long ms2s(long timeMs) {
        return isSpecial(timeMs) ? timeMs : timeMs / 1000;
    }

    /**
     * Truncates toward zero like the other divisions, but has no sentinel check.
     */
    public static long ns2ms(long timeNs) {
        return timeNs / 1_000_000;
    }

    /**
     * A time in microseconds as "HH:MM:SS.mmm", e.g. "00:01:05.250"; "unset" for C.TIME_UNSET.
     */
    @NonNull
    public static String timeToString(long timeUs) {
        if (timeUs == C.TIME_UNSET) {
            return "unset";
        }
        if (timeUs == C.TIME_END_OF_SOURCE) {
            return "end";
        }
        String sign = timeUs < 0 ? "-" : "";
        // Works on the absolute value and truncates to whole milliseconds, so -1999 us prints as
        // "-00:00:00.001".
        long ms = Math.abs(timeUs) / 1000;
        // Hours are not wrapped at 24, so 100 hours prints as "100:00:00.000". Example: 65,250,000
        // us is 65250 ms, which gives 0 h, 1 min, 5 s and 250 ms, i.e. "00:01:05.250".
        return String.format(Locale.US, "%s%02d:%02d:%02d.%03d", sign,
                ms / 3_600_000, (ms / 60_000) % 60, (ms / 1000) % 60, ms % 1000);
    }
}
