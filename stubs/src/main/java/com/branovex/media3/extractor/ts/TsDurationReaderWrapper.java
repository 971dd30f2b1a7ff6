/* Stand-in for the media3 fork's TsDurationReaderWrapper (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.C;
import com.branovex.media3.common.util.TimestampAdjuster;
import com.branovex.media3.extractor.Extractor;
import com.branovex.media3.extractor.ExtractorInput;
import com.branovex.media3.extractor.PositionHolder;

import java.io.IOException;

/**
 * Finds the duration of a transport stream of known length from the PCRs of the PCR PID: the
 * first one near the start and the last one near the end (each searched in up to 600 packets).
 * The input is repositioned with Extractor.RESULT_SEEK as needed and ends back at position 0.
 */
public final class TsDurationReaderWrapper {

    private static final int TS_PACKET_SIZE = 188;
    private static final int SEARCH_BYTES = 600 * TS_PACKET_SIZE;

    private final TimestampAdjuster pcrTimestampAdjuster = new TimestampAdjuster(0);

    private boolean finished;
    private boolean firstPcrRead;
    private boolean lastPcrRead;
    private boolean seekedBack;
    private long firstPcr = C.TIME_UNSET;
    private long lastPcr = C.TIME_UNSET;
    private long durationUs = C.TIME_UNSET;

    public TsDurationReaderWrapper() {
    }

    public boolean isDurationReadFinished() {
        return finished;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public TimestampAdjuster getPcrTimestampAdjuster() {
        return pcrTimestampAdjuster;
    }

    public int readDuration(ExtractorInput input, PositionHolder seekPosition, int pcrPid)
            throws IOException {
        if (pcrPid <= 0) {
            return finish(input, seekPosition);
        }
        long length = input.getLength();
        if (!firstPcrRead) {
            if (input.getPosition() != 0) {
                seekPosition.position = 0;
                return Extractor.RESULT_SEEK;
            }
            byte[] data = readUpTo(input, (int) Math.min(SEARCH_BYTES, length));
            for (int i = 0; i + TS_PACKET_SIZE <= data.length; i++) {
                if (data[i] == TsUtil.TS_SYNC_BYTE) {
                    long pcr = TsUtil.readPcrFromPacket(data, i, i + TS_PACKET_SIZE, pcrPid);
                    if (pcr != -1) {
                        firstPcr = pcr;
                        break;
                    }
                }
            }
            firstPcrRead = true;
            return Extractor.RESULT_CONTINUE;
        }
        if (!lastPcrRead) {
            long searchStart = Math.max(0, length - SEARCH_BYTES);
            if (input.getPosition() != searchStart) {
                seekPosition.position = searchStart;
                return Extractor.RESULT_SEEK;
            }
            byte[] data = readUpTo(input, (int) (length - searchStart));
            for (int i = data.length - TS_PACKET_SIZE; i >= 0; i--) {
                if (data[i] == TsUtil.TS_SYNC_BYTE) {
                    long pcr = TsUtil.readPcrFromPacket(data, i, i + TS_PACKET_SIZE, pcrPid);
                    if (pcr != -1) {
                        lastPcr = pcr;
                        break;
                    }
                }
            }
            lastPcrRead = true;
            if (firstPcr != C.TIME_UNSET && lastPcr != C.TIME_UNSET && lastPcr > firstPcr) {
                durationUs = TimestampAdjuster.ptsToUs(lastPcr) - TimestampAdjuster.ptsToUs(firstPcr);
            }
        }
        return finish(input, seekPosition);
    }

    private int finish(ExtractorInput input, PositionHolder seekPosition) {
        finished = true;
        if (!seekedBack && input.getPosition() != 0) {
            seekedBack = true;
            seekPosition.position = 0;
            return Extractor.RESULT_SEEK;
        }
        return Extractor.RESULT_CONTINUE;
    }

    private static byte[] readUpTo(ExtractorInput input, int length) throws IOException {
        byte[] data = new byte[Math.max(0, length)];
        int total = 0;
        while (total < data.length) {
            int read = input.read(data, total, data.length - total);
            if (read == C.RESULT_END_OF_INPUT) {
                break;
            }
            total += read;
        }
        return total == data.length ? data : java.util.Arrays.copyOf(data, total);
    }
}
