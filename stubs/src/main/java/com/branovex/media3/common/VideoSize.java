/* Stand-in for the media3 fork's VideoSize (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import androidx.annotation.Nullable;

/** Size of the rendered video. */
public final class VideoSize {

    public static final VideoSize UNKNOWN = new VideoSize(0, 0);

    public final int width;
    public final int height;
    public final int unappliedRotationDegrees;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height) {
        this(width, height, 0, 1f);
    }

    public VideoSize(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        this.width = width;
        this.height = height;
        this.unappliedRotationDegrees = unappliedRotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof VideoSize)) {
            return false;
        }
        VideoSize o = (VideoSize) obj;
        return width == o.width && height == o.height
                && unappliedRotationDegrees == o.unappliedRotationDegrees
                && pixelWidthHeightRatio == o.pixelWidthHeightRatio;
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + unappliedRotationDegrees;
        return 31 * result + Float.floatToRawIntBits(pixelWidthHeightRatio);
    }
}
