/*
 * Limits for the automatic video quality selection: the largest width and height a quality may
 * have, and whether qualities larger than the viewport are removed as well. Immutable, built with
 * Builder (from scratch or from an existing configuration), carried in PlayerConfig as a
 * Parcelable and compared by value.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Video quality filter configuration.
 */
public final class VideoFilterConfiguration implements Parcelable {

    /**
     * Largest width of a quality; Integer.MAX_VALUE for no limit.
     */
    public final int maxWidth;
    /**
     * Largest height of a quality; Integer.MAX_VALUE for no limit.
     */
    public final int maxHeight;
    /**
     * Whether qualities larger than needed to fill the viewport are removed.
     */
    public final boolean enableViewportFilter;

    private VideoFilterConfiguration(@NonNull Builder b) {
        this.maxWidth = b.maxWidth;
        this.maxHeight = b.maxHeight;
        this.enableViewportFilter = b.enableViewportFilter;
    }

    protected VideoFilterConfiguration(@NonNull Parcel in) {
        this.maxWidth = in.readInt();
        this.maxHeight = in.readInt();
        this.enableViewportFilter = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxWidth);
        dest.writeInt(maxHeight);
        dest.writeInt(enableViewportFilter ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoFilterConfiguration> CREATOR = new Creator<VideoFilterConfiguration>() {
        @Override
        public VideoFilterConfiguration createFromParcel(Parcel in) {
            return new VideoFilterConfiguration(in);
        }

        @Override
        public VideoFilterConfiguration[] newArray(int size) {
            return new VideoFilterConfiguration[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoFilterConfiguration that = (VideoFilterConfiguration) o;
        return maxWidth == that.maxWidth && maxHeight == that.maxHeight
                && enableViewportFilter == that.enableViewportFilter;
    }

    @Override
    public int hashCode() {
        int result = maxWidth;
        result = 31 * result + maxHeight;
        result = 31 * result + (enableViewportFilter ? 1 : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "VideoFilterConfiguration{maxWidth=" + maxWidth + ", maxHeight=" + maxHeight
                + ", viewportFilter=" + enableViewportFilter + "}";
    }

    public static final class Builder {
        private int maxWidth = Integer.MAX_VALUE;
        private int maxHeight = Integer.MAX_VALUE;
        private boolean enableViewportFilter;

        /**
         * No size limit, no viewport filter.
         */
        public Builder() {
        }

        public Builder(@NonNull VideoFilterConfiguration copy) {
            this.maxWidth = copy.maxWidth;
            this.maxHeight = copy.maxHeight;
            this.enableViewportFilter = copy.enableViewportFilter;
        }

        @NonNull
        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        @NonNull
        public Builder maxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        @NonNull
        public Builder enableViewportFilter(boolean enableViewportFilter) {
            this.enableViewportFilter = enableViewportFilter;
            return this;
        }

        @NonNull
        public VideoFilterConfiguration get() {
            return new VideoFilterConfiguration(this);
        }
    }
}
