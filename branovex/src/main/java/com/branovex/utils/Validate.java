/*
 * Provides argument checks that throw IllegalArgumentException, a deep equality test for Bundles
 * and a search through a Throwable's cause chain. All members are static, and the private
 * constructor blocks instantiation.
 */
package com.branovex.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.util.Util;

import java.util.Set;

/**
 * This is a simple class that should help to cut down on code that verifies the
 * state of given arguments.
 */
public class Validate {

    private Validate() {
    }

    /**
     * Validate that the specified argument is not null;
     * otherwise throwing an exception with a default message.
     *
     * <pre>Validate.notNull(myObject);</pre>
     *
     * @param object  the object to check
     * @throws IllegalArgumentException if the object is <code>null</code>
     */
    public static void notNull(final Object object) {
        notNull(object, "The validated object is null");
    }

    /**
     * Validate that the specified argument is not null;
     * otherwise throwing an exception with the specified message.
     *
     * <pre>Validate.notNull(myObject, "The object must not be null");</pre>
     *
     * @param object  the object to check
     * @param message the exception message if invalid, not null
     * @throws IllegalArgumentException if the object is <code>null</code>
     */
    public static void notNull(final Object object, final String message) {
        // A null message is passed through, giving an exception without a message.
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Validate that the specified expression is true;
     * otherwise throwing an exception with the specified message.
     *
     * @param expression  the expression to check
     * @param message the exception message if invalid, not null
     * @throws IllegalArgumentException if the expression is <code>false</code>
     */
    public static void isTrue(boolean expression, final String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static boolean areEqual(@Nullable Bundle b1, @Nullable Bundle b2) {
        // Covers identical references, including two nulls; after the next branch both bundles are
        // non-null.
        if ((b1 == null && b2 == null) || b1 == b2) {
            return true;
        } else if(b1 == null || b2 == null) {
            return false;
        }
        Set<String> b1Set = b1.keySet();
        Set<String> b2Set = b2.keySet();
        // Different sizes already prove the key sets differ, which saves the per-key loop.
        if (b1Set.size() != b2Set.size()) {
            return false;
        }
        // With equal sizes, containment in one direction means both key sets are the same.
        if (!b1Set.containsAll(b2Set)) {
            return false;
        }
        for (String b1k : b1Set) {
            // Keys match but values may not: nested Bundles recurse, while every other pair,
            // including a Bundle against a non-Bundle, goes to Util.areEqual.
            final Object o1 = b1.get(b1k);
            final Object o2 = b2.get(b1k);
            if (o1 instanceof Bundle && o2 instanceof Bundle) {
                if (!areEqual((Bundle) o1, (Bundle) o2)) {
                    return false;
                }
            } else if (!Util.areEqual(o1, o2)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Returns cause of the given type or null if one cannot be found. This method is
     * similar to {@link Throwable#getCause()} but checks whole cause tree instead of
     * checking only the top level cause.
     *
     * <p>To determine whether a given {@link Throwable} is cause of certain type
     * {@code Throwable throwable;} is should be used as in the following code snippet:
     * <pre>
     * {@code
     * if (instanceOf(throwable, UnknownHostException.class) != null) {
     *   // Do some stuff
     * }
     * }
     * </pre>
     *
     * <p>To handle cause of certain type {@code Throwable throwable;} is should be used as
     * in the following code snippet:
     * <pre>
     * {@code
     * @Nullable UnknownHostException e = instanceOf(throwable, UnknownHostException.class);
     * if (e != null) {
     *   // Use e somehow
     * }
     * }
     * </pre>
     *
     * @param throwable The {@link Throwable} to search.
     * @param type The type of the cause to search for.
     * @param <T> The type of the cause to search for.
     * @return Cause of the given type or null if one cannot be found.
     */
    @Nullable
    public static <T> T instanceOf(@Nullable Throwable throwable, @NonNull Class<T> type) {
        // Walks the cause chain starting at the given throwable itself. For an IOException wrapped
        // in a RuntimeException, asking for IOException.class skips the outer exception and
        // returns the inner one.
        while (throwable != null) {
            if (type.isInstance(throwable)) {
                return type.cast(throwable);
            }
            Throwable originalThrowable = throwable;
            throwable = throwable.getCause();
            // A getCause that returns the same object would otherwise loop forever, so the search
            // stops with null.
            if (originalThrowable == throwable) {
                // Hit self-references. Should never happen.
                return null;
            }
        }
        // Also returned for a null throwable or for a chain that ends without a match.
        return null;
    }
}
