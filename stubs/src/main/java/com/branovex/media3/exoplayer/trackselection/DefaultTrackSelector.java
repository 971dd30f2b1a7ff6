/* Stand-in for the media3 fork's DefaultTrackSelector (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.trackselection;

import android.graphics.Point;

/** Only the viewport helper is used here. */
public final class DefaultTrackSelector {

    private DefaultTrackSelector() {
    }

    /**
     * The largest size of a video of the given size that fits the viewport, keeping its aspect;
     * with orientationMayChange the viewport may be turned to match the video.
     */
    public static Point getMaxVideoSizeInViewport(boolean orientationMayChange, int viewportWidth, int viewportHeight,
            int videoWidth, int videoHeight) {
        if (orientationMayChange && ((videoWidth > videoHeight) != (viewportWidth > viewportHeight))) {
            int tmp = viewportWidth;
            viewportWidth = viewportHeight;
            viewportHeight = tmp;
        }
        if ((long) videoWidth * viewportHeight >= (long) videoHeight * viewportWidth) {
            return new Point(viewportWidth, divideCeil(viewportWidth * (long) videoHeight, videoWidth));
        } else {
            return new Point(divideCeil(viewportHeight * (long) videoWidth, videoHeight), viewportHeight);
        }
    }

    private static int divideCeil(long numerator, int denominator) {
        return (int) ((numerator + denominator - 1) / denominator);
    }
}
