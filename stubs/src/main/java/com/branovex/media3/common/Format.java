/* Stand-in for the media3 fork's Format (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Describes one media track: container and sample types, codecs, video and audio properties. */
public final class Format {

    /** Value of an int or float field that is not known. */
    public static final int NO_VALUE = -1;
    /** subsampleOffsetUs meaning sample times are already relative to their container. */
    public static final long OFFSET_SAMPLE_RELATIVE = Long.MAX_VALUE;

    @Nullable public final String id;
    @Nullable public final String label;
    @Nullable public final String language;
    public final int selectionFlags;
    public final int roleFlags;
    public final int averageBitrate;
    public final int peakBitrate;
    /** The peak bitrate if known, otherwise the average one. */
    public final int bitrate;
    @Nullable public final String codecs;
    @Nullable public final Metadata metadata;
    @Nullable public final String containerMimeType;
    @Nullable public final String sampleMimeType;
    public final int maxInputSize;
    public final List<byte[]> initializationData;
    @Nullable public final DrmInitData drmInitData;
    public final long subsampleOffsetUs;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int rotationDegrees;
    public final float pixelWidthHeightRatio;
    @Nullable public final ColorInfo colorInfo;
    public final int channelCount;
    public final int sampleRate;
    public final int pcmEncoding;
    public final int encoderDelay;
    public final int encoderPadding;
    public final int accessibilityChannel;

    /** Builds Formats; every field starts unknown (NO_VALUE / null). */
    public static final class Builder {
        @Nullable private String id;
        @Nullable private String label;
        @Nullable private String language;
        private int selectionFlags;
        private int roleFlags;
        private int averageBitrate = NO_VALUE;
        private int peakBitrate = NO_VALUE;
        @Nullable private String codecs;
        @Nullable private Metadata metadata;
        @Nullable private String containerMimeType;
        @Nullable private String sampleMimeType;
        private int maxInputSize = NO_VALUE;
        @Nullable private List<byte[]> initializationData;
        @Nullable private DrmInitData drmInitData;
        private long subsampleOffsetUs = OFFSET_SAMPLE_RELATIVE;
        private int width = NO_VALUE;
        private int height = NO_VALUE;
        private float frameRate = NO_VALUE;
        private int rotationDegrees;
        private float pixelWidthHeightRatio = 1f;
        @Nullable private ColorInfo colorInfo;
        private int channelCount = NO_VALUE;
        private int sampleRate = NO_VALUE;
        private int pcmEncoding = NO_VALUE;
        private int encoderDelay;
        private int encoderPadding;
        private int accessibilityChannel = NO_VALUE;

        public Builder() {
        }

        private Builder(Format f) {
            id = f.id;
            label = f.label;
            language = f.language;
            selectionFlags = f.selectionFlags;
            roleFlags = f.roleFlags;
            averageBitrate = f.averageBitrate;
            peakBitrate = f.peakBitrate;
            codecs = f.codecs;
            metadata = f.metadata;
            containerMimeType = f.containerMimeType;
            sampleMimeType = f.sampleMimeType;
            maxInputSize = f.maxInputSize;
            initializationData = f.initializationData;
            drmInitData = f.drmInitData;
            subsampleOffsetUs = f.subsampleOffsetUs;
            width = f.width;
            height = f.height;
            frameRate = f.frameRate;
            rotationDegrees = f.rotationDegrees;
            pixelWidthHeightRatio = f.pixelWidthHeightRatio;
            colorInfo = f.colorInfo;
            channelCount = f.channelCount;
            sampleRate = f.sampleRate;
            pcmEncoding = f.pcmEncoding;
            encoderDelay = f.encoderDelay;
            encoderPadding = f.encoderPadding;
            accessibilityChannel = f.accessibilityChannel;
        }

        public Builder setId(@Nullable String id) {
            this.id = id;
            return this;
        }

        public Builder setId(int id) {
            this.id = Integer.toString(id);
            return this;
        }

