/*
 * Settings of the adaptive video quality selection (VideoTrackSelection). method picks the
 * algorithm: 4 the common ABR library, 3 flipping, 2 iterating, anything else the bandwidth-based
 * one. The first quality is chosen by initialTrackSelection (-1 by bandwidth, -1000 the lowest,
 * -2000 the highest, otherwise an index) and may be kept for good (keepInitialSelection); a
 * manualSelection format fixes the quality. The bandwidth estimate starts at maxInitialBitrate and
 * only bandwidthFraction of it is used; the remaining values tune the meters, the switching
 * hysteresis and the common ABR library. Immutable, changed through update() and its Builder,
 * carried in PlayerConfig as a Parcelable and compared by value. Only the fields of the manual
 * format that identify a quality (size, bitrate, codecs, frame rate, id, MIME type) are parcelled.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;

import java.util.Objects;

/**
 * Configuration of the adaptive bitrate selection.
 */
public final class AbrConfiguration implements Parcelable {

    /**
     * Every field is final and is set once, from a Builder or from a Parcel; a changed
     * configuration is a new object made through update(), and this one stays as it is.
     */
    public final int method;
    public final int initialTrackSelection;
    public final boolean keepInitialSelection;
    /**
     * Null in a fresh Builder; equals and hashCode count two different Format objects as the same
     * selection when their identifying fields match.
     */
    @Nullable
    public final Format manualSelection;
    /**
     * Default 800_000; with the default bandwidthFraction of 0.75, the part of the starting
     * estimate used is 800_000 * 0.75 = 600_000.
     */
    public final long maxInitialBitrate;
    public final float bandwidthFraction;
    /**
     * percentileWeight through minSampledBytes, and safeBufferSizeUs through
     * minDegradationSamples, have no Builder setter: they keep the Builder defaults unless the
     * object was read from a Parcel, and update() carries them over unchanged.
     */
    public final int percentileWeight;
    public final float percentile;
    public final long bytesThreshold;
    public final long timeThresholdMs;
    public final long minSampledBytes;
    public final boolean useCMSD;
    /**
     * Defaults are 10_000_000 for this field and 25_000_000 each for the decrease and
     * retain-after-discard durations below; only the first two of the three have Builder setters.
     */
    public final long minDurationForQualityIncreaseUs;
    public final long maxDurationForQualityDecreaseUs;
    public final long minDurationToRetainAfterDiscardUs;
    public final long safeBufferSizeUs;
    public final double downloadTimeFactor;
    public final double degradationPenalty;
    public final double degradationRecovery;
    public final int minDegradationSamples;

