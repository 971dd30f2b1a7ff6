/*
 * A track that is not part of the manifest and is given to the player in its PlayerConfig: a
 * subtitle file (URL, MIME type, language, label) or a thumbnail source (URL, thumbnail format,
 * grid size and interval). Instances are immutable, made with SubtitleBuilder or
 * ThumbnailBuilder, travel inside PlayerConfig's Parcel and Bundle forms as Parcelables, and
 * compare by value so that two configs with the same tracks are equal.
 */
package com.branovex.android.player.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A side-loaded subtitle or thumbnail track.
 */
public final class SideloadedTrack implements Parcelable {

    /**
     * The kind of a side-loaded track.
     */
    public enum Type {
        SUBTITLE,
        THUMBNAIL
    }

    @NonNull
    public final Type trackType;
    @Nullable
    public final String url;
    /**
     * Subtitles only: the MIME type of the file.
     */
    @Nullable
    public final String mimeType;
    /**
     * Subtitles only.
     */
    @Nullable
    public final String language;
    /**
     * Subtitles only: the name shown for the track.
     */
    @Nullable
    public final String label;
    /**
     * Thumbnails only: 0 detects the type from the URL, 1 is a JPG grid, 2 WebVTT, 3 BIF.
     */
    public final int thumbnailFormat;
    /**
     * Thumbnails only: columns of a grid image, -1 when not given.
     */
    public final long gridWidth;
    /**
     * Thumbnails only: rows of a grid image, -1 when not given.
     */
    public final long gridHeight;
    /**
     * Thumbnails only: time between two thumbnails, -1 when not given.
     */
    public final long intervalMs;

    private SideloadedTrack(@NonNull Type trackType, @Nullable String url, @Nullable String mimeType,
                            @Nullable String language, @Nullable String label, int thumbnailFormat,
                            long gridWidth, long gridHeight, long intervalMs) {
        this.trackType = trackType;
        this.url = url;
        this.mimeType = mimeType;
        this.language = language;
        this.label = label;
        this.thumbnailFormat = thumbnailFormat;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.intervalMs = intervalMs;
    }

    protected SideloadedTrack(@NonNull Parcel in) {
        this.trackType = Type.values()[in.readInt()];
        this.url = in.readString();
        this.mimeType = in.readString();
        this.language = in.readString();
        this.label = in.readString();
        this.thumbnailFormat = in.readInt();
        this.gridWidth = in.readLong();
        this.gridHeight = in.readLong();
        this.intervalMs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads; the type is written as its ordinal.
        dest.writeInt(trackType.ordinal());
        dest.writeString(url);
        dest.writeString(mimeType);
        dest.writeString(language);
        dest.writeString(label);
        dest.writeInt(thumbnailFormat);
        dest.writeLong(gridWidth);
        dest.writeLong(gridHeight);
        dest.writeLong(intervalMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SideloadedTrack> CREATOR = new Creator<SideloadedTrack>() {
        @Override
        public SideloadedTrack createFromParcel(Parcel in) {
            return new SideloadedTrack(in);
        }

        @Override
        public SideloadedTrack[] newArray(int size) {
            return new SideloadedTrack[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SideloadedTrack that = (SideloadedTrack) o;
        return trackType == that.trackType
                && thumbnailFormat == that.thumbnailFormat
                && gridWidth == that.gridWidth
                && gridHeight == that.gridHeight
                && intervalMs == that.intervalMs
                && Objects.equals(url, that.url)
                && Objects.equals(mimeType, that.mimeType)
                && Objects.equals(language, that.language)
                && Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        int result = trackType.hashCode();
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + thumbnailFormat;
        result = 31 * result + Long.valueOf(gridWidth).hashCode();
        result = 31 * result + Long.valueOf(gridHeight).hashCode();
        result = 31 * result + Long.valueOf(intervalMs).hashCode();
        return result;
    }

    /**
     * Builds a side-loaded subtitle track.
     */
    public static final class SubtitleBuilder {
        @Nullable
        private String url;
        @Nullable
        private String mimeType;
        @Nullable
        private String language;
        @Nullable
        private String label;

        public SubtitleBuilder() {
        }

        @NonNull
        public SubtitleBuilder url(@Nullable String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public SubtitleBuilder mimeType(@Nullable String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        @NonNull
        public SubtitleBuilder language(@Nullable String language) {
            this.language = language;
            return this;
        }

        @NonNull
        public SubtitleBuilder label(@Nullable String label) {
            this.label = label;
            return this;
        }

        @NonNull
        public SideloadedTrack get() {
            return new SideloadedTrack(Type.SUBTITLE, url, mimeType, language, label, 0, -1, -1, -1);
        }
    }

    /**
     * Builds a side-loaded thumbnail track.
     */
    public static final class ThumbnailBuilder {
        @Nullable
        private String url;
        private int thumbnailType;
        private long gridWidth = -1;
        private long gridHeight = -1;
        private long intervalMs = -1;

        public ThumbnailBuilder() {
        }

        @NonNull
        public ThumbnailBuilder url(@Nullable String url) {
            this.url = url;
            return this;
        }

        /**
         * @param thumbnailType 0 detects the type from the URL, 1 is a JPG grid, 2 WebVTT, 3 BIF.
         */
        @NonNull
        public ThumbnailBuilder thumbnailType(int thumbnailType) {
            this.thumbnailType = thumbnailType;
            return this;
        }

        @NonNull
        public ThumbnailBuilder gridWidth(long gridWidth) {
            this.gridWidth = gridWidth;
            return this;
        }

        @NonNull
        public ThumbnailBuilder gridHeight(long gridHeight) {
            this.gridHeight = gridHeight;
            return this;
        }

        @NonNull
        public ThumbnailBuilder intervalMs(long intervalMs) {
            this.intervalMs = intervalMs;
            return this;
        }

        @NonNull
        public SideloadedTrack get() {
            return new SideloadedTrack(Type.THUMBNAIL, url, null, null, null, thumbnailType, gridWidth, gridHeight, intervalMs);
        }
    }
}
