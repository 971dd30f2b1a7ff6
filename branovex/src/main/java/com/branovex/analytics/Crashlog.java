/*
 * The SDK's crash log: keys describing the current playback (URL, DRM, state, bitrates, ...),
 * log lines and reported exceptions are forwarded to every registered CrashReporter. Without a
 * reporter nothing is kept.
 */
package com.branovex.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Crashlog {

    private static final List<CrashReporter> reporters = new CopyOnWriteArrayList<>();

    private Crashlog() {
    }

    public static void addReporter(@NonNull CrashReporter reporter) {
        reporters.add(reporter);
    }

    public static void report(@NonNull Throwable exception) {
        for (CrashReporter reporter : reporters) {
            reporter.report(exception);
        }
    }

    public static void log(@Nullable String tag, @Nullable String message) {
        for (CrashReporter reporter : reporters) {
            reporter.log(tag, message);
        }
    }

    public static void set(@NonNull String key, @Nullable String value) {
        for (CrashReporter reporter : reporters) {
            reporter.set(key, value);
        }
    }

    public static void set(@NonNull String key, int value) {
        for (CrashReporter reporter : reporters) {
            reporter.set(key, value);
        }
    }

    /**
     * Also takes long values.
     */
    public static void set(@NonNull String key, double value) {
        for (CrashReporter reporter : reporters) {
            reporter.set(key, value);
        }
    }

    public static void set(@NonNull String key, boolean value) {
        for (CrashReporter reporter : reporters) {
            reporter.set(key, value);
        }
    }
}