        public Builder setLabel(@Nullable String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(@Nullable String language) {
            this.language = language;
            return this;
        }

        public Builder setSelectionFlags(int selectionFlags) {
            this.selectionFlags = selectionFlags;
            return this;
        }

        public Builder setRoleFlags(int roleFlags) {
            this.roleFlags = roleFlags;
            return this;
        }

        public Builder setAverageBitrate(int averageBitrate) {
            this.averageBitrate = averageBitrate;
            return this;
        }

        public Builder setPeakBitrate(int peakBitrate) {
            this.peakBitrate = peakBitrate;
            return this;
        }

        public Builder setCodecs(@Nullable String codecs) {
            this.codecs = codecs;
            return this;
        }

        public Builder setMetadata(@Nullable Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setContainerMimeType(@Nullable String containerMimeType) {
            this.containerMimeType = containerMimeType;
            return this;
        }

        public Builder setSampleMimeType(@Nullable String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setMaxInputSize(int maxInputSize) {
            this.maxInputSize = maxInputSize;
            return this;
        }

        public Builder setInitializationData(@Nullable List<byte[]> initializationData) {
            this.initializationData = initializationData;
            return this;
        }

        public Builder setDrmInitData(@Nullable DrmInitData drmInitData) {
            this.drmInitData = drmInitData;
            return this;
        }

        public Builder setSubsampleOffsetUs(long subsampleOffsetUs) {
            this.subsampleOffsetUs = subsampleOffsetUs;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFrameRate(float frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setRotationDegrees(int rotationDegrees) {
            this.rotationDegrees = rotationDegrees;
            return this;
        }

        public Builder setPixelWidthHeightRatio(float pixelWidthHeightRatio) {
            this.pixelWidthHeightRatio = pixelWidthHeightRatio;
            return this;
        }

        public Builder setColorInfo(@Nullable ColorInfo colorInfo) {
            this.colorInfo = colorInfo;
            return this;
        }

        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setPcmEncoding(int pcmEncoding) {
            this.pcmEncoding = pcmEncoding;
            return this;
        }

        public Builder setEncoderDelay(int encoderDelay) {
            this.encoderDelay = encoderDelay;
            return this;
        }

        public Builder setEncoderPadding(int encoderPadding) {
            this.encoderPadding = encoderPadding;
            return this;
        }

        public Builder setAccessibilityChannel(int accessibilityChannel) {
            this.accessibilityChannel = accessibilityChannel;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }

    private Format(Builder b) {
        id = b.id;
        label = b.label;
        // Copied as given; Media3's Format passes the language through Util.normalizeLanguageCode,
        // so the same input can yield a different language string, and a different equals result,
        // there.
        language = b.language;
        selectionFlags = b.selectionFlags;
        roleFlags = b.roleFlags;
        averageBitrate = b.averageBitrate;
        peakBitrate = b.peakBitrate;
        bitrate = peakBitrate != NO_VALUE ? peakBitrate : averageBitrate;
        codecs = b.codecs;
        metadata = b.metadata;
        containerMimeType = b.containerMimeType;
        sampleMimeType = b.sampleMimeType;
        maxInputSize = b.maxInputSize;
        initializationData = b.initializationData == null
                ? Collections.emptyList() : b.initializationData;
        drmInitData = b.drmInitData;
        subsampleOffsetUs = b.subsampleOffsetUs;
        width = b.width;
        height = b.height;
        frameRate = b.frameRate;
        // rotationDegrees, and encoderDelay and encoderPadding below, are copied even when they
        // are NO_VALUE, so setEncoderDelay(Format.NO_VALUE) leaves -1 here; Media3's Format
        // replaces NO_VALUE with 0 in these three fields.
        rotationDegrees = b.rotationDegrees;
        // A ratio set to NO_VALUE stays -1.0f here, while Media3's Format replaces it with 1.
        pixelWidthHeightRatio = b.pixelWidthHeightRatio;
        colorInfo = b.colorInfo;
        channelCount = b.channelCount;
        sampleRate = b.sampleRate;
        pcmEncoding = b.pcmEncoding;
        encoderDelay = b.encoderDelay;
        encoderPadding = b.encoderPadding;
        accessibilityChannel = b.accessibilityChannel;
    }

    // Factories kept from the older engine API.

    public static Format createVideoSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int maxInputSize, int width, int height,
            float frameRate, @Nullable List<byte[]> initializationData,
            @Nullable DrmInitData drmInitData) {
        return new Builder().setId(id).setSampleMimeType(sampleMimeType).setCodecs(codecs)
                .setAverageBitrate(bitrate).setPeakBitrate(bitrate).setMaxInputSize(maxInputSize)
                .setWidth(width).setHeight(height).setFrameRate(frameRate)
                .setInitializationData(initializationData).setDrmInitData(drmInitData).build();
    }

    public static Format createAudioSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int maxInputSize, int channelCount, int sampleRate,
            @Nullable List<byte[]> initializationData, @Nullable DrmInitData drmInitData,
            int selectionFlags, @Nullable String language) {
        return new Builder().setId(id).setSampleMimeType(sampleMimeType).setCodecs(codecs)
                .setAverageBitrate(bitrate).setPeakBitrate(bitrate).setMaxInputSize(maxInputSize)
                .setChannelCount(channelCount).setSampleRate(sampleRate)
                .setInitializationData(initializationData).setDrmInitData(drmInitData)
                .setSelectionFlags(selectionFlags).setLanguage(language).build();
    }

    public static Format createTextSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int selectionFlags, @Nullable String language,
            int accessibilityChannel, @Nullable DrmInitData drmInitData) {
        return new Builder().setId(id).setSampleMimeType(sampleMimeType).setCodecs(codecs)
                .setAverageBitrate(bitrate).setPeakBitrate(bitrate).setSelectionFlags(selectionFlags)
                .setLanguage(language).setAccessibilityChannel(accessibilityChannel)
                .setDrmInitData(drmInitData).build();
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    /** width * height, or NO_VALUE when either is unknown. */
    public int getPixelCount() {
        return width == NO_VALUE || height == NO_VALUE ? NO_VALUE : width * height;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + containerMimeType + ", " + sampleMimeType + ", "
                + codecs + ", " + bitrate + ", " + language + ", [" + width + ", " + height + ", "
                + frameRate + "], [" + channelCount + ", " + sampleRate + "])";
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Format o = (Format) obj;
        if (initializationData.size() != o.initializationData.size()) {
            return false;
        }
        for (int i = 0; i < initializationData.size(); i++) {
            if (!java.util.Arrays.equals(initializationData.get(i), o.initializationData.get(i))) {
                return false;
            }
        }
        return selectionFlags == o.selectionFlags && roleFlags == o.roleFlags
                && averageBitrate == o.averageBitrate && peakBitrate == o.peakBitrate
                && maxInputSize == o.maxInputSize && subsampleOffsetUs == o.subsampleOffsetUs
                && width == o.width && height == o.height
                && Float.compare(frameRate, o.frameRate) == 0 && rotationDegrees == o.rotationDegrees
                && Float.compare(pixelWidthHeightRatio, o.pixelWidthHeightRatio) == 0
                && channelCount == o.channelCount && sampleRate == o.sampleRate
                && pcmEncoding == o.pcmEncoding && encoderDelay == o.encoderDelay
                && encoderPadding == o.encoderPadding && accessibilityChannel == o.accessibilityChannel
                && Objects.equals(id, o.id) && Objects.equals(label, o.label)
                && Objects.equals(language, o.language) && Objects.equals(codecs, o.codecs)
                && Objects.equals(metadata, o.metadata)
                && Objects.equals(containerMimeType, o.containerMimeType)
                && Objects.equals(sampleMimeType, o.sampleMimeType)
                && Objects.equals(drmInitData, o.drmInitData) && Objects.equals(colorInfo, o.colorInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, label, language, selectionFlags, roleFlags, averageBitrate, peakBitrate,
                codecs, containerMimeType, sampleMimeType, maxInputSize, width, height, frameRate,
                channelCount, sampleRate, accessibilityChannel);
    }
}
