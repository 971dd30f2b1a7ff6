/* Stand-in for the media3 fork's Assertions (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common.util;

import androidx.annotation.Nullable;

/** Argument and state checks that throw on failure. */
public final class Assertions {

    private Assertions() {
    }

    /**
     * Each check in this stub runs every time, while the library's checks are skipped when its
     * assertions flag is switched off; that flag is on by default.
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static <T> T checkNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(@Nullable T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static <T> T checkStateNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new IllegalStateException();
        }
        return reference;
    }

    public static <T> T checkStateNotNull(@Nullable T reference, Object message) {
        if (reference == null) {
            throw new IllegalStateException(String.valueOf(message));
        }
        return reference;
    }

    public static int checkIndex(int index, int start, int limit) {
        if (index < start || index >= limit) {
            throw new IndexOutOfBoundsException();
        }
        return index;
    }

    public static void checkMainThread() {
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            throw new IllegalStateException("Not in applications main thread");
        }
    }
}
