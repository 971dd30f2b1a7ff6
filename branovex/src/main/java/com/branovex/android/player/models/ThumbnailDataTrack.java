/*
 * Describes where the thumbnails of a stream are: either a side-loaded source (a BIF file, a
 * WebVTT index or a JPG grid template, given by URL, type, grid size and interval) or an image
 * adaptation set of a DASH manifest (a multi-segment representation whose segments are grid
 * images, read through the representation for the period the track belongs to). It travels in
 * Bundles as a Parcelable; the DASH representation is runtime data and is not parcelled.
 */
package com.branovex.android.player.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.dash.manifest.Representation;

import java.net.URI;

/**
 * Thumbnail source of a stream.
 */
public class ThumbnailDataTrack implements Parcelable {

    /**
     * Type value that lets the thumbnail plugin detect the type from the file extension.
     */
    public static final int TYPE_AUTO = 0;

    private int type = TYPE_AUTO;
    @Nullable
    private String url;
    private int gridWidth = 1;
    private int gridHeight = 1;
    private long timeMs;
    private boolean sideloaded = true;
    private long periodStartMs;
    private long periodDurationUs = C.TIME_UNSET;
    private long startSegmentNumber;
    @Nullable
    private transient Format format;
    @Nullable
    private transient Representation.MultiSegmentRepresentation representation;

    public ThumbnailDataTrack() {
    }

    /**
     * A thumbnail track of a DASH image adaptation set, described by its first representation's
     * format.
     */
    public ThumbnailDataTrack(@Nullable Format format) {
        this.format = format;
    }

    protected ThumbnailDataTrack(@NonNull Parcel in) {
        type = in.readInt();
        url = in.readString();
        gridWidth = in.readInt();
        gridHeight = in.readInt();
        timeMs = in.readLong();
        sideloaded = in.readInt() != 0;
        periodStartMs = in.readLong();
        periodDurationUs = in.readLong();
        startSegmentNumber = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeInt(gridWidth);
        dest.writeInt(gridHeight);
        dest.writeLong(timeMs);
        dest.writeInt(sideloaded ? 1 : 0);
        dest.writeLong(periodStartMs);
        dest.writeLong(periodDurationUs);
        dest.writeLong(startSegmentNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThumbnailDataTrack> CREATOR = new Creator<ThumbnailDataTrack>() {
        @Override
        public ThumbnailDataTrack createFromParcel(Parcel in) {
            return new ThumbnailDataTrack(in);
        }

        @Override
        public ThumbnailDataTrack[] newArray(int size) {
            return new ThumbnailDataTrack[size];
        }
    };

    @Nullable
    public Format getFormat() {
        return format;
    }

    /**
     * The thumbnail type: 0 detects it from the URL's extension, 1 is a JPG grid, 2 WebVTT, 3 BIF.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    /**
     * True when the URL has no scheme and must be resolved against the manifest URL.
     */
    public boolean isRelativeUrl() {
        return url != null && Uri.parse(url).getScheme() == null;
    }

    /**
     * The URL resolved against the given manifest URL when it is relative; otherwise the URL as
     * set.
     */
    @Nullable
    public String getAbsoluteUrl(@Nullable String manifestUrl) {
        if (url == null || manifestUrl == null || !isRelativeUrl()) {
            return url;
        }
        try {
            return URI.create(manifestUrl).resolve(url).toString();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    /**
     * Number of thumbnail columns in one image.
     */
    public int getGridWidth() {
        return gridWidth;
    }

    public void setGridWidth(int gridWidth) {
        this.gridWidth = gridWidth;
    }

    /**
     * Number of thumbnail rows in one image.
     */
    public int getGridHeight() {
        return gridHeight;
    }

    public void setGridHeight(int gridHeight) {
        this.gridHeight = gridHeight;
    }

    /**
     * Time between two thumbnails, in milliseconds.
     */
    public long getTimeMs() {
        return timeMs;
    }

    public void setTimeMs(long timeMs) {
        this.timeMs = timeMs;
    }

    public boolean isSideloaded() {
        return sideloaded;
    }

    public void setSideloaded(boolean sideloaded) {
        this.sideloaded = sideloaded;
    }

    /**
     * Start of the track's period, relative to the first period, in milliseconds.
     */
    public long getPeriodStartMs() {
        return periodStartMs;
    }

    public void setPeriodStartMs(long periodStartMs) {
        this.periodStartMs = periodStartMs;
    }

    public void setPeriodDurationUs(long periodDurationUs) {
        this.periodDurationUs = periodDurationUs;
    }

    /**
     * The number of the first segment to use.
     */
    public long getStartSegmentNumber() {
        return startSegmentNumber;
    }

    public void setStartSegmentNumber(long startSegmentNumber) {
        this.startSegmentNumber = startSegmentNumber;
    }

    public void setRepresentation(@Nullable Representation.MultiSegmentRepresentation representation) {
        this.representation = representation;
    }

    /**
     * Number of image segments in the period; 0 without a representation.
     */
    public long getSegmentCount() {
        return representation != null ? representation.getSegmentCount(periodDurationUs) : 0;
    }

    /**
     * Duration of the given image segment; 0 without a representation.
     */
    public long getDurationUs(long segmentNumber) {
        return representation != null ? representation.getDurationUs(segmentNumber, periodDurationUs) : 0;
    }

    /**
     * Address of the given image segment, resolved against the representation's first base URL;
     * null without a representation.
     */
    @Nullable
    public Uri getSegmentUrl(long segmentNumber) {
        if (representation == null) {
            return null;
        }
        String baseUrl = representation.baseUrls.isEmpty() ? "" : representation.baseUrls.get(0).url;
        return representation.getSegmentUrl(segmentNumber).resolveUri(baseUrl);
    }
}
