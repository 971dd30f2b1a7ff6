/*
 * The buffering thresholds of a player: how much media the load control keeps ahead of the
 * playback position (at least lowMediaTimeMs, at most highMediaTimeMs), how much must be buffered
 * before playback starts (minPlaybackStartMs) or resumes after a stall (minRebufferStartMs), how
 * much played media is kept behind the position (backBufferDurationMs), and whether the audio and
 * video MediaCodec renderers yield their feed loop. It is a mutable value object: the controller
 * keeps one instance and apply() copies another configuration into it. It travels in PlayerConfig
 * as a Parcelable and compares by value.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Buffer configuration of the player.
 */
public class BufferConfiguration implements Parcelable {

    public static final int DEFAULT_LOW_MEDIA_TIME_MS = 15000;
    public static final int DEFAULT_HIGH_MEDIA_TIME_MS = 30000;
    public static final int DEFAULT_MIN_PLAYBACK_START_MS = 2500;
    public static final int DEFAULT_MIN_REBUFFER_START_MS = 5000;
    public static final int DEFAULT_BACK_BUFFER_DURATION_MS = 0;

    /**
     * Below this much buffered media the player always loads.
     */
    public int lowMediaTimeMs = DEFAULT_LOW_MEDIA_TIME_MS;
    /**
     * At this much buffered media the player stops loading.
     */
    public int highMediaTimeMs = DEFAULT_HIGH_MEDIA_TIME_MS;
    /**
     * Buffered media needed to start playback.
     */
    public int minPlaybackStartMs = DEFAULT_MIN_PLAYBACK_START_MS;
    /**
     * Buffered media needed to resume playback after the buffer ran empty.
     */
    public int minRebufferStartMs = DEFAULT_MIN_REBUFFER_START_MS;
    /**
     * Played media kept behind the playback position, so short seeks back need no new load.
     */
    public int backBufferDurationMs = DEFAULT_BACK_BUFFER_DURATION_MS;
    /**
     * Whether the audio MediaCodec renderer yields its feed loop.
     */
    public boolean audioFeedYieldEnabled = true;
    /**
     * Whether the video MediaCodec renderer yields its feed loop.
     */
    public boolean videoFeedYieldEnabled = true;

    /**
     * A configuration with the default values.
     */
    public BufferConfiguration() {
    }

    protected BufferConfiguration(@NonNull Parcel in) {
        lowMediaTimeMs = in.readInt();
        highMediaTimeMs = in.readInt();
        minPlaybackStartMs = in.readInt();
        minRebufferStartMs = in.readInt();
        backBufferDurationMs = in.readInt();
        audioFeedYieldEnabled = in.readInt() != 0;
        videoFeedYieldEnabled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeInt(lowMediaTimeMs);
        dest.writeInt(highMediaTimeMs);
        dest.writeInt(minPlaybackStartMs);
        dest.writeInt(minRebufferStartMs);
        dest.writeInt(backBufferDurationMs);
        dest.writeInt(audioFeedYieldEnabled ? 1 : 0);
        dest.writeInt(videoFeedYieldEnabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BufferConfiguration> CREATOR = new Creator<BufferConfiguration>() {
        @Override
        public BufferConfiguration createFromParcel(Parcel in) {
            return new BufferConfiguration(in);
        }

        @Override
        public BufferConfiguration[] newArray(int size) {
            return new BufferConfiguration[size];
        }
    };

    /**
     * Copies every value of the given configuration into this one; null leaves this one as it
     * is.
     */
    public void apply(@Nullable BufferConfiguration other) {
        if (other == null) {
            return;
        }
        lowMediaTimeMs = other.lowMediaTimeMs;
        highMediaTimeMs = other.highMediaTimeMs;
        minPlaybackStartMs = other.minPlaybackStartMs;
        minRebufferStartMs = other.minRebufferStartMs;
        backBufferDurationMs = other.backBufferDurationMs;
        audioFeedYieldEnabled = other.audioFeedYieldEnabled;
        videoFeedYieldEnabled = other.videoFeedYieldEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BufferConfiguration that = (BufferConfiguration) o;
        return lowMediaTimeMs == that.lowMediaTimeMs
                && highMediaTimeMs == that.highMediaTimeMs
                && minPlaybackStartMs == that.minPlaybackStartMs
                && minRebufferStartMs == that.minRebufferStartMs
                && backBufferDurationMs == that.backBufferDurationMs
                && audioFeedYieldEnabled == that.audioFeedYieldEnabled
                && videoFeedYieldEnabled == that.videoFeedYieldEnabled;
    }

    @Override
    public int hashCode() {
        int result = lowMediaTimeMs;
        result = 31 * result + highMediaTimeMs;
        result = 31 * result + minPlaybackStartMs;
        result = 31 * result + minRebufferStartMs;
        result = 31 * result + backBufferDurationMs;
        result = 31 * result + (audioFeedYieldEnabled ? 1 : 0);
        result = 31 * result + (videoFeedYieldEnabled ? 1 : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "BufferConfiguration{low=" + lowMediaTimeMs + "ms, high=" + highMediaTimeMs
                + "ms, playbackStart=" + minPlaybackStartMs + "ms, rebufferStart=" + minRebufferStartMs
                + "ms, backBuffer=" + backBufferDurationMs + "ms, audioFeedYield=" + audioFeedYieldEnabled
                + ", videoFeedYield=" + videoFeedYieldEnabled + "}";
    }

    /**
     * Builds a configuration, starting from the defaults.
     */
    public static class Builder {
        @NonNull
        private final BufferConfiguration configuration = new BufferConfiguration();

        public Builder() {
        }

        /**
         * @return a new configuration with the builder's values.
         */
        @NonNull
        public BufferConfiguration get() {
            BufferConfiguration result = new BufferConfiguration();
            result.apply(configuration);
            return result;
        }
    }
}
