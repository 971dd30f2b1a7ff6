/* Stand-in for the media3 fork's TimestampAdjuster (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common.util;

import com.branovex.media3.common.C;

/**
 * Maps stream timestamps onto the player's time line: the first sample seen is shifted to the
 * requested first sample time and later samples keep their distance to it. Built with
 * {@link #MODE_NO_OFFSET} (Long.MAX_VALUE) it applies no offset at all. 33-bit MPEG-TS
 * timestamps are unwrapped against the last one seen.
 */
public final class TimestampAdjuster {

    /** First sample time that means "keep timestamps as they are". */
    public static final long MODE_NO_OFFSET = Long.MAX_VALUE;

    private static final long MAX_PTS_PLUS_ONE = 0x200000000L;

    private long firstSampleTimestampUs;
    private long timestampOffsetUs;
    private long lastUnadjustedTimestampUs;

    public TimestampAdjuster(long firstSampleTimestampUs) {
        reset(firstSampleTimestampUs);
    }

    /** Starts over with a new first sample time; the offset is found again from the next sample. */
    public synchronized void reset(long firstSampleTimestampUs) {
        this.firstSampleTimestampUs = firstSampleTimestampUs;
        this.timestampOffsetUs = firstSampleTimestampUs == MODE_NO_OFFSET ? 0 : C.TIME_UNSET;
        this.lastUnadjustedTimestampUs = C.TIME_UNSET;
    }

    public synchronized long getFirstSampleTimestampUs() {
        return firstSampleTimestampUs == MODE_NO_OFFSET ? C.TIME_UNSET : firstSampleTimestampUs;
    }

    /** The offset added to sample times; TIME_UNSET until the first sample has been seen. */
    public synchronized long getTimestampOffsetUs() {
        return timestampOffsetUs;
    }

    /** The last adjusted time, or the first sample time (TIME_UNSET if none) before any sample. */
    public synchronized long getLastAdjustedTimestampUs() {
        if (lastUnadjustedTimestampUs != C.TIME_UNSET) {
            return lastUnadjustedTimestampUs + timestampOffsetUs;
        }
        return getFirstSampleTimestampUs();
    }

    /** Adjusts a 33-bit 90 kHz timestamp, unwrapping it against the last one seen. */
    public synchronized long adjustTsTimestamp(long pts90Khz) {
        if (pts90Khz == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        if (lastUnadjustedTimestampUs != C.TIME_UNSET) {
            long lastPts = usToNonWrappedPts(lastUnadjustedTimestampUs);
            long wraps = (lastPts + (MAX_PTS_PLUS_ONE / 2)) / MAX_PTS_PLUS_ONE;
            long below = pts90Khz + MAX_PTS_PLUS_ONE * (wraps - 1);
            long above = pts90Khz + MAX_PTS_PLUS_ONE * wraps;
            pts90Khz = Math.abs(below - lastPts) < Math.abs(above - lastPts) ? below : above;
        }
        return adjustSampleTimestamp(ptsToUs(pts90Khz));
    }

    /** Adjusts a time in microseconds; the first call fixes the offset. */
    public synchronized long adjustSampleTimestamp(long timeUs) {
        if (timeUs == C.TIME_UNSET) {
            return C.TIME_UNSET;
        }
        if (timestampOffsetUs == C.TIME_UNSET) {
            timestampOffsetUs = firstSampleTimestampUs - timeUs;
        }
        lastUnadjustedTimestampUs = timeUs;
        return timeUs + timestampOffsetUs;
    }

    public static long ptsToUs(long pts) {
        return (pts * 1_000_000L) / 90_000L;
    }

    public static long usToWrappedPts(long us) {
        return usToNonWrappedPts(us) % MAX_PTS_PLUS_ONE;
    }

    public static long usToNonWrappedPts(long us) {
        return (us * 90_000L) / 1_000_000L;
    }
}
