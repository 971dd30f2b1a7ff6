/* Stand-in for the media3 fork's SegmentBase (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;

import java.math.BigInteger;
import java.util.List;

/**
 * Segment information of a DASH representation: a SegmentBase (one segment with an index range),
 * a SegmentList (explicit segment URLs) or a SegmentTemplate (URLs built from a template). The
 * multi-segment kinds find segments either from a fixed duration or from a SegmentTimeline.
 */
public abstract class SegmentBase {

    @Nullable
    final RangedUri initialization;
    final long timescale;
    final long presentationTimeOffset;

    SegmentBase(@Nullable RangedUri initialization, long timescale, long presentationTimeOffset) {
        this.initialization = initialization;
        this.timescale = timescale;
        this.presentationTimeOffset = presentationTimeOffset;
    }

    /** The initialization segment of the representation, or null when there is none. */
    @Nullable
    public RangedUri getInitialization(Representation representation) {
        return initialization;
    }

    /** The presentationTimeOffset in microseconds. */
    public long getPresentationTimeOffsetUs() {
        return scale(presentationTimeOffset, C.MICROS_PER_SECOND, timescale);
    }

    /** value * multiplier / divisor without overflow. */
    static long scale(long value, long multiplier, long divisor) {
        if (divisor <= 0) {
            return value;
        }
        if (divisor >= multiplier && divisor % multiplier == 0) {
            return value / (divisor / multiplier);
        }
        if (multiplier % divisor == 0) {
            long factor = multiplier / divisor;
            if (Math.abs(value) <= Long.MAX_VALUE / factor) {
                return value * factor;
            }
        } else if (Math.abs(value) <= Long.MAX_VALUE / multiplier) {
            return value * multiplier / divisor;
        }
        return BigInteger.valueOf(value).multiply(BigInteger.valueOf(multiplier))
                .divide(BigInteger.valueOf(divisor)).longValue();
    }

    /** One S element of a SegmentTimeline, in timescale units. */
    public static final class SegmentTimelineElement {
        final long startTime;
        final long duration;

        public SegmentTimelineElement(long startTime, long duration) {
            this.startTime = startTime;
            this.duration = duration;
        }
    }

    /** A SegmentBase element: a single segment, optionally with an index (sidx) byte range. */
    public static class SingleSegmentBase extends SegmentBase {
        final long indexStart;
        final long indexLength;

        public SingleSegmentBase(@Nullable RangedUri initialization, long timescale,
                long presentationTimeOffset, long indexStart, long indexLength) {
            super(initialization, timescale, presentationTimeOffset);
            this.indexStart = indexStart;
            this.indexLength = indexLength;
        }

        /** A single segment without initialization or index. */
        public SingleSegmentBase() {
            this(null, 1, 0, 0, 0);
        }

        /** The index byte range, or null when the element gives none. */
        @Nullable
        public RangedUri getIndex() {
            return indexLength <= 0 ? null : new RangedUri(null, indexStart, indexLength);
        }
    }

    /** Common part of SegmentList and SegmentTemplate: numbering and timing of the segments. */
    public abstract static class MultiSegmentBase extends SegmentBase {
        final long startNumber;
        /** Fixed segment duration in timescale units, C.TIME_UNSET with a timeline. */
        final long duration;
        @Nullable
        final List<SegmentTimelineElement> segmentTimeline;
        final long availabilityTimeOffsetUs;
        final long timeShiftBufferDepthUs;
        final long periodStartUnixTimeUs;

        MultiSegmentBase(@Nullable RangedUri initialization, long timescale,
                long presentationTimeOffset, long startNumber, long duration,
                @Nullable List<SegmentTimelineElement> segmentTimeline, long availabilityTimeOffsetUs,
                long timeShiftBufferDepthUs, long periodStartUnixTimeUs) {
            super(initialization, timescale, presentationTimeOffset);
            this.startNumber = startNumber;
            this.duration = duration;
            this.segmentTimeline = segmentTimeline;
            this.availabilityTimeOffsetUs = availabilityTimeOffsetUs;
            this.timeShiftBufferDepthUs = timeShiftBufferDepthUs;
            this.periodStartUnixTimeUs = periodStartUnixTimeUs;
        }

        /** The URL of the segment with the given number. */
        public abstract RangedUri getSegmentUrl(Representation representation, long segmentNum);

        /**
         * The number of segments in a period of the given duration; C.INDEX_UNSET when it is
         * unbounded (a live template without timeline or end number).
         */
        public abstract long getSegmentCount(long periodDurationUs);

        public long getFirstSegmentNum() {
            return startNumber;
        }

        /** Start of a segment in microseconds from the start of the period. */
        public long getSegmentTimeUs(long segmentNum) {
            long index = segmentNum - startNumber;
            if (segmentTimeline != null) {
                int i = (int) Math.max(0, Math.min(index, segmentTimeline.size() - 1));
                return scale(segmentTimeline.get(i).startTime - presentationTimeOffset,
                        C.MICROS_PER_SECOND, timescale);
            }
            return scale(index * duration, C.MICROS_PER_SECOND, timescale);
        }

