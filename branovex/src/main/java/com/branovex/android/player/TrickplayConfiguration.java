/*
 * How the player plays at a speed other than 1 (fast forward, slow motion, live catch-up). In
 * DECODER mode the decoder runs faster; in SEEK mode the player pauses and seeks ahead at most
 * maxSeekFps times a second, waiting up to seekModeFrameRenderedTimeoutMs for each frame. Audio is
 * switched off unless keepAudioEnabled. The video selection may move to trick-play tracks
 * (preferTrickPlayTracks, also to tracks that reference no main track with
 * forceUnreferencedTrickPlayTracks), to a given quality (trickplayTrack) or to the quality under
 * maxTrackBitrate (0 the lowest, Integer.MAX_VALUE the highest). DASH callback events can stay on
 * while not at speed 1. Immutable, built with Builder, carried in PlayerConfig as a Parcelable; the
 * chosen trickplayTrack is runtime data of the current content and is not parcelled.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.VideoTrackQuality;

/**
 * Trick play configuration.
 */
public final class TrickplayConfiguration implements Parcelable {

    /**
     * How a speed other than 1 is achieved.
     */
    public enum SpeedupMode {
        /** Seek ahead repeatedly while paused. */
        SEEK,
        /** Let the decoder play faster. */
        DECODER
    }

    public static final float DEFAULT_SPEED = 1f;
    public static final float DEFAULT_MAX_SEEK_FPS = 4f;
    public static final long DEFAULT_SEEK_MODE_FRAME_RENDERED_TIMEOUT_MS = 1000;

    public final float speed;
    @NonNull
    public final SpeedupMode speedupMode;
    public final boolean keepAudioEnabled;
    public final boolean preferTrickPlayTracks;
    public final boolean forceUnreferencedTrickPlayTracks;
    /**
     * The quality to play in trick play, or null to choose by maxTrackBitrate.
     */
    @Nullable
    public final VideoTrackQuality trickplayTrack;
    /**
     * 0 selects the lowest quality, Integer.MAX_VALUE the highest, any other value the highest
     * quality not above it.
     */
    public final int maxTrackBitrate;
    public final boolean keepDashEventCallbackEnabled;
    /**
     * SEEK mode: the highest number of seeks per second.
     */
    public final float maxSeekFps;
    /**
     * SEEK mode: how long to wait for a frame after a seek before seeking on.
     */
    public final long seekModeFrameRenderedTimeoutMs;

    /**
     * The default configuration: speed 1 in DECODER mode, audio off in trick play, no trick-play
     * tracks preferred.
     */
    public TrickplayConfiguration() {
        this(new Builder());
    }

    private TrickplayConfiguration(@NonNull Builder b) {
        this.speed = b.speed;
        this.speedupMode = b.speedupMode;
        this.keepAudioEnabled = b.keepAudioEnabled;
        this.preferTrickPlayTracks = b.preferTrickPlayTracks;
        this.forceUnreferencedTrickPlayTracks = b.forceUnreferencedTrickPlayTracks;
        this.trickplayTrack = b.trickplayTrack;
        this.maxTrackBitrate = b.maxTrackBitrate;
        this.keepDashEventCallbackEnabled = b.keepDashEventCallbackEnabled;
        this.maxSeekFps = b.maxSeekFps;
        this.seekModeFrameRenderedTimeoutMs = b.seekModeFrameRenderedTimeoutMs;
    }

