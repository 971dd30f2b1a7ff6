/*
 * Bundles low latency settings and writes them onto a player configuration. Values come from the
 * public fields, which are set by the constructors, by Builder or by the Parcel constructor.
 * applyTo(Bundle) merges them into the live and buffer configurations stored in a copy of a bundle
 * and replaces its network configuration. applyTo(PlayerConfig) wraps that by round-tripping the
 * config through a bundle. The fields are public and mutable and are read only when applyTo runs,
 * so changes made after construction still take effect.
 */
package com.branovex.android.player;

import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RetryConfiguration;

/**
 * Predefined low latency profile. Can be used to configure the player with some predefined settings.
 */
public class LowLatencyProfile {

    /**
     * Low latency default for the custom UTC timing element
     */
    public static final CustomUtcTimingElement DEFAULT_UTC_TIMING_ELEMENT = new CustomUtcTimingElement("urn:mpeg:dash:utc:ntp:2014", "time.google.com", true);

    /**
     * Low latency default for the live edge latency in milliseconds
     */
    public static final int DEFAULT_LIVE_EDGE_LATENCY_MS = 0;

    /**
     * Low latency default for {@link BufferConfiguration#minPlaybackStartMs}
     */
    public static final int DEFAULT_MIN_PLAYBACK_START_MS = 100;

    /**
     * Low latency default for {@link BufferConfiguration#minRebufferStartMs}
     */
    public static final int DEFAULT_MIN_REBUFFER_START_MS = 100;

    /**
     * Low latency default for the HLS live tail segment index
     */
    public static final int DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX = 0;

    /**
     * Low latency default for the HLS playlist update target duration coefficient
     */
    public static final float DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT = 0.5f;

    /**
     * Low latency default for forcing the HLS playlist update target duration
     */
    public static final boolean DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT = false;

    /**
     * Copied into the live configuration by applyTo. The no-argument constructor and the default
     * Builder both share the single DEFAULT_UTC_TIMING_ELEMENT object instead of creating a new
     * one.
     */
    public CustomUtcTimingElement customUtcTimingElement;
    /**
     * applyTo copies this value and the three hls fields below into LiveConfiguration, while the
     * two start thresholds go to BufferConfiguration instead.
     */
    public int liveEdgeLatencyMs;
    public int minPlaybackStartMs;
    public int minRebufferStartMs;
    public int hlsLiveTailSegmentIndex;
    public float hlsPlaylistUpdateTargetDurationCoefficient;
    public boolean hlsForcePlaylistUpdateTargetDuration;

    /**
     * Uses the DEFAULT_ constants, so it yields the same values as new Builder().get(): 0 ms live
     * edge latency, tail index 0, coefficient 0.5 not forced, and 100 ms for both start
     * thresholds.
     */
    public LowLatencyProfile() {
        this(DEFAULT_UTC_TIMING_ELEMENT, DEFAULT_LIVE_EDGE_LATENCY_MS, DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX, DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT, DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT, DEFAULT_MIN_PLAYBACK_START_MS, DEFAULT_MIN_REBUFFER_START_MS);
    }

    /**
     * Reads in a fixed order: the timing element as a Parcelable, then live edge latency, playback
     * start, rebuffer start and tail index as ints, then the coefficient as a float, then the
     * force flag as an int where any non-zero value means true. Whatever writes the parcel must
     * use exactly this order and these types, or later fields are read from the wrong bytes.
     */
    protected LowLatencyProfile(Parcel in) {
        customUtcTimingElement = in.readParcelable(CustomUtcTimingElement.class.getClassLoader());
        liveEdgeLatencyMs = in.readInt();
        minPlaybackStartMs = in.readInt();
        minRebufferStartMs = in.readInt();
        hlsLiveTailSegmentIndex = in.readInt();
        hlsPlaylistUpdateTargetDurationCoefficient = in.readFloat();
        hlsForcePlaylistUpdateTargetDuration = in.readInt() != 0;
    }

    /**
     * Parameter order differs from field order: the tail index, coefficient and force flag come
     * before the two start thresholds, so swapped positional int arguments still compile. No
     * values are checked.
     */
    public LowLatencyProfile(
            CustomUtcTimingElement customUtcTimingElement,
            int liveEdgeLatencyMs,
            int hlsLiveTailSegmentIndex,
            float hlsPlaylistUpdateTargetDurationCoefficient,
            boolean hlsForcePlaylistUpdateTargetDuration,
            int minPlaybackStartMs,
            int minRebufferStartMs) {
        this.customUtcTimingElement = customUtcTimingElement;
        this.liveEdgeLatencyMs = liveEdgeLatencyMs;
        this.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
        this.hlsPlaylistUpdateTargetDurationCoefficient = hlsPlaylistUpdateTargetDurationCoefficient;
        this.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;
        this.minPlaybackStartMs = minPlaybackStartMs;
        this.minRebufferStartMs = minRebufferStartMs;
    }

