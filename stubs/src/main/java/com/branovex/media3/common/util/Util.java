/* Stand-in for the media3 fork's Util (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static helpers: time units, text and byte conversions, threads, display and languages. */
public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Devices (manufacturer, model) whose display reports its mode turned by 90 degrees; their
     * display size is given with the larger side as width.
     */
    public static final List<Pair<String, String>> LEGACY_SCREEN_DIMENSIONS = new ArrayList<>();

    /**
     * Only a '.' may start the fraction here, and zone hours need two digits. The library's
     * pattern also takes a ',' and a one-digit zone hour.
     */
    private static final Pattern XS_DATE_TIME = Pattern.compile(
            "(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)[Tt](\\d\\d):(\\d\\d):(\\d\\d)(\\.(\\d+))?"
                    + "([Zz]|([+-])(\\d\\d):?(\\d\\d))?");
    private static final Pattern XS_DATE = Pattern.compile("(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)");
    private static final Pattern XS_DURATION = Pattern.compile(
            "^(-)?P(?:(\\d+(?:\\.\\d+)?)Y)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)D)?"
                    + "(?:T(?:(\\d+(?:\\.\\d+)?)H)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?$");

    @Nullable
    private static Map<String, String> iso3ToIso2;

    private Util() {
    }

    // Equality and casts.

    public static boolean areEqual(@Nullable Object o1, @Nullable Object o2) {
        return Objects.equals(o1, o2);
    }

    public static <T> T castNonNull(@Nullable T value) {
        return value;
    }

    // Arithmetic and time.

    public static int ceilDivide(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    public static long ceilDivide(long numerator, long denominator) {
        return (numerator + denominator - 1) / denominator;
    }

    /** Microseconds to milliseconds; TIME_UNSET and TIME_END_OF_SOURCE pass through. */
    public static long usToMs(long timeUs) {
        return (timeUs == C.TIME_UNSET || timeUs == C.TIME_END_OF_SOURCE) ? timeUs : timeUs / 1000;
    }

    /** Milliseconds to microseconds; TIME_UNSET and TIME_END_OF_SOURCE pass through. */
    public static long msToUs(long timeMs) {
        return (timeMs == C.TIME_UNSET || timeMs == C.TIME_END_OF_SOURCE) ? timeMs : timeMs * 1000;
    }

    public static long getPlayoutDurationForMediaDuration(long mediaDurationUs, float playbackSpeed) {
        if (playbackSpeed == 1f) {
            return mediaDurationUs;
        }
        return Math.round((double) mediaDurationUs / playbackSpeed);
    }

    public static long getMediaDurationForPlayoutDuration(long playoutDurationUs, float playbackSpeed) {
        if (playbackSpeed == 1f) {
            return playoutDurationUs;
        }
        return Math.round((double) playoutDurationUs * playbackSpeed);
    }

    public static int constrainValue(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    public static long constrainValue(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    public static float constrainValue(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Parses an xs:dateTime (or a plain xs:date) into milliseconds since the epoch. Without a zone
     * designator the time is taken as UTC.
     */
    public static long parseXsDateTime(String value) throws com.branovex.media3.common.ParserException {
        String text = value.trim();
        Matcher m = XS_DATE_TIME.matcher(text);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        if (!m.matches()) {
            // A bare date is accepted here and read as midnight UTC, so "2020-01-02" gives the
            // start of that day. The library's parser throws for any value without a time part.
            Matcher d = XS_DATE.matcher(text);
            if (!d.matches()) {
                throw com.branovex.media3.common.ParserException.createForMalformedContainer(
                        "Invalid date/time format: " + value, null);
            }
            calendar.set(Integer.parseInt(d.group(1)), Integer.parseInt(d.group(2)) - 1,
                    Integer.parseInt(d.group(3)), 0, 0, 0);
            return calendar.getTimeInMillis();
        }
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long timeMs = calendar.getTimeInMillis();
        if (m.group(8) != null) {
            String fraction = m.group(8);
            // Only the first three digits count: ".5" is 500 ms, ".1234" is 123 ms.
            String millis = (fraction + "00").substring(0, 3);
            timeMs += Integer.parseInt(millis);
        }
        if (m.group(10) != null) {
            int offsetMinutes = Integer.parseInt(m.group(11)) * 60 + Integer.parseInt(m.group(12));
            if ("+".equals(m.group(10))) {
                offsetMinutes = -offsetMinutes;
            }
            timeMs += offsetMinutes * 60_000L;
        }
        return timeMs;
    }

    /**
     * Parses an xs:duration such as "PT1H2M3.5S" into milliseconds. Years count as 365 days and
     * months as 30 days. A value that is not a duration is read as a plain number of seconds.
     */
    public static long parseXsDuration(String value) {
        Matcher m = XS_DURATION.matcher(value.trim());
        if (!m.matches()) {
            // A plain number is read as seconds here, so "90" gives 90000 ms. The library reads
            // such a number as hours.
            return (long) (Double.parseDouble(value) * 1000);
        }
        double seconds = 0;
        // The library uses average lengths instead, 31556908 seconds for a year and 2629739 for a
        // month, so "P1Y" gives different values there and here.
        seconds += part(m.group(2)) * 365 * 24 * 3600;
        seconds += part(m.group(3)) * 30 * 24 * 3600;
        seconds += part(m.group(4)) * 24 * 3600;
        seconds += part(m.group(5)) * 3600;
        seconds += part(m.group(6)) * 60;
        seconds += part(m.group(7));
        long durationMs = (long) (seconds * 1000);
        return m.group(1) != null ? -durationMs : durationMs;
    }

    private static double part(@Nullable String group) {
        return group == null ? 0 : Double.parseDouble(group);
    }

    // Text and bytes.

    public static byte[] getUtf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String fromUtf8Bytes(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }

    @Nullable
    public static String toLowerInvariant(@Nullable String text) {
        return text == null ? null : text.toLowerCase(Locale.US);
    }

    @Nullable
    public static String toUpperInvariant(@Nullable String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }

    /** The big-endian integer of the first four characters, e.g. "payl" for an MP4 box type. */
    public static int getIntegerCodeForString(String string) {
        int length = string.length();
        Assertions.checkArgument(length <= 4);
        int result = 0;
        for (int i = 0; i < length; i++) {
            result <<= 8;
            result |= string.charAt(i);
        }
        return result;
    }

    public static String[] split(String value, String regex) {
        return value.split(regex, -1);
    }

    /**
     * Lower-cases the tag, uses '-' as separator and turns a three-letter ISO 639-2 primary
     * language into its two-letter ISO 639-1 form where one exists ("eng" gives "en").
     */
    @Nullable
    public static String normalizeLanguageCode(@Nullable String language) {
        if (language == null) {
            return null;
        }
        String tag = language.replace('_', '-').toLowerCase(Locale.US);
        if (tag.isEmpty() || "und".equals(tag)) {
            return tag;
        }
        String[] parts = tag.split("-", 2);
        String main = parts[0];
        // Only three-letter primary codes are replaced here. The library also rewrites deprecated
        // two-letter codes such as "iw" and some legacy tags.
        if (main.length() == 3) {
            String two = getIso3Map().get(main);
            if (two != null) {
                main = two;
            }
        }
        return parts.length > 1 ? main + "-" + parts[1] : main;
    }

    private static synchronized Map<String, String> getIso3Map() {
        if (iso3ToIso2 == null) {
            Map<String, String> map = new HashMap<>();
            for (String two : Locale.getISOLanguages()) {
                try {
                    String three = new Locale(two).getISO3Language();
                    if (!TextUtils.isEmpty(three)) {
                        map.put(three, two);
                    }
                } catch (RuntimeException ignored) {
                    // No three-letter code for this language.
                }
            }
            // Bibliographic forms that differ from the terminology ones.
            map.put("fre", "fr");
            map.put("ger", "de");
            map.put("dut", "nl");
            map.put("chi", "zh");
            map.put("cze", "cs");
            map.put("gre", "el");
            map.put("per", "fa");
            map.put("rum", "ro");
            map.put("slo", "sk");
            map.put("alb", "sq");
            map.put("arm", "hy");
            map.put("baq", "eu");
            map.put("bur", "my");
            map.put("geo", "ka");
            map.put("ice", "is");
            map.put("mac", "mk");
            map.put("mao", "mi");
            map.put("may", "ms");
            map.put("tib", "bo");
            map.put("wel", "cy");
            iso3ToIso2 = map;
        }
        return iso3ToIso2;
    }

    public static String getTrackTypeString(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_DEFAULT:
                return "default";
            case C.TRACK_TYPE_AUDIO:
                return "audio";
            case C.TRACK_TYPE_VIDEO:
                return "video";
            case C.TRACK_TYPE_TEXT:
                return "text";
            case C.TRACK_TYPE_IMAGE:
                return "image";
            case C.TRACK_TYPE_METADATA:
                return "metadata";
            case C.TRACK_TYPE_CAMERA_MOTION:
                return "camera motion";
            case C.TRACK_TYPE_NONE:
                return "none";
            case C.TRACK_TYPE_UNKNOWN:
                return "unknown";
            default:
                return trackType >= C.TRACK_TYPE_CUSTOM_BASE ? "custom (" + trackType + ")" : "?";
        }
    }

    /** "appName/versionName (Linux; Android release)". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            versionName = "?";
        }
        // The library's string has no space after "Linux;" and ends with the library's own name
        // and version.
        return applicationName + "/" + versionName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    // Uris.

    public static boolean isLocalFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return TextUtils.isEmpty(scheme) || "file".equals(scheme);
    }

    // Threads.

    public static Looper getCurrentOrMainLooper() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }

    public static Handler createHandlerForCurrentLooper() {
        return new Handler(Assertions.checkStateNotNull(Looper.myLooper()));
    }

    public static Handler createHandlerForCurrentOrMainLooper() {
        return new Handler(getCurrentOrMainLooper());
    }

    public static ExecutorService newSingleThreadExecutor(String threadName) {
        return Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, threadName));
    }

    // Display.

    public static Point getPhysicalDisplaySize(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = manager != null ? manager.getDisplay(Display.DEFAULT_DISPLAY) : null;
        if (display == null) {
            android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return new Point(metrics.widthPixels, metrics.heightPixels);
        }
        return getCurrentDisplayModeSize(context, display);
    }

    /**
     * The context is ignored here. On a TV the library first reads the display size from system
     * properties, and uses the display mode only after that.
     */
    public static Point getCurrentDisplayModeSize(Context context, Display display) {
        Display.Mode mode = display.getMode();
        Point size = new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
        if (size.x <= 0 || size.y <= 0) {
            display.getRealSize(size);
        }
        for (Pair<String, String> device : LEGACY_SCREEN_DIMENSIONS) {
            if (Build.MANUFACTURER.equals(device.first) && Build.MODEL.equals(device.second)
                    && size.y > size.x) {
                size.set(size.y, size.x);
                break;
            }
        }
        return size;
    }
}