    protected TrickplayConfiguration(@NonNull Parcel in) {
        this.speed = in.readFloat();
        this.speedupMode = SpeedupMode.values()[in.readInt()];
        this.keepAudioEnabled = in.readInt() != 0;
        this.preferTrickPlayTracks = in.readInt() != 0;
        this.forceUnreferencedTrickPlayTracks = in.readInt() != 0;
        this.trickplayTrack = null;
        this.maxTrackBitrate = in.readInt();
        this.keepDashEventCallbackEnabled = in.readInt() != 0;
        this.maxSeekFps = in.readFloat();
        this.seekModeFrameRenderedTimeoutMs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads; trickplayTrack is not written.
        dest.writeFloat(speed);
        dest.writeInt(speedupMode.ordinal());
        dest.writeInt(keepAudioEnabled ? 1 : 0);
        dest.writeInt(preferTrickPlayTracks ? 1 : 0);
        dest.writeInt(forceUnreferencedTrickPlayTracks ? 1 : 0);
        dest.writeInt(maxTrackBitrate);
        dest.writeInt(keepDashEventCallbackEnabled ? 1 : 0);
        dest.writeFloat(maxSeekFps);
        dest.writeLong(seekModeFrameRenderedTimeoutMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrickplayConfiguration> CREATOR = new Creator<TrickplayConfiguration>() {
        @Override
        public TrickplayConfiguration createFromParcel(Parcel in) {
            return new TrickplayConfiguration(in);
        }

        @Override
        public TrickplayConfiguration[] newArray(int size) {
            return new TrickplayConfiguration[size];
        }
    };

    /**
     * A configuration is valid with a positive speed and seek rate, a non-negative bitrate limit
     * and frame timeout.
     */
    public boolean isValid() {
        return speed > 0 && maxSeekFps > 0 && maxTrackBitrate >= 0 && seekModeFrameRenderedTimeoutMs >= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrickplayConfiguration that = (TrickplayConfiguration) o;
        return Float.compare(speed, that.speed) == 0
                && speedupMode == that.speedupMode
                && keepAudioEnabled == that.keepAudioEnabled
                && preferTrickPlayTracks == that.preferTrickPlayTracks
                && forceUnreferencedTrickPlayTracks == that.forceUnreferencedTrickPlayTracks
                && trickplayTrack == that.trickplayTrack
                && maxTrackBitrate == that.maxTrackBitrate
                && keepDashEventCallbackEnabled == that.keepDashEventCallbackEnabled
                && Float.compare(maxSeekFps, that.maxSeekFps) == 0
                && seekModeFrameRenderedTimeoutMs == that.seekModeFrameRenderedTimeoutMs;
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(speed);
        result = 31 * result + speedupMode.hashCode();
        result = 31 * result + (keepAudioEnabled ? 1 : 0);
        result = 31 * result + (preferTrickPlayTracks ? 1 : 0);
        result = 31 * result + (forceUnreferencedTrickPlayTracks ? 1 : 0);
        result = 31 * result + System.identityHashCode(trickplayTrack);
        result = 31 * result + maxTrackBitrate;
        result = 31 * result + (keepDashEventCallbackEnabled ? 1 : 0);
        result = 31 * result + Float.floatToIntBits(maxSeekFps);
        result = 31 * result + Long.valueOf(seekModeFrameRenderedTimeoutMs).hashCode();
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "TrickplayConfiguration{speed=" + speed + ", mode=" + speedupMode + ", keepAudio=" + keepAudioEnabled
                + ", preferTrickPlayTracks=" + preferTrickPlayTracks + ", maxTrackBitrate=" + maxTrackBitrate
                + ", maxSeekFps=" + maxSeekFps + "}";
    }

    public static final class Builder {
        private float speed = DEFAULT_SPEED;
        @NonNull
        private SpeedupMode speedupMode = SpeedupMode.DECODER;
        private boolean keepAudioEnabled;
        private boolean preferTrickPlayTracks;
        private boolean forceUnreferencedTrickPlayTracks;
        @Nullable
        private VideoTrackQuality trickplayTrack;
        private int maxTrackBitrate = Integer.MAX_VALUE;
        private boolean keepDashEventCallbackEnabled;
        private float maxSeekFps = DEFAULT_MAX_SEEK_FPS;
        private long seekModeFrameRenderedTimeoutMs = DEFAULT_SEEK_MODE_FRAME_RENDERED_TIMEOUT_MS;

        public Builder() {
        }

        public Builder(@NonNull TrickplayConfiguration copy) {
            speed = copy.speed;
            speedupMode = copy.speedupMode;
            keepAudioEnabled = copy.keepAudioEnabled;
            preferTrickPlayTracks = copy.preferTrickPlayTracks;
            forceUnreferencedTrickPlayTracks = copy.forceUnreferencedTrickPlayTracks;
            trickplayTrack = copy.trickplayTrack;
            maxTrackBitrate = copy.maxTrackBitrate;
            keepDashEventCallbackEnabled = copy.keepDashEventCallbackEnabled;
            maxSeekFps = copy.maxSeekFps;
            seekModeFrameRenderedTimeoutMs = copy.seekModeFrameRenderedTimeoutMs;
        }

        @NonNull
        public Builder speed(float speed) {
            this.speed = speed;
            return this;
        }

        @NonNull
        public Builder speedupMode(@NonNull SpeedupMode speedupMode) {
            this.speedupMode = speedupMode;
            return this;
        }

        @NonNull
        public Builder keepAudioEnabled(boolean keepAudioEnabled) {
            this.keepAudioEnabled = keepAudioEnabled;
            return this;
        }

        @NonNull
        public Builder preferTrickPlayTracks(boolean preferTrickPlayTracks) {
            this.preferTrickPlayTracks = preferTrickPlayTracks;
            return this;
        }

        @NonNull
        public Builder forceUnreferencedTrickPlayTracks(boolean forceUnreferencedTrickPlayTracks) {
            this.forceUnreferencedTrickPlayTracks = forceUnreferencedTrickPlayTracks;
            return this;
        }

        @NonNull
        public Builder trickplayTrack(@Nullable VideoTrackQuality trickplayTrack) {
            this.trickplayTrack = trickplayTrack;
            return this;
        }

        @NonNull
        public Builder maxTrackBitrate(int maxTrackBitrate) {
            this.maxTrackBitrate = maxTrackBitrate;
            return this;
        }

        @NonNull
        public Builder keepDashEventCallbackEnabled(boolean keepDashEventCallbackEnabled) {
            this.keepDashEventCallbackEnabled = keepDashEventCallbackEnabled;
            return this;
        }

        @NonNull
        public Builder maxSeekFps(float maxSeekFps) {
            this.maxSeekFps = maxSeekFps;
            return this;
        }

        @NonNull
        public Builder seekModeFrameRenderedTimeoutMs(long seekModeFrameRenderedTimeoutMs) {
            this.seekModeFrameRenderedTimeoutMs = seekModeFrameRenderedTimeoutMs;
            return this;
        }

        /**
         * Returns a new configuration; check it with isValid before use.
         */
        @NonNull
        public TrickplayConfiguration get() {
            return new TrickplayConfiguration(this);
        }
    }
}
