/*
 * An audio track of the player model: one audio format of a track group, with the duration of the
 * period it belongs to. Language, name and MIME type start from the format and may be replaced
 * (for example with the values a smooth streaming element or a remote player reports); bitrate,
 * codecs, channel count, sampling rate, flags and DRM data read through to the format. A track
 * made without a format knows only what is set on it.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.Drm;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecUtil;

/**
 * An audio track.
 */
public class AudioTrack extends Track {

    private final long durationUs;
    @Nullable
    private final Format format;
    @Nullable
    private String language;
    @Nullable
    private String name;
    @Nullable
    private String mimeType;
    @Nullable
    private Drm drm;

    /**
     * A track without a format, described only by what is set on it afterwards.
     *
     * @param durationUs the duration of the period, or -1 if unknown.
     */
    public AudioTrack(long durationUs) {
        this(durationUs, null);
    }

    /**
     * @param durationUs the duration of the period the track belongs to, or -1 if unknown.
     * @param format     the audio format of the track.
     */
    public AudioTrack(long durationUs, @Nullable Format format) {
        this.durationUs = durationUs;
        this.format = format;
        if (format != null) {
            setId(format.id);
            this.language = format.language;
            this.name = format.label;
            this.mimeType = format.sampleMimeType;
        }
    }

    @Nullable
    public Format getFormat() {
        return format;
    }

    public long getDurationUs() {
        return durationUs;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    public void setLanguage(@Nullable String language) {
        this.language = language;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * A display label: the name, else the language, else the id.
     */
    @Nullable
    public String getLabel() {
        if (name != null) {
            return name;
        }
        if (language != null) {
            return language;
        }
        return getId();
    }

    /**
     * Bits per second, or -1 when unknown.
     */
    public int getBitrate() {
        return format != null ? format.bitrate : Format.NO_VALUE;
    }

    @Nullable
    public String getCodecs() {
        return format != null ? format.codecs : null;
    }

    public int getAudioChannels() {
        return format != null ? format.channelCount : Format.NO_VALUE;
    }

    /**
     * Samples per second, or -1 when unknown.
     */
    public float getAudioSamplingRate() {
        return format != null ? format.sampleRate : Format.NO_VALUE;
    }

    /**
     * The format's role flags (C.ROLE_FLAG_*), 0 without a format.
     */
    public int getRoleFlags() {
        return format != null ? format.roleFlags : 0;
    }

    /**
     * The format's selection flags (C.SELECTION_FLAG_*), 0 without a format.
     */
    public int getSelectionFlags() {
        return format != null ? format.selectionFlags : 0;
    }

    @Nullable
    public DrmInitData getDrmInitData() {
        return format != null ? format.drmInitData : null;
    }

    @Nullable
    public Drm getDrm() {
        return drm;
    }

    public void setDrm(@Nullable Drm drm) {
        this.drm = drm;
    }

    /**
     * Whether the device has a decoder for this track's MIME type.
     *
     * @throws MediaCodecUtil.DecoderQueryException if the decoders cannot be queried.
     */
    public boolean isSupportedCodec() throws MediaCodecUtil.DecoderQueryException {
        if (mimeType == null) {
            return false;
        }
        return !MediaCodecUtil.getDecoderInfos(mimeType, false, false).isEmpty();
    }

    @NonNull
    @Override
    public String toString() {
        return "AudioTrack{id=" + getId() + ", language=" + language + ", mimeType=" + mimeType
                + ", bitrate=" + getBitrate() + ", group=" + getOriginalGroupIndex() + ", track=" + getOriginalTrackIndex() + "}";
    }
}
