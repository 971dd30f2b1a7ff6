/*
 * Implements the crash reporter interface by passing each exception, log line and typed key-value
 * pair directly to the matching static Crashlytics call, with each log line prefixed by its tag.
 */
package com.branovex.sdk.crashlytics;

import com.branovex.analytics.CrashReporter;
import com.crashlytics.android.Crashlytics;

public class CrashlyticsReporter implements CrashReporter {
    @Override
    public void report(Throwable exception) {
        Crashlytics.logException(exception);
    }

    @Override
    public void log(String tag, String message) {
        Crashlytics.log(formatMessage(tag, message));
    }

    @Override
    public void set(String key, String value) {
        Crashlytics.setString(key, value);
    }

    @Override
    public void set(String key, int value) {
        Crashlytics.setInt(key, value);
    }

    @Override
    public void set(String key, double value) {
        Crashlytics.setDouble(key, value);
    }

    @Override
    public void set(String key, boolean value) {
        Crashlytics.setBool(key, value);
    }

    /**
     * Brackets the tag before the message, so tag "Net" and message "timeout" become "[Net]
     * timeout"; a null argument prints as "null".
     */
    private static String formatMessage(String tag, String msg) {
        return String.format("[%s] %s", tag, msg);
    }
}
