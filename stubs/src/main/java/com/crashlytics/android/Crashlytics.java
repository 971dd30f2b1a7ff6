/* Stand-in for Crashlytics' Crashlytics (com.crashlytics.android): only the members this project uses. */
package com.crashlytics.android;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Crash reporting. Reports nothing: logs, keys and exceptions are kept in the public collections. */
public final class Crashlytics {
    public static final List<String> logs = new CopyOnWriteArrayList<>();
    public static final List<Throwable> exceptions = new CopyOnWriteArrayList<>();
    public static final Map<String, Object> keys = new ConcurrentHashMap<>();

    private Crashlytics() {
    }

    public static void log(String message) {
        logs.add(message);
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public static void setString(String key, String value) {
        if (value == null) {
            keys.remove(key);
        } else {
            keys.put(key, value);
        }
    }

    public static void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static void setDouble(String key, double value) {
        keys.put(key, value);
    }

    public static void setBool(String key, boolean value) {
        keys.put(key, value);
    }
}
