/*
 * Holds a set of live-playback tuning values as public mutable fields, each starting at a
 * class-level default. Instances come from the no-argument constructor, the full constructor, the
 * nested Builder, or an Android Parcel. writeToParcel and the Parcel constructor must visit the
 * fields in the same order and with the same types. equals and hashCode cover every field, and
 * apply copies every field from another instance in place. Adding a field therefore means updating
 * the full constructor, both parcel methods, equals, hashCode, apply, toString and the Builder
 * together.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.util.Util;

public class LiveConfiguration implements Parcelable {

    /**
     * A null default means a configuration built with defaults carries no custom element:
     * writeParcelable stores it as null and hashCode counts it as 0.
     */
    private static final CustomUtcTimingElement DEFAULT_UTC_TIMING_ELEMENT = null;

    /**
     * The default value for a not set liveEdgeLatencyMs
     */
    private static final int DEFAULT_LIVE_EDGE_LATENCY_MS = -1;
    private static final int DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX = -1;

    /**
     * Default coefficient 0.5, paired with the boolean below; the Builder sets both in a single
     * call.
     */
    private static final float DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT = 0.5f;
    /**
     * Default false for hlsForcePlaylistUpdateTargetDuration.
     */
    private static final boolean DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT = false;

    /**
     * 5,000,000, which is five seconds if read in microseconds as the field name has it.
     */
    private static final long DEFAULT_DASH_MIN_LIVE_START_POSITION_US = 5000000L;

    /**
     * Every instance built with this default holds the same CatchupConfiguration.DEFAULT
     * reference; apply and the Builder copy the reference rather than cloning it.
     */
    private static final CatchupConfiguration DEFAULT_CATCHUP_CONFIGURATION = CatchupConfiguration.DEFAULT;

    /**
     * Equals Long.MIN_VALUE + 1, the same value as
     * DEFAULT_AVAILABILITY_START_TIME_OFFSET_OVERWRITE below.
     */
    private static final long DEFAULT_MIN_MANIFEST_UPDATE_PERIOD_MS = C.TIME_UNSET;

    /**
     * Enabled by default.
     */
    private static final boolean DEFAULT_SNAP_TO_SEGMENT_START = true;

    /**
     * Disabled by default.
     */
    private static final boolean DEFAULT_PREFER_LATENCY_OVER_BUFFER_SAFETY = false;

    /**
     * Public, unlike most defaults here, so other classes can compare
     * availabilityStartTimeOffsetOverwriteMs against it.
     */
    public static final long DEFAULT_AVAILABILITY_START_TIME_OFFSET_OVERWRITE = C.TIME_UNSET;
    public static final long DEFAULT_TIME_SYNC_SAFETY_MS = 0;

    private static final int DEFAULT_NOTIFY_MANIFEST_INTERVAL_MS = -1;

    /**
     * All configuration fields are public and mutable, so callers may write them directly; only
     * apply takes this instance's lock while changing them.
     */
    public CustomUtcTimingElement customUtcTimingElement = DEFAULT_UTC_TIMING_ELEMENT;

    public int liveEdgeLatencyMs = DEFAULT_LIVE_EDGE_LATENCY_MS;

    public int hlsLiveTailSegmentIndex = DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX;

    public float hlsPlaylistUpdateTargetDurationCoefficient = DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;
    public boolean hlsForcePlaylistUpdateTargetDuration = DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;

    public long dashMinLiveStartPositionUs = DEFAULT_DASH_MIN_LIVE_START_POSITION_US;

    /**
     * May hold null, either from the full constructor or from Builder.catchupConfiguration(null);
     * equals, hashCode and both parcel methods accept null here.
     */
    @Nullable
    public CatchupConfiguration catchupConfiguration = DEFAULT_CATCHUP_CONFIGURATION;

    public long minManifestUpdatePeriodMs = DEFAULT_MIN_MANIFEST_UPDATE_PERIOD_MS;
    public boolean snapToSegmentStart = DEFAULT_SNAP_TO_SEGMENT_START;
    public long availabilityStartTimeOffsetOverwriteMs = DEFAULT_AVAILABILITY_START_TIME_OFFSET_OVERWRITE;
    public long timesyncSafetyMs = DEFAULT_TIME_SYNC_SAFETY_MS;
    public int notifyManifestIntervalMs = DEFAULT_NOTIFY_MANIFEST_INTERVAL_MS;
    public boolean preferLatencyOverBufferSafety = DEFAULT_PREFER_LATENCY_OVER_BUFFER_SAFETY;

    /**
     * Delegates with every default, so the result is equal, field by field, to new
     * Builder().get().
     */
    public LiveConfiguration() {

        this(DEFAULT_UTC_TIMING_ELEMENT, DEFAULT_LIVE_EDGE_LATENCY_MS, DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX, DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT, DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT,
                DEFAULT_DASH_MIN_LIVE_START_POSITION_US, DEFAULT_CATCHUP_CONFIGURATION, DEFAULT_MIN_MANIFEST_UPDATE_PERIOD_MS, DEFAULT_SNAP_TO_SEGMENT_START, DEFAULT_AVAILABILITY_START_TIME_OFFSET_OVERWRITE,
                DEFAULT_TIME_SYNC_SAFETY_MS, DEFAULT_NOTIFY_MANIFEST_INTERVAL_MS, DEFAULT_PREFER_LATENCY_OVER_BUFFER_SAFETY);
    }

    /**
     * Stores each argument as given, with no range or null checks; the two object arguments are
     * kept as references, not copied.
     */
    public LiveConfiguration(CustomUtcTimingElement customUtcTimingElement, int liveEdgeLatencyMs, int hlsLiveTailSegmentIndex,
                             float hlsPlaylistUpdateTargetDurationCoefficient, boolean hlsForcePlaylistUpdateTargetDuration,
                             long dashMinLiveStartPositionUs, @Nullable CatchupConfiguration catchupConfiguration,
                             long minManifestUpdatePeriodMs, boolean snapToSegmentStart, long availabilityStartTimeOffsetOverwriteMs,
                             long timesyncSafetyMs, int notifyManifestIntervalMs, boolean preferLatencyOverBufferSafety) {
        this.customUtcTimingElement = customUtcTimingElement;
        this.liveEdgeLatencyMs = liveEdgeLatencyMs;
        this.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
        this.hlsPlaylistUpdateTargetDurationCoefficient = hlsPlaylistUpdateTargetDurationCoefficient;
        this.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;
        this.dashMinLiveStartPositionUs = dashMinLiveStartPositionUs;
        this.catchupConfiguration = catchupConfiguration;
        this.minManifestUpdatePeriodMs = minManifestUpdatePeriodMs;
        this.snapToSegmentStart = snapToSegmentStart;
        this.availabilityStartTimeOffsetOverwriteMs = availabilityStartTimeOffsetOverwriteMs;
        this.timesyncSafetyMs = timesyncSafetyMs;
        this.notifyManifestIntervalMs = notifyManifestIntervalMs;
        this.preferLatencyOverBufferSafety = preferLatencyOverBufferSafety;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Each readInt, readLong and
     * readFloat consumes the next slot, so a mismatch shifts every later field to the wrong value.
     * The class loaders passed to readParcelable let it find the nested Parcelable classes.
     */
    protected LiveConfiguration(Parcel in) {
        customUtcTimingElement = in.readParcelable(CustomUtcTimingElement.class.getClassLoader());
        liveEdgeLatencyMs = in.readInt();
        hlsLiveTailSegmentIndex = in.readInt();
        hlsPlaylistUpdateTargetDurationCoefficient = in.readFloat();
        // Turns the stored int back into a boolean: the 1 that writeToParcel writes for true reads
        // as true, and 0 reads as false.
        hlsForcePlaylistUpdateTargetDuration = in.readInt() != 0;
        dashMinLiveStartPositionUs = in.readLong();
        // Yields null when writeToParcel stored a null catchupConfiguration.
        catchupConfiguration = in.readParcelable(CatchupConfiguration.class.getClassLoader());
        minManifestUpdatePeriodMs = in.readLong();
        snapToSegmentStart = in.readInt() != 0;
        availabilityStartTimeOffsetOverwriteMs = in.readLong();
        timesyncSafetyMs = in.readLong();
        notifyManifestIntervalMs = in.readInt();
        preferLatencyOverBufferSafety = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        // 0 marks that the flattened form holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        // Builds a one-line summary; the two nested objects print through their own toString, or
        // as "null".
        return "LiveConfiguration "
                + "customUtcTimingElement=" + customUtcTimingElement
                + ", liveEdgeLatencyMs=" + liveEdgeLatencyMs
                + ", hlsLiveTailSegmentIndex=" + hlsLiveTailSegmentIndex
                + ", hlsPlaylistUpdateTargetDurationCoefficient=" + hlsPlaylistUpdateTargetDurationCoefficient
                + ", hlsForcePlaylistUpdateTargetDuration=" + hlsForcePlaylistUpdateTargetDuration
                + ", dashMinLiveStartPositionUs= " + dashMinLiveStartPositionUs
                + ", minManifestUpdatePeriodMs=" + minManifestUpdatePeriodMs
                + ", snapToSegmentStart=" + snapToSegmentStart
                + ", availabilityStartTimeOffsetOverwriteMs=" + availabilityStartTimeOffsetOverwriteMs
                + ", timesyncSafetyMs=" + timesyncSafetyMs
                + ", catchup configuration=" + catchupConfiguration
                + ", notifyManifestIntervalMs=" + notifyManifestIntervalMs;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable writes a null marker for a null value, so a missing element reads back
        // as null.
        dest.writeParcelable(customUtcTimingElement, flags);
        dest.writeInt(liveEdgeLatencyMs);
        dest.writeInt(hlsLiveTailSegmentIndex);
        dest.writeFloat(hlsPlaylistUpdateTargetDurationCoefficient);
        // Booleans go in as int 1 or 0, matching the != 0 reads in the Parcel constructor.
        dest.writeInt(hlsForcePlaylistUpdateTargetDuration ? 1 : 0);
        dest.writeLong(dashMinLiveStartPositionUs);
        dest.writeParcelable(catchupConfiguration, flags);
        dest.writeLong(minManifestUpdatePeriodMs);
        dest.writeInt(snapToSegmentStart ? 1 : 0);
        dest.writeLong(availabilityStartTimeOffsetOverwriteMs);
        dest.writeLong(timesyncSafetyMs);
        dest.writeInt(notifyManifestIntervalMs);
        dest.writeInt(preferLatencyOverBufferSafety ? 1 : 0);
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier fold: each step multiplies the running value by 31 and adds the
        // next field's hash, and int overflow simply wraps. With defaults, the null element gives
        // 31*1+0 = 31, then liveEdgeLatencyMs -1 gives 31*31+(-1) = 960.
        int result = 1;
        result = 31 * result + ((customUtcTimingElement == null) ? 0 : customUtcTimingElement.hashCode());
        result = 31 * result + Integer.valueOf(liveEdgeLatencyMs).hashCode();
        result = 31 * result + Integer.valueOf(hlsLiveTailSegmentIndex).hashCode();
        result = 31 * result + Float.valueOf(hlsPlaylistUpdateTargetDurationCoefficient).hashCode();
        // Boolean.hashCode returns 1231 for true and 1237 for false, so the flag always changes
        // the result.
        result = 31 * result + Boolean.valueOf(hlsForcePlaylistUpdateTargetDuration).hashCode();
        // Long.hashCode XORs the upper and lower 32 bits into one int, so both halves of the value
        // count.
        result = 31 * result + Long.valueOf(dashMinLiveStartPositionUs).hashCode();
        result = 31 * result + ((catchupConfiguration == null) ? 0 : catchupConfiguration.hashCode());
        result = 31 * result + Long.valueOf(minManifestUpdatePeriodMs).hashCode();
        result = 31 * result + Boolean.valueOf(snapToSegmentStart).hashCode();
        result = 31 * result + Long.valueOf(availabilityStartTimeOffsetOverwriteMs).hashCode();
        result = 31 * result + Long.valueOf(timesyncSafetyMs).hashCode();
        result = 31 * result + Integer.valueOf(notifyManifestIntervalMs).hashCode();
        result = 31 * result + Boolean.valueOf(preferLatencyOverBufferSafety).hashCode();
        return result;
    }

    @SuppressWarnings("all")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain LiveConfiguration, even with identical fields, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) return false;
        LiveConfiguration other = (LiveConfiguration) obj;
        // Util.areEqual treats two nulls as equal and otherwise calls equals on the first
        // argument, so a null on only one side gives false.
        return Util.areEqual(customUtcTimingElement, other.customUtcTimingElement)
                && liveEdgeLatencyMs == other.liveEdgeLatencyMs
                && hlsLiveTailSegmentIndex == other.hlsLiveTailSegmentIndex
                && hlsPlaylistUpdateTargetDurationCoefficient == other.hlsPlaylistUpdateTargetDurationCoefficient
                && hlsForcePlaylistUpdateTargetDuration == other.hlsForcePlaylistUpdateTargetDuration
                && dashMinLiveStartPositionUs == other.dashMinLiveStartPositionUs
                && Util.areEqual(catchupConfiguration, other.catchupConfiguration)
                && minManifestUpdatePeriodMs == other.minManifestUpdatePeriodMs
                && snapToSegmentStart == other.snapToSegmentStart
                && availabilityStartTimeOffsetOverwriteMs == other.availabilityStartTimeOffsetOverwriteMs
                && timesyncSafetyMs == other.timesyncSafetyMs
                && notifyManifestIntervalMs == other.notifyManifestIntervalMs
                && preferLatencyOverBufferSafety == other.preferLatencyOverBufferSafety;
    }

    /**
     * Overwrites this instance in place rather than replacing it, so every holder of this
     * reference sees the new values. The lock held is this instance's monitor; other is read
     * without locking it. A null argument leaves every field unchanged.
     */
    public synchronized void apply(LiveConfiguration other) {
        if (other == null) return;

        // Reference copy: afterwards both instances share the same CustomUtcTimingElement object.
        this.customUtcTimingElement = other.customUtcTimingElement;
        this.liveEdgeLatencyMs = other.liveEdgeLatencyMs;
        this.hlsLiveTailSegmentIndex = other.hlsLiveTailSegmentIndex;
        this.hlsPlaylistUpdateTargetDurationCoefficient = other.hlsPlaylistUpdateTargetDurationCoefficient;
        this.hlsForcePlaylistUpdateTargetDuration = other.hlsForcePlaylistUpdateTargetDuration;
        this.dashMinLiveStartPositionUs = other.dashMinLiveStartPositionUs;
        // Reference copy as well: a later change inside the shared CatchupConfiguration shows
        // through both instances.
        this.catchupConfiguration = other.catchupConfiguration;
        this.minManifestUpdatePeriodMs = other.minManifestUpdatePeriodMs;
        this.snapToSegmentStart = other.snapToSegmentStart;
        this.availabilityStartTimeOffsetOverwriteMs = other.availabilityStartTimeOffsetOverwriteMs;
        this.timesyncSafetyMs = other.timesyncSafetyMs;
        this.notifyManifestIntervalMs = other.notifyManifestIntervalMs;
        this.preferLatencyOverBufferSafety = other.preferLatencyOverBufferSafety;
    }

    /**
     * Android looks up a static field named CREATOR to rebuild Parcelable objects; it routes to
     * the protected Parcel constructor.
     */
    public static final Creator<LiveConfiguration> CREATOR = new Creator<LiveConfiguration>() {
        @Override
        public LiveConfiguration createFromParcel(Parcel in) {
            return new LiveConfiguration(in);
        }

        @Override
        public LiveConfiguration[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null.
            return new LiveConfiguration[size];
        }
    };

    /**
     * Mirrors every field with the same defaults. Setters return the builder for chaining, and get
     * makes a new instance each time, so the builder can be reused. Setting a field after a get
     * call leaves earlier instances unchanged, apart from the nested objects they share by
     * reference.
     */
    public static class Builder {
        private CustomUtcTimingElement customUtcTimingElement = DEFAULT_UTC_TIMING_ELEMENT;
        private int liveEdgeLatencyMs = DEFAULT_LIVE_EDGE_LATENCY_MS;
        private int hlsLiveTailSegmentIndex = DEFAULT_HLS_LIVE_TAIL_SEGMENT_INDEX;
        private float hlsPlaylistUpdateTargetDurationCoefficient = DEFAULT_HLS_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;
        private boolean hlsForcePlaylistUpdateTargetDuration = DEFAULT_HLS_FORCE_PLAYLIST_UPDATE_TARGET_DURATION_COEFFICIENT;
        private long dashMinLiveStartPositionUs = DEFAULT_DASH_MIN_LIVE_START_POSITION_US;
        @Nullable
        private CatchupConfiguration catchupConfiguration = DEFAULT_CATCHUP_CONFIGURATION;
        private long minManifestUpdatePeriodMs = DEFAULT_MIN_MANIFEST_UPDATE_PERIOD_MS;
        private boolean snapToSegmentStart = DEFAULT_SNAP_TO_SEGMENT_START;
        private long availabilityStartTimeOffsetOverwriteMs = DEFAULT_AVAILABILITY_START_TIME_OFFSET_OVERWRITE;
        private long timesyncSafetyMs = DEFAULT_TIME_SYNC_SAFETY_MS;
        private int notifyManifestIntervalMs = DEFAULT_NOTIFY_MANIFEST_INTERVAL_MS;
        private boolean preferLatencyOverBufferSafety = DEFAULT_PREFER_LATENCY_OVER_BUFFER_SAFETY;

        public Builder() {

        }

        /**
         * Seeds the builder from an existing configuration; cfg must not be null, or the first
         * field read throws NullPointerException. Nested objects are copied by reference.
         */
        public Builder(LiveConfiguration cfg) {
            this.customUtcTimingElement = cfg.customUtcTimingElement;
            this.liveEdgeLatencyMs = cfg.liveEdgeLatencyMs;
            this.hlsLiveTailSegmentIndex = cfg.hlsLiveTailSegmentIndex;
            this.hlsPlaylistUpdateTargetDurationCoefficient = cfg.hlsPlaylistUpdateTargetDurationCoefficient;
            this.hlsForcePlaylistUpdateTargetDuration = cfg.hlsForcePlaylistUpdateTargetDuration;
            this.dashMinLiveStartPositionUs = cfg.dashMinLiveStartPositionUs;
            this.catchupConfiguration = cfg.catchupConfiguration;
            this.minManifestUpdatePeriodMs = cfg.minManifestUpdatePeriodMs;
            this.snapToSegmentStart = cfg.snapToSegmentStart;
            this.availabilityStartTimeOffsetOverwriteMs = cfg.availabilityStartTimeOffsetOverwriteMs;
            this.timesyncSafetyMs = cfg.timesyncSafetyMs;
            this.notifyManifestIntervalMs = cfg.notifyManifestIntervalMs;
            this.preferLatencyOverBufferSafety = cfg.preferLatencyOverBufferSafety;
        }

        @NonNull
        public Builder customUtcTimingElement(CustomUtcTimingElement customUtcTimingElement) {
            this.customUtcTimingElement = customUtcTimingElement;
            return this;
        }

        @NonNull
        public Builder liveEdgeLatencyMs(int liveEdgeLatencyMs) {
            this.liveEdgeLatencyMs = liveEdgeLatencyMs;
            return this;
        }

        public Builder hlsLiveTailSegmentIndex(int hlsLiveTailSegmentIndex) {
            this.hlsLiveTailSegmentIndex = hlsLiveTailSegmentIndex;
            return this;
        }

        @NonNull
        public Builder hlsPlaylistUpdateTargetDurationCoefficient(float hlsPlaylistUpdateTargetDurationCoefficient, boolean hlsForcePlaylistUpdateTargetDuration) {
            this.hlsPlaylistUpdateTargetDurationCoefficient = hlsPlaylistUpdateTargetDurationCoefficient;
            this.hlsForcePlaylistUpdateTargetDuration = hlsForcePlaylistUpdateTargetDuration;
            return this;
        }

        @NonNull
        public Builder dashMinLiveStartPositionUs(long dashMinLiveStartPositionUs) {
            this.dashMinLiveStartPositionUs = dashMinLiveStartPositionUs;
            return this;
        }

        @NonNull
        public Builder catchupConfiguration(@Nullable CatchupConfiguration catchupConfiguration) {
            this.catchupConfiguration = catchupConfiguration;
            return this;
        }

        @NonNull
        public Builder minManifestUpdatePeriodMs(long minManifestUpdatePeriodMs) {
            this.minManifestUpdatePeriodMs = minManifestUpdatePeriodMs;
            return this;
        }

        @NonNull
        public Builder snapToSegmentStart(boolean snapToSegmentStart) {
            this.snapToSegmentStart = snapToSegmentStart;
            return this;
        }

        @NonNull
        public Builder availabilityStartTimeOffsetOverwriteMs(long availabilityStartTimeOffsetOverwriteMs) {
            this.availabilityStartTimeOffsetOverwriteMs = availabilityStartTimeOffsetOverwriteMs;
            return this;
        }

        @NonNull
        public Builder timesyncSafetyMs(long timesyncSafetyMs) {
            this.timesyncSafetyMs = timesyncSafetyMs;
            return this;
        }

        @NonNull
        public Builder notifyManifestIntervalMs(int notifyManifestIntervalMs) {
            this.notifyManifestIntervalMs = notifyManifestIntervalMs;
            return this;
        }

        @NonNull
        public Builder preferLatencyOverBufferSafety(boolean preferLatencyOverBufferSafety) {
            this.preferLatencyOverBufferSafety = preferLatencyOverBufferSafety;
            return this;
        }

        @NonNull
        public LiveConfiguration get() {
            return new LiveConfiguration(customUtcTimingElement, liveEdgeLatencyMs, hlsLiveTailSegmentIndex, hlsPlaylistUpdateTargetDurationCoefficient, hlsForcePlaylistUpdateTargetDuration,
                    dashMinLiveStartPositionUs, catchupConfiguration, minManifestUpdatePeriodMs, snapToSegmentStart, availabilityStartTimeOffsetOverwriteMs,
                    timesyncSafetyMs, notifyManifestIntervalMs, preferLatencyOverBufferSafety);
        }
    }
}