    /**
     * Private, so instances come only from Builder.get() or, through CREATOR, from a Parcel; every
     * builder value is copied here, so later builder changes do not reach this object.
     */
    private AbrConfiguration(@NonNull Builder b) {
        method = b.method;
        initialTrackSelection = b.initialTrackSelection;
        keepInitialSelection = b.keepInitialSelection;
        manualSelection = b.manualSelection;
        maxInitialBitrate = b.maxInitialBitrate;
        bandwidthFraction = b.bandwidthFraction;
        percentileWeight = b.percentileWeight;
        percentile = b.percentile;
        bytesThreshold = b.bytesThreshold;
        timeThresholdMs = b.timeThresholdMs;
        minSampledBytes = b.minSampledBytes;
        useCMSD = b.useCMSD;
        minDurationForQualityIncreaseUs = b.minDurationForQualityIncreaseUs;
        maxDurationForQualityDecreaseUs = b.maxDurationForQualityDecreaseUs;
        minDurationToRetainAfterDiscardUs = b.minDurationToRetainAfterDiscardUs;
        safeBufferSizeUs = b.safeBufferSizeUs;
        downloadTimeFactor = b.downloadTimeFactor;
        degradationPenalty = b.degradationPenalty;
        degradationRecovery = b.degradationRecovery;
        minDegradationSamples = b.minDegradationSamples;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order or the
     * type of one read in only one of the two shifts every later read onto the wrong bytes.
     */
    protected AbrConfiguration(@NonNull Parcel in) {
        method = in.readInt();
        initialTrackSelection = in.readInt();
        // Booleans travel as ints, 1 for true and 0 for false; any non-zero value reads as true.
        keepInitialSelection = in.readInt() != 0;
        // The preceding int tells whether a format follows; with 0 the selection is null and no
        // format values are read.
        manualSelection = in.readInt() != 0 ? readFormat(in) : null;
        maxInitialBitrate = in.readLong();
        bandwidthFraction = in.readFloat();
        percentileWeight = in.readInt();
        percentile = in.readFloat();
        bytesThreshold = in.readLong();
        timeThresholdMs = in.readLong();
        minSampledBytes = in.readLong();
        useCMSD = in.readInt() != 0;
        minDurationForQualityIncreaseUs = in.readLong();
        maxDurationForQualityDecreaseUs = in.readLong();
        minDurationToRetainAfterDiscardUs = in.readLong();
        safeBufferSizeUs = in.readLong();
        downloadTimeFactor = in.readDouble();
        degradationPenalty = in.readDouble();
        degradationRecovery = in.readDouble();
        minDegradationSamples = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeInt(method);
        dest.writeInt(initialTrackSelection);
        dest.writeInt(keepInitialSelection ? 1 : 0);
        // The presence flag lets the reader skip readFormat for a null selection; without it the
        // reader could not tell whether the next values belong to a format or to
        // maxInitialBitrate.
        dest.writeInt(manualSelection != null ? 1 : 0);
        if (manualSelection != null) {
            writeFormat(dest, manualSelection);
        }
        dest.writeLong(maxInitialBitrate);
        dest.writeFloat(bandwidthFraction);
        dest.writeInt(percentileWeight);
        dest.writeFloat(percentile);
        dest.writeLong(bytesThreshold);
        dest.writeLong(timeThresholdMs);
        dest.writeLong(minSampledBytes);
        dest.writeInt(useCMSD ? 1 : 0);
        dest.writeLong(minDurationForQualityIncreaseUs);
        dest.writeLong(maxDurationForQualityDecreaseUs);
        dest.writeLong(minDurationToRetainAfterDiscardUs);
        dest.writeLong(safeBufferSizeUs);
        dest.writeDouble(downloadTimeFactor);
        dest.writeDouble(degradationPenalty);
        dest.writeDouble(degradationRecovery);
        dest.writeInt(minDegradationSamples);
    }

    /**
     * Writes eight values in the order readFormat reads them: three strings, four ints and a
     * float; no other Format field is written, so those are lost in transit.
     */
    private static void writeFormat(@NonNull Parcel dest, @NonNull Format format) {
        dest.writeString(format.id);
        dest.writeString(format.sampleMimeType);
        dest.writeString(format.codecs);
        dest.writeInt(format.averageBitrate);
        dest.writeInt(format.peakBitrate);
        dest.writeInt(format.width);
        dest.writeInt(format.height);
        dest.writeFloat(format.frameRate);
    }

    @NonNull
    private static Format readFormat(@NonNull Parcel in) {
        // Builds a fresh Format from the eight values; every field not set here keeps its
        // Format.Builder default, so the unparcelled copy can differ from the original outside
        // these eight.
        return new Format.Builder()
                .setId(in.readString())
                .setSampleMimeType(in.readString())
                .setCodecs(in.readString())
                .setAverageBitrate(in.readInt())
                .setPeakBitrate(in.readInt())
                .setWidth(in.readInt())
                .setHeight(in.readInt())
                .setFrameRate(in.readFloat())
                .build();
    }

    /**
     * 0 because nothing written here is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Delegates to the Parcel constructor; newArray only allocates the array.
     */
    public static final Creator<AbrConfiguration> CREATOR = new Creator<AbrConfiguration>() {
        @Override
        public AbrConfiguration createFromParcel(Parcel in) {
            return new AbrConfiguration(in);
        }

        @Override
        public AbrConfiguration[] newArray(int size) {
            return new AbrConfiguration[size];
        }
    };

    /**
     * A builder holding this configuration's values, to derive a changed copy.
     */
    @NonNull
    public Builder update() {
        // The Builder starts from all twenty values of this object, so only the values then set on
        // it differ in the configuration it builds.
        return new Builder(this);
    }

    /**
     * The manual format is compared by the fields that identify a quality.
     */
    private static boolean sameFormat(@Nullable Format a, @Nullable Format b) {
        // The same reference or two nulls count as equal; exactly one null does not.
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Compares bitrate rather than averageBitrate or peakBitrate, and ignores every other
        // Format field, so formats matching in these seven fields are the same selection.
        return a.width == b.width && a.height == b.height && a.bitrate == b.bitrate
                && Float.compare(a.frameRate, b.frameRate) == 0 && Objects.equals(a.codecs, b.codecs)
                && Objects.equals(a.id, b.id) && Objects.equals(a.sampleMimeType, b.sampleMimeType);
    }

    /**
     * Compares all twenty fields; floats and doubles go through Float.compare and Double.compare,
     * so NaN equals NaN while 0.0 and -0.0 differ, which matches the bit-based hashes in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbrConfiguration that = (AbrConfiguration) o;
        return method == that.method
                && initialTrackSelection == that.initialTrackSelection
                && keepInitialSelection == that.keepInitialSelection
                && sameFormat(manualSelection, that.manualSelection)
                && maxInitialBitrate == that.maxInitialBitrate
                && Float.compare(bandwidthFraction, that.bandwidthFraction) == 0
                && percentileWeight == that.percentileWeight
                && Float.compare(percentile, that.percentile) == 0
                && bytesThreshold == that.bytesThreshold
                && timeThresholdMs == that.timeThresholdMs
                && minSampledBytes == that.minSampledBytes
                && useCMSD == that.useCMSD
                && minDurationForQualityIncreaseUs == that.minDurationForQualityIncreaseUs
                && maxDurationForQualityDecreaseUs == that.maxDurationForQualityDecreaseUs
                && minDurationToRetainAfterDiscardUs == that.minDurationToRetainAfterDiscardUs
                && safeBufferSizeUs == that.safeBufferSizeUs
                && Double.compare(downloadTimeFactor, that.downloadTimeFactor) == 0
                && Double.compare(degradationPenalty, that.degradationPenalty) == 0
                && Double.compare(degradationRecovery, that.degradationRecovery) == 0
                && minDegradationSamples == that.minDegradationSamples;
    }

    /**
     * Hashes the manual format by width, height, bitrate and codecs only, a subset of what
     * sameFormat compares, so configurations that equals accepts get the same hash.
     */
    @Override
    public int hashCode() {
        int result = method;
        result = 31 * result + initialTrackSelection;
        result = 31 * result + (keepInitialSelection ? 1 : 0);
        result = 31 * result + (manualSelection != null
                ? Objects.hash(manualSelection.width, manualSelection.height, manualSelection.bitrate, manualSelection.codecs)
                : 0);
        result = 31 * result + Long.valueOf(maxInitialBitrate).hashCode();
        result = 31 * result + Float.floatToIntBits(bandwidthFraction);
        result = 31 * result + percentileWeight;
        result = 31 * result + Float.floatToIntBits(percentile);
        result = 31 * result + Long.valueOf(bytesThreshold).hashCode();
        result = 31 * result + Long.valueOf(timeThresholdMs).hashCode();
        result = 31 * result + Long.valueOf(minSampledBytes).hashCode();
        result = 31 * result + (useCMSD ? 1 : 0);
        result = 31 * result + Long.valueOf(minDurationForQualityIncreaseUs).hashCode();
        result = 31 * result + Long.valueOf(maxDurationForQualityDecreaseUs).hashCode();
        result = 31 * result + Long.valueOf(minDurationToRetainAfterDiscardUs).hashCode();
        result = 31 * result + Long.valueOf(safeBufferSizeUs).hashCode();
        result = 31 * result + Double.valueOf(downloadTimeFactor).hashCode();
        result = 31 * result + Double.valueOf(degradationPenalty).hashCode();
        result = 31 * result + Double.valueOf(degradationRecovery).hashCode();
        result = 31 * result + minDegradationSamples;
        return result;
    }

    /**
     * Shows only the first six fields, the manual format as its bitrate or "none"; configurations
     * that differ only in later fields print alike.
     */
    @NonNull
    @Override
    public String toString() {
        return "AbrConfiguration{method=" + method + ", initialTrackSelection=" + initialTrackSelection
                + ", keepInitialSelection=" + keepInitialSelection + ", manualSelection=" + (manualSelection != null ? manualSelection.bitrate : "none")
                + ", maxInitialBitrate=" + maxInitialBitrate + ", bandwidthFraction=" + bandwidthFraction + "}";
    }

    public static final class Builder {
        /**
         * With method 1 a fresh Builder picks the bandwidth-based algorithm, since only 2, 3 and 4
         * select the others.
         */
        private int method = 1;
        /**
         * -1 together with keepInitialSelection false: the first quality is chosen by bandwidth
         * and is not kept for good.
         */
        private int initialTrackSelection = -1;
        private boolean keepInitialSelection;
        @Nullable
        private Format manualSelection;
        private long maxInitialBitrate = 800_000;
        private float bandwidthFraction = 0.75f;
        private int percentileWeight = 2000;
        private float percentile = 0.5f;
        /**
         * 512 * 1024 = 524,288 here and 128 * 1024 = 131,072 for minSampledBytes; both products
         * fit easily in an int before widening to long.
         */
        private long bytesThreshold = 512 * 1024;
        private long timeThresholdMs = 2000;
        private long minSampledBytes = 128 * 1024;
        private boolean useCMSD;
        private long minDurationForQualityIncreaseUs = 10_000_000;
        private long maxDurationForQualityDecreaseUs = 25_000_000;
        private long minDurationToRetainAfterDiscardUs = 25_000_000;
        private long safeBufferSizeUs = 5_000_000;
        private double downloadTimeFactor = 1.0;
        private double degradationPenalty = 0.2;
        private double degradationRecovery = 0.05;
        private int minDegradationSamples = 3;

        /**
         * Starts from the defaults above; update() uses the private copying constructor instead.
         */
        public Builder() {
        }

        /**
         * Copies every field, the manual Format as the same reference rather than a copy.
         */
        private Builder(@NonNull AbrConfiguration c) {
            method = c.method;
            initialTrackSelection = c.initialTrackSelection;
            keepInitialSelection = c.keepInitialSelection;
            manualSelection = c.manualSelection;
            maxInitialBitrate = c.maxInitialBitrate;
            bandwidthFraction = c.bandwidthFraction;
            percentileWeight = c.percentileWeight;
            percentile = c.percentile;
            bytesThreshold = c.bytesThreshold;
            timeThresholdMs = c.timeThresholdMs;
            minSampledBytes = c.minSampledBytes;
            useCMSD = c.useCMSD;
            minDurationForQualityIncreaseUs = c.minDurationForQualityIncreaseUs;
            maxDurationForQualityDecreaseUs = c.maxDurationForQualityDecreaseUs;
            minDurationToRetainAfterDiscardUs = c.minDurationToRetainAfterDiscardUs;
            safeBufferSizeUs = c.safeBufferSizeUs;
            downloadTimeFactor = c.downloadTimeFactor;
            degradationPenalty = c.degradationPenalty;
            degradationRecovery = c.degradationRecovery;
            minDegradationSamples = c.minDegradationSamples;
        }

        /**
         * @param method 4 common ABR library, 3 flipping, 2 iterating, otherwise bandwidth based.
         */
        @NonNull
        public Builder method(int method) {
            this.method = method;
            return this;
        }

        /**
         * @param initialTrackSelection -1 by bandwidth, -1000 lowest, -2000 highest, otherwise an
         *                              index into the qualities.
         * @param keep                  whether the initial quality is kept for good.
         */
        @NonNull
        public Builder initialTrackSelection(int initialTrackSelection, boolean keep) {
            // Sets the index and the keep flag together, so a caller changing only the index must
            // pass the current keep value or the flag is overwritten.
            this.initialTrackSelection = initialTrackSelection;
            this.keepInitialSelection = keep;
            return this;
        }

        /**
         * @param format the format of the quality to play, or null for adaptive selection.
         */
        @NonNull
        public Builder manualSelection(@Nullable Format format) {
            this.manualSelection = format;
            return this;
        }

        @NonNull
        public Builder maxInitialBitrate(long maxInitialBitrate) {
            this.maxInitialBitrate = maxInitialBitrate;
            return this;
        }

        @NonNull
        public Builder bandwidthFraction(float bandwidthFraction) {
            // Stored as given with no range check; the default 0.75 uses three quarters of the
            // estimate.
            this.bandwidthFraction = bandwidthFraction;
            return this;
        }

        @NonNull
        public Builder useCMSD(boolean useCMSD) {
            this.useCMSD = useCMSD;
            return this;
        }

        @NonNull
        public Builder minDurationForQualityIncreaseUs(long minDurationForQualityIncreaseUs) {
            this.minDurationForQualityIncreaseUs = minDurationForQualityIncreaseUs;
            return this;
        }

        @NonNull
        public Builder maxDurationForQualityDecreaseUs(long maxDurationForQualityDecreaseUs) {
            this.maxDurationForQualityDecreaseUs = maxDurationForQualityDecreaseUs;
            return this;
        }

        @NonNull
        public AbrConfiguration get() {
            // Each call builds a new object from the current values, so the Builder can be changed
            // and reused without touching configurations already built.
            return new AbrConfiguration(this);
        }
    }
}
