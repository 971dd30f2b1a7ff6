/*
 * Screen measurements.
 */
package com.branovex.android.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return the size in pixels of the window area of the display the context belongs to
     * (without system decorations); with no window manager, the size of the display metrics
     */
    @NonNull
    public static Point getWindowSize(@NonNull Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getSize(size);
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }
}