    @Override
    public String toString() {
        // Lists the fields in constructor parameter order, not declaration order; the timing
        // element is rendered by its own toString.
        return "LowLatencyProfile " +
                "customUtcTimingElement=" + customUtcTimingElement +
                ", liveEdgeLatencyMs=" + liveEdgeLatencyMs +
                ", hlsLiveTailSegmentIndex=" + hlsLiveTailSegmentIndex +
                ", hlsPlaylistUpdateTargetDurationCoefficient=" + hlsPlaylistUpdateTargetDurationCoefficient +
                ", hlsForcePlaylistUpdateTargetDuration=" + hlsForcePlaylistUpdateTargetDuration +
                ", minPlaybackStartMs=" + minPlaybackStartMs +
                ", minRebufferStartMs=" + minRebufferStartMs;
    }

    public Bundle applyTo(@NonNull final Bundle bundle) {
        // The Bundle copy constructor copies the mapping, not the stored objects, so the caller's
        // bundle keeps its own entries only because new configuration objects are put under the
        // same keys below rather than editing the stored ones in place.
        final Bundle result = new Bundle(bundle);
        final LiveConfiguration liveCfg = new LiveConfiguration();
        // Starts from whatever live configuration the bundle already holds, so settings this
        // profile does not touch are kept; only the five profile values and snapToSegmentStart are
        // overwritten below.
        liveCfg.apply(result.getParcelable("INTENT_LIVE_CONFIGURATION"));
        liveCfg.customUtcTimingElement = customUtcTimingElement;
        liveCfg.liveEdgeLatencyMs = liveEdgeLatencyMs;
        liveCfg.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
        liveCfg.hlsPlaylistUpdateTargetDurationCoefficient = hlsPlaylistUpdateTargetDurationCoefficient;
        liveCfg.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;
        // Always disabled by this profile, whatever the input bundle held; no field of the profile
        // controls it.
        liveCfg.snapToSegmentStart = false;
        result.putParcelable("INTENT_LIVE_CONFIGURATION", liveCfg);

        final BufferConfiguration bufferCfg = new BufferConfiguration();
        // Uses the same merge pattern for the buffer configuration: existing settings are loaded
        // first and only the two start thresholds are replaced.
        bufferCfg.apply(result.getParcelable("INTENT_BUFFER_CONFIGURATION"));
        bufferCfg.minPlaybackStartMs = minPlaybackStartMs;
        bufferCfg.minRebufferStartMs = minRebufferStartMs;
        result.putParcelable("INTENT_BUFFER_CONFIGURATION", bufferCfg);

        // Unlike the live and buffer entries, any network configuration already in the bundle is
        // replaced outright. The new one customises only the retry configuration: 10 attempts,
        // base delay 100 ms, backoff factor 2.0 and fuzz factor 0.1. Any other network settings
        // the caller had are not carried over.
        result.putParcelable("INTENT_NETWORK_CONFIGURATION",
                new NetworkConfiguration.Builder()
                        .retryConfiguration(
                                new RetryConfiguration.Builder()
                                        .maxAttempts(10)
                                        .backoffFactor(2.0f)
                                        .fuzzFactor(0.1f)
                                        .baseDelayMs(100)
                                        .get())
                        .get()
        );

        return result;
    }

    public PlayerConfig applyTo(@NonNull final PlayerConfig playerConfig) {
        final Bundle bundle = new Bundle();
        // The config is serialised into an empty bundle so the Bundle overload can do the merging.
        // The result is a new PlayerConfig built from the merged bundle, so callers must use the
        // return value.
        playerConfig.save(bundle);
        return new PlayerConfig.Builder(applyTo(bundle)).get();
    }

    /**
     * Creates a {@link LowLatencyProfile}
     */
    public static final class Builder {

        /**
         * Holds the pending values; each setter overwrites one or two of them and returns this for
         * chaining.
         */
        private CustomUtcTimingElement customUtcTimingElement;
        private int liveEdgeLatencyMs;
        private int hlsLiveTailSegmentIndex;
        private float hlsPlaylistUpdateTargetDurationCoefficient;
        private boolean hlsForcePlaylistUpdateTargetDuration;
        private int minPlaybackStartMs;
        private int minRebufferStartMs;

