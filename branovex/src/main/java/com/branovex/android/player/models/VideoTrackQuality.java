/*
 * One video rendition of a video track: the media3 Format it was built from, with its bitrate,
 * size, frame rate, codecs, MIME type and DRM init data, plus the indices that locate it in the
 * model and in the player's track groups, the DRM system found for it and the status of its
 * content key. Id, width and height may be overridden after construction (for example with the HLS
 * rendition name); everything else reads through to the format.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.KeyStatus;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;

/**
 * A quality (rendition) of a {@link VideoTrack}.
 */
public class VideoTrackQuality {

    @NonNull
    private final Format format;
    @Nullable
    private String id;
    private int width;
    private int height;
    private int trackIndex = Track.INDEX_UNSET;
    private int originalGroupIndex = Track.INDEX_UNSET;
    private int originalTrackIndex = Track.INDEX_UNSET;
    @Nullable
    private Drm drm;
    @Nullable
    private KeyStatus drmKeyStatus;

    public VideoTrackQuality(@NonNull Format format) {
        this.format = format;
        this.id = format.id;
        this.width = format.width;
        this.height = format.height;
    }

    /**
     * A quality known only by its bitrate, for example a rendition reported by a remote player.
     * Width and height stay unknown (-1) until set.
     */
    public VideoTrackQuality(int bitrate) {
        this(new Format.Builder().setAverageBitrate(bitrate).setPeakBitrate(bitrate).build());
    }

    /**
     * The format this quality was built from.
     */
    @NonNull
    public Format getFormat() {
        return format;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }

    /**
     * Bits per second, or -1 when unknown.
     */
    public int getBitrate() {
        return format.bitrate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Frames per second, or -1 when unknown.
     */
    public float getFrameRate() {
        return format.frameRate;
    }

    @Nullable
    public String getCodecs() {
        return format.codecs;
    }

    /**
     * The sample MIME type, for example video/avc.
     */
    @Nullable
    public String getMimeType() {
        return format.sampleMimeType;
    }

    @Nullable
    public DrmInitData getDrmInitData() {
        return format.drmInitData;
    }

    /**
     * The format's label when the manifest gave one, otherwise the height as in 720p, otherwise
     * the bitrate in kbps, otherwise the id.
     */
    @Nullable
    public String getLabel() {
        if (format.label != null) {
            return format.label;
        }
        if (height > 0) {
            return height + "p";
        }
        if (format.bitrate > 0) {
            return (format.bitrate / 1000) + " kbps";
        }
        return id;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public int getOriginalGroupIndex() {
        return originalGroupIndex;
    }

    public void setOriginalGroupIndex(int originalGroupIndex) {
        this.originalGroupIndex = originalGroupIndex;
    }

    public int getOriginalTrackIndex() {
        return originalTrackIndex;
    }

    public void setOriginalTrackIndex(int originalTrackIndex) {
        this.originalTrackIndex = originalTrackIndex;
    }

    /**
     * The DRM system protecting this quality, or null when it is clear.
     */
    @Nullable
    public Drm getDrm() {
        return drm;
    }

    public void setDrm(@Nullable Drm drm) {
        this.drm = drm;
    }

    /**
     * The status of the content key of this quality, or null when unknown or not protected.
     */
    @Nullable
    public KeyStatus getDrmKeyStatus() {
        return drmKeyStatus;
    }

    public void setDrmKeyStatus(@Nullable KeyStatus drmKeyStatus) {
        this.drmKeyStatus = drmKeyStatus;
    }

    @NonNull
    @Override
    public String toString() {
        return "VideoTrackQuality{id=" + id + ", " + width + "x" + height + ", bitrate=" + format.bitrate
                + ", group=" + originalGroupIndex + ", track=" + originalTrackIndex + "}";
    }
}
