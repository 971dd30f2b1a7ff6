/*
 * Text formatting for logs, debug views and the player UI.
 */
package com.branovex.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class StringUtils {

    private StringUtils() {
    }

    @NonNull
    public static String format(@NonNull Locale locale, @NonNull String format, Object... args) {
        return String.format(locale, format, args);
    }

    /**
     * @return value, or defaultValue when value is null
     */
    @NonNull
    public static String valueOrDefault(@Nullable String value, @NonNull String defaultValue) {
        return value != null ? value : defaultValue;
    }

    @NonNull
    public static String join(@NonNull Collection<String> values, @NonNull String separator) {
        return String.join(separator, values);
    }

    /**
     * A bitrate in bits per second, e.g. "2.50 Mbps", "800 kbps", "90 bps".
     */
    @NonNull
    public static String stringForBitrate(long bitsPerSecond) {
        if (bitsPerSecond >= 1_000_000) {
            return String.format(Locale.US, "%.2f Mbps", bitsPerSecond / 1_000_000d);
        } else if (bitsPerSecond >= 1_000) {
            return String.format(Locale.US, "%d kbps", bitsPerSecond / 1_000);
        }
        return bitsPerSecond + " bps";
    }

    /**
     * A size in bytes, e.g. "1.50 MB", "12.00 KB", "100 B" (1 KB = 1024 B).
     */
    @NonNull
    public static String stringForComputerSize(long bytes) {
        if (bytes < 0) {
            return "-" + stringForComputerSize(-bytes);
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024d;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /**
     * A duration in seconds as "H:MM:SS", or "M:SS" when it is below one hour.
     */
    @NonNull
    public static String stringForTime(long seconds) {
        return stringForTime(seconds, true);
    }

    /**
     * A duration in seconds as "H:MM:SS"; with omitZeroHours, "M:SS" when it is below one hour.
     */
    @NonNull
    public static String stringForTime(long seconds, boolean omitZeroHours) {
        return stringForTimeMs(seconds * 1000, omitZeroHours, false);
    }

    /**
     * A duration in the given unit, with milliseconds for units finer than seconds, e.g.
     * "1:05.250" for 65,250,000 us and "1:05" for 65 s.
     */
    @NonNull
    public static String stringForTime(long duration, @NonNull TimeUnit unit) {
        return stringForTimeMs(unit.toMillis(duration), true, unit.toMillis(1) < 1000);
    }

    /**
     * A duration in milliseconds as "H:MM:SS[.mmm]"; with omitZeroHours, "M:SS[.mmm]" when it is
     * below one hour. Negative durations get a leading '-'.
     */
    @NonNull
    public static String stringForTimeMs(long ms, boolean omitZeroHours, boolean showMs) {
        String sign = ms < 0 ? "-" : "";
        long abs = Math.abs(ms);
        long hours = abs / 3_600_000;
        long minutes = (abs / 60_000) % 60;
        long seconds = (abs / 1000) % 60;
        String text = hours > 0 || !omitZeroHours
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
        if (showMs) {
            text += String.format(Locale.US, ".%03d", abs % 1000);
        }
        return sign + text;
    }

    /**
     * The name of a PlayerConfig content type.
     */
    @NonNull
    public static String contentTypeToString(int contentType) {
        switch (contentType) {
            case 0:
                return "DASH";
            case 1:
                return "HLS";
            case 2:
                return "SmoothStreaming";
            case 3:
                return "Progressive";
            case 4:
                return "IPTV";
            default:
                return "Unknown (" + contentType + ")";
        }
    }
}
