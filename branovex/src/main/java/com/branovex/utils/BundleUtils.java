/*
 * Helpers for Bundles.
 */
package com.branovex.utils;

import android.os.Bundle;

import androidx.annotation.Nullable;

public final class BundleUtils {

    private BundleUtils() {
    }

    /**
     * Deep comparison by keys and values, nested bundles included (see Validate.areEqual).
     */
    public static boolean equals(@Nullable Bundle b1, @Nullable Bundle b2) {
        return Validate.areEqual(b1, b2);
    }
}
