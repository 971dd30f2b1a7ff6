/*
 * The SDK's logger. It writes through android.util.Log, but only messages at or above the level that
 * PlayerSDK.setSdkLogLevel hands it (android's priorities, VERBOSE 2 to ASSERT 7); lower ones are
 * dropped. Until a level is set every message is written.
 */
package com.branovex.logutils;

public final class Log {

    private static volatile int logLevel = android.util.Log.VERBOSE;

    private Log() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String msg) {
        log(android.util.Log.VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(android.util.Log.VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(android.util.Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(android.util.Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(android.util.Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(android.util.Log.ERROR, tag, msg, tr);
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        if (priority < logLevel) {
            return;
        }
        android.util.Log.println(priority, tag, tr == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(tr));
    }
}