        /** Duration of a segment in microseconds; the last one ends with the period. */
        public long getSegmentDurationUs(long segmentNum, long periodDurationUs) {
            if (segmentTimeline != null) {
                int i = (int) Math.max(0, Math.min(segmentNum - startNumber, segmentTimeline.size() - 1));
                return scale(segmentTimeline.get(i).duration, C.MICROS_PER_SECOND, timescale);
            }
            long count = getSegmentCount(periodDurationUs);
            if (count != C.INDEX_UNSET && count > 0 && segmentNum == startNumber + count - 1
                    && periodDurationUs != C.TIME_UNSET) {
                return periodDurationUs - getSegmentTimeUs(segmentNum);
            }
            return scale(duration, C.MICROS_PER_SECOND, timescale);
        }

        /** The number of the segment that holds the given time (microseconds in the period). */
        public long getSegmentNum(long timeUs, long periodDurationUs) {
            long count = getSegmentCount(periodDurationUs);
            if (count == 0) {
                return startNumber;
            }
            if (segmentTimeline == null) {
                long time = scale(Math.max(0, timeUs), timescale, C.MICROS_PER_SECOND);
                long segmentNum = startNumber + (duration <= 0 ? 0 : time / duration);
                return count == C.INDEX_UNSET ? segmentNum : Math.min(segmentNum, startNumber + count - 1);
            }
            int low = 0;
            int high = segmentTimeline.size() - 1;
            while (low < high) {
                int mid = (low + high + 1) >>> 1;
                if (getSegmentTimeUs(startNumber + mid) <= timeUs) {
                    low = mid;
                } else {
                    high = mid - 1;
                }
            }
            return startNumber + low;
        }
    }

    /** A SegmentList element: explicit media segment URLs. */
    public static final class SegmentList extends MultiSegmentBase {
        final List<RangedUri> mediaSegments;

        public SegmentList(@Nullable RangedUri initialization, long timescale,
                long presentationTimeOffset, long startNumber, long duration,
                @Nullable List<SegmentTimelineElement> segmentTimeline, long availabilityTimeOffsetUs,
                List<RangedUri> mediaSegments, long timeShiftBufferDepthUs, long periodStartUnixTimeUs) {
            super(initialization, timescale, presentationTimeOffset, startNumber, duration,
                    segmentTimeline, availabilityTimeOffsetUs, timeShiftBufferDepthUs,
                    periodStartUnixTimeUs);
            this.mediaSegments = mediaSegments;
        }

        @Override
        public RangedUri getSegmentUrl(Representation representation, long segmentNum) {
            return mediaSegments.get((int) (segmentNum - startNumber));
        }

        @Override
        public long getSegmentCount(long periodDurationUs) {
            return mediaSegments.size();
        }
    }

    /** A SegmentTemplate element: segment URLs built from media and initialization templates. */
    public static final class SegmentTemplate extends MultiSegmentBase {
        @Nullable
        final UrlTemplate initializationTemplate;
        @Nullable
        final UrlTemplate mediaTemplate;
        /** Number of the last segment, C.INDEX_UNSET when not given. */
        final long endNumber;

        public SegmentTemplate(@Nullable RangedUri initialization, long timescale,
                long presentationTimeOffset, long startNumber, long endNumber, long duration,
                @Nullable List<SegmentTimelineElement> segmentTimeline, long availabilityTimeOffsetUs,
                @Nullable UrlTemplate initializationTemplate, @Nullable UrlTemplate mediaTemplate,
                long timeShiftBufferDepthUs, long periodStartUnixTimeUs) {
            super(initialization, timescale, presentationTimeOffset, startNumber, duration,
                    segmentTimeline, availabilityTimeOffsetUs, timeShiftBufferDepthUs,
                    periodStartUnixTimeUs);
            this.initializationTemplate = initializationTemplate;
            this.mediaTemplate = mediaTemplate;
            this.endNumber = endNumber;
        }

        @Nullable
        @Override
        public RangedUri getInitialization(Representation representation) {
            if (initializationTemplate == null) {
                return super.getInitialization(representation);
            }
            String url = initializationTemplate.buildUri(String.valueOf(representation.format.id), 0,
                    representation.format.bitrate, 0);
            return new RangedUri(url, 0, C.LENGTH_UNSET);
        }

        @Override
        public RangedUri getSegmentUrl(Representation representation, long segmentNum) {
            long time;
            if (segmentTimeline != null) {
                time = segmentTimeline.get((int) (segmentNum - startNumber)).startTime;
            } else {
                time = (segmentNum - startNumber) * duration;
            }
            String url = mediaTemplate == null ? "" : mediaTemplate.buildUri(
                    String.valueOf(representation.format.id), segmentNum, representation.format.bitrate,
                    time);
            return new RangedUri(url, 0, C.LENGTH_UNSET);
        }

        @Override
        public long getSegmentCount(long periodDurationUs) {
            if (segmentTimeline != null) {
                return segmentTimeline.size();
            }
            if (endNumber != C.INDEX_UNSET) {
                return endNumber - startNumber + 1;
            }
            if (periodDurationUs == C.TIME_UNSET || duration <= 0) {
                return C.INDEX_UNSET;
            }
            // ceil(periodDurationUs * timescale / (duration * 1e6)): a partial last segment counts.
            BigInteger[] division = BigInteger.valueOf(periodDurationUs)
                    .multiply(BigInteger.valueOf(timescale))
                    .divideAndRemainder(BigInteger.valueOf(duration).multiply(
                            BigInteger.valueOf(C.MICROS_PER_SECOND)));
            return division[0].longValue() + (division[1].signum() > 0 ? 1 : 0);
        }
    }
}