        public Builder() {
            customUtcTimingElement = DEFAULT_UTC_TIMING_ELEMENT;
            liveEdgeLatencyMs = DEFAULT_LIVE_EDGE_LATENCY_MS;
            hlsLiveTailSegmentIndex = DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX;
            hlsPlaylistUpdateTargetDurationCoefficient = DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;
            hlsForcePlaylistUpdateTargetDuration = DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;
            minPlaybackStartMs = DEFAULT_MIN_PLAYBACK_START_MS;
            minRebufferStartMs = DEFAULT_MIN_REBUFFER_START_MS;
        }

        /**
         * Copies every field from an existing profile, including the same timing element
         * reference, so a variant can be built without changing the source profile. A null
         * argument throws NullPointerException on the first field access.
         */
        public Builder(LowLatencyProfile mediaSourceLowLatencyModifierConfig) {
            customUtcTimingElement = mediaSourceLowLatencyModifierConfig.customUtcTimingElement;
            liveEdgeLatencyMs = mediaSourceLowLatencyModifierConfig.liveEdgeLatencyMs;
            hlsLiveTailSegmentIndex = mediaSourceLowLatencyModifierConfig.hlsLiveTailSegmentIndex;
            hlsPlaylistUpdateTargetDurationCoefficient = mediaSourceLowLatencyModifierConfig.hlsPlaylistUpdateTargetDurationCoefficient;
            hlsForcePlaylistUpdateTargetDuration = mediaSourceLowLatencyModifierConfig.hlsForcePlaylistUpdateTargetDuration;
            minPlaybackStartMs = mediaSourceLowLatencyModifierConfig.minPlaybackStartMs;
            minRebufferStartMs = mediaSourceLowLatencyModifierConfig.minRebufferStartMs;
        }

        /**
         * Sets a {@link CustomUtcTimingElement}
         */
        public LowLatencyProfile.Builder customUtcTimingElement(CustomUtcTimingElement customUtcTimingElement) {
            this.customUtcTimingElement = customUtcTimingElement;
            return this;
        }

        /**
         * Sets the live edge latency in <b>milliseconds</b>
         */
        public LowLatencyProfile.Builder liveEdgeLatencyMs(int liveEdgeLatencyMs) {
            this.liveEdgeLatencyMs = liveEdgeLatencyMs;
            return this;
        }

        /**
         * Sets the HLS live tail segment index
         */
        public LowLatencyProfile.Builder hlsLiveTailSegmentIndex(int hlsLiveTailSegmentIndex) {
            this.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
            return this;
        }

        /**
         * Sets the HLS playlist update target duration coefficient and whether the
         * playlist update target duration is forced.
         */
        public LowLatencyProfile.Builder hlsPlaylistUpdateTargetDurationCoefficient(float useHlsPlaylistUpdateTargetDurationFactor, boolean hlsForcePlaylistUpdateTargetDuration) {
            // Sets both values together. The parameter names differ from the fields, but the first
            // argument is the coefficient and the second is the force flag.
            this.hlsPlaylistUpdateTargetDurationCoefficient = useHlsPlaylistUpdateTargetDurationFactor;
            this.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;
            return this;
        }

        /**
         * See {@link BufferConfiguration#minPlaybackStartMs} for details.
         * @param minPlaybackStartMs Minimum playback start threshold in milliseconds
         */
        public LowLatencyProfile.Builder minPlaybackStartMs(int minPlaybackStartMs) {
            this.minPlaybackStartMs = minPlaybackStartMs;
            return this;
        }

        /**
         * See {@link BufferConfiguration#minRebufferStartMs} for details.
         * @param minRebufferStartMs Minimum rebuffer start threshold in milliseconds
         */
        public LowLatencyProfile.Builder minRebufferStartMs(int minRebufferStartMs) {
            this.minRebufferStartMs = minRebufferStartMs;
            return this;
        }

        /**
         * @return {@link LowLatencyProfile} to be used
         */
        public LowLatencyProfile get() {
            // Builds a new profile from the current values on each call. One builder can therefore
            // produce several profiles, and later setter calls do not affect profiles already
            // returned.
            return new LowLatencyProfile(
                    customUtcTimingElement,
                    liveEdgeLatencyMs,
                    hlsLiveTailSegmentIndex,
                    hlsPlaylistUpdateTargetDurationCoefficient,
                    hlsForcePlaylistUpdateTargetDuration,
                    minPlaybackStartMs,
                    minRebufferStartMs);
        }
    }
}
