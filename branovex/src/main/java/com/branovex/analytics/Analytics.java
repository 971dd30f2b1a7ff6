/*
 * Device facts reported by analytics integrations.
 */
package com.branovex.analytics;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

public final class Analytics {

    private Analytics() {
    }

    /**
     * @return whether the device has a large or extra-large screen
     */
    public static boolean isTablet(@NonNull Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
