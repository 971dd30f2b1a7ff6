/* Stand-in for the media3 fork's DashManifest (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.offline.FilterableManifest;

import java.util.Collections;
import java.util.List;

/**
 * A parsed DASH media presentation description (MPD). Times are in milliseconds (wall-clock
 * times since the epoch); unknown values are C.TIME_UNSET.
 */
public class DashManifest implements FilterableManifest<DashManifest> {

    public final long availabilityStartTimeMs;
    /** Duration of the presentation, C.TIME_UNSET when unknown (live). */
    public final long durationMs;
    public final long minBufferTimeMs;
    /** True for type="dynamic" (live) manifests. */
    public final boolean dynamic;
    public final long minUpdatePeriodMs;
    public final long timeShiftBufferDepthMs;
    public final long suggestedPresentationDelayMs;
    public final long publishTimeMs;
    @Nullable
    public final UtcTimingElement utcTiming;
    @Nullable
    public final ServiceDescriptionElement serviceDescription;
    /** The Location to load updates from, or null. */
    @Nullable
    public final Uri location;
    /**
     * The fork's "joined" mark: the SDK does not treat a joined live manifest as live. The
     * parser never sets it; only the 13-argument constructor does.
     */
    public final boolean joined;

    private final List<Period> periods;

    public DashManifest(long availabilityStartTimeMs, long durationMs, long minBufferTimeMs,
            boolean dynamic, long minUpdatePeriodMs, long timeShiftBufferDepthMs,
            long suggestedPresentationDelayMs, long publishTimeMs,
            @Nullable UtcTimingElement utcTiming, @Nullable ServiceDescriptionElement serviceDescription,
            @Nullable Uri location, List<Period> periods) {
        this(availabilityStartTimeMs, durationMs, minBufferTimeMs, dynamic, minUpdatePeriodMs,
                timeShiftBufferDepthMs, suggestedPresentationDelayMs, publishTimeMs, utcTiming,
                serviceDescription, location, periods, false);
    }

    public DashManifest(long availabilityStartTimeMs, long durationMs, long minBufferTimeMs,
            boolean dynamic, long minUpdatePeriodMs, long timeShiftBufferDepthMs,
            long suggestedPresentationDelayMs, long publishTimeMs,
            @Nullable UtcTimingElement utcTiming, @Nullable ServiceDescriptionElement serviceDescription,
            @Nullable Uri location, List<Period> periods, boolean joined) {
        this.availabilityStartTimeMs = availabilityStartTimeMs;
        this.durationMs = durationMs;
        this.minBufferTimeMs = minBufferTimeMs;
        this.dynamic = dynamic;
        this.minUpdatePeriodMs = minUpdatePeriodMs;
        this.timeShiftBufferDepthMs = timeShiftBufferDepthMs;
        this.suggestedPresentationDelayMs = suggestedPresentationDelayMs;
        this.publishTimeMs = publishTimeMs;
        this.utcTiming = utcTiming;
        this.serviceDescription = serviceDescription;
        this.location = location;
        this.periods = Collections.unmodifiableList(periods);
        this.joined = joined;
    }

    public final int getPeriodCount() {
        return periods.size();
    }

    public final Period getPeriod(int index) {
        return periods.get(index);
    }

    /** Duration of a period in milliseconds, C.TIME_UNSET for an open last period. */
    public final long getPeriodDurationMs(int index) {
        if (index == periods.size() - 1) {
            return durationMs == C.TIME_UNSET ? C.TIME_UNSET : durationMs - periods.get(index).startMs;
        }
        return periods.get(index + 1).startMs - periods.get(index).startMs;
    }

    /** Duration of a period in microseconds, C.TIME_UNSET for an open last period. */
    public final long getPeriodDurationUs(int index) {
        long durationMs = getPeriodDurationMs(index);
        return durationMs == C.TIME_UNSET ? C.TIME_UNSET : durationMs * 1000;
    }
}
