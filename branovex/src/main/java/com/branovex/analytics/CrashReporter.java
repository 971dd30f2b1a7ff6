/*
 * A crash reporting service (e.g. Crashlytics) that Crashlog forwards to: custom keys, log lines
 * and non-fatal exceptions.
 */
package com.branovex.analytics;

public interface CrashReporter {

    void report(Throwable exception);

    void log(String tag, String message);

    void set(String key, String value);

    void set(String key, int value);

    void set(String key, double value);

    void set(String key, boolean value);
}
