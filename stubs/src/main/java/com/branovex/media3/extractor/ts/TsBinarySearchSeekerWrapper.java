/* Stand-in for the media3 fork's TsBinarySearchSeekerWrapper (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.C;
import com.branovex.media3.common.util.TimestampAdjuster;
import com.branovex.media3.extractor.Extractor;
import com.branovex.media3.extractor.ExtractorInput;
import com.branovex.media3.extractor.PositionHolder;
import com.branovex.media3.extractor.SeekMap;
import com.branovex.media3.extractor.SeekPoint;

/**
 * Seeking in a transport stream of known duration and length. The stand-in assumes a constant
 * bitrate: the seek map gives the packet-aligned position in proportion to the time, so no
 * search over the input is pending after a seek.
 */
public final class TsBinarySearchSeekerWrapper {

    private static final int TS_PACKET_SIZE = 188;

    private final long durationUs;
    private final long inputLength;
    private final int pcrPid;
    private long seekTargetUs = C.TIME_UNSET;

    private final SeekMap seekMap = new SeekMap() {
        @Override
        public boolean isSeekable() {
            return durationUs > 0 && inputLength > 0;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }

        @Override
        public SeekPoints getSeekPoints(long timeUs) {
            if (!isSeekable()) {
                return new SeekPoints(SeekPoint.START);
            }
            long clampedUs = Math.max(0, Math.min(timeUs, durationUs));
            long position = (long) ((double) clampedUs / durationUs * inputLength);
            position -= position % TS_PACKET_SIZE;
            return new SeekPoints(new SeekPoint(clampedUs, position));
        }
    };

    public TsBinarySearchSeekerWrapper(TimestampAdjuster pcrTimestampAdjuster, long durationUs,
            long inputLength, int pcrPid) {
        this.durationUs = durationUs;
        this.inputLength = inputLength;
        this.pcrPid = pcrPid;
    }

    public SeekMap getSeekMap() {
        return seekMap;
    }

    public void setSeekTargetUs(long timeUs) {
        seekTargetUs = timeUs;
    }

    /** Always false: the seek map positions are used as they are. */
    public boolean isSeeking() {
        return false;
    }

    public int handlePendingSeek(ExtractorInput input, PositionHolder seekPositionHolder) {
        seekTargetUs = C.TIME_UNSET;
        return Extractor.RESULT_CONTINUE;
    }
}
