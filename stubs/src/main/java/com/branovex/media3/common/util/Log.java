/* Stand-in for the media3 fork's Log (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common.util;

import androidx.annotation.Nullable;

/** Engine logging over android.util.Log, filtered by a minimum level. */
public final class Log {

    public static final int LOG_LEVEL_ALL = 0;
    public static final int LOG_LEVEL_INFO = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_ERROR = 3;
    public static final int LOG_LEVEL_OFF = Integer.MAX_VALUE;

    private static volatile int logLevel = LOG_LEVEL_ALL;

    private Log() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void d(String tag, String message) {
        if (logLevel <= LOG_LEVEL_ALL) {
            android.util.Log.d(tag, message);
        }
    }

    /**
     * This overload and the other ones taking a throwable hand the throwable to android.util.Log.
     * The library instead writes the throwable's text into the message and logs only that message.
     */
    public static void d(String tag, String message, @Nullable Throwable throwable) {
        if (logLevel <= LOG_LEVEL_ALL) {
            android.util.Log.d(tag, message, throwable);
        }
    }

    public static void i(String tag, String message) {
        if (logLevel <= LOG_LEVEL_INFO) {
            android.util.Log.i(tag, message);
        }
    }

    public static void i(String tag, String message, @Nullable Throwable throwable) {
        if (logLevel <= LOG_LEVEL_INFO) {
            android.util.Log.i(tag, message, throwable);
        }
    }

    public static void w(String tag, String message) {
        if (logLevel <= LOG_LEVEL_WARNING) {
            android.util.Log.w(tag, message);
        }
    }

    public static void w(String tag, String message, @Nullable Throwable throwable) {
        if (logLevel <= LOG_LEVEL_WARNING) {
            android.util.Log.w(tag, message, throwable);
        }
    }

    public static void e(String tag, String message) {
        if (logLevel <= LOG_LEVEL_ERROR) {
            android.util.Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, @Nullable Throwable throwable) {
        if (logLevel <= LOG_LEVEL_ERROR) {
            android.util.Log.e(tag, message, throwable);
        }
    }
}
