/* Stand-in for the media3 fork's PesReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.common.util.ParsableBitArray;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.common.util.TimestampAdjuster;
import com.branovex.media3.extractor.ExtractorOutput;

/**
 * Reads PES packets from transport stream payloads: the packet start code, stream id and length,
 * the optional header with PTS/DTS; the payload goes to an ElementaryStreamReader. A packet
 * without a length ends when the next one starts. The PTS goes through the TimestampAdjuster;
 * the fork keeps the first presentation time seen.
 */
public final class PesReader implements TsPayloadReader {

    private static final String TAG = "PesReader";

    private static final int STATE_FINDING_HEADER = 0;
    private static final int STATE_READING_HEADER = 1;
    private static final int STATE_READING_HEADER_EXTENSION = 2;
    private static final int STATE_READING_BODY = 3;

    private static final int HEADER_SIZE = 9;
    private static final int MAX_HEADER_EXTENSION_SIZE = 10;

    @Nullable
    private final ElementaryStreamReader reader;
    private final ParsableBitArray pesScratch = new ParsableBitArray(new byte[MAX_HEADER_EXTENSION_SIZE]);

    @Nullable
    private TimestampAdjuster timestampAdjuster;
    private int state = STATE_FINDING_HEADER;
    private int bytesRead;
    private boolean ptsFlag;
    private boolean dtsFlag;
    private boolean dataAlignmentIndicator;
    private int extendedHeaderLength;
    private int payloadSize;
    private long timeUs = C.TIME_UNSET;
    private long firstPresentationTimeUs = C.TIME_UNSET;
    private int packetFlags;

    public PesReader(@Nullable ElementaryStreamReader reader) {
        this.reader = reader;
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
            TrackIdGenerator idGenerator) {
        this.timestampAdjuster = timestampAdjuster;
        if (reader != null) {
            reader.createTracks(extractorOutput, idGenerator);
        }
    }

    @Override
    public void seek() {
        state = STATE_FINDING_HEADER;
        bytesRead = 0;
        if (reader != null) {
            reader.seek();
        }
    }

    @Override
    public long getFirstPresentationTimeStamp() {
        return firstPresentationTimeUs;
    }

    @Override
    public void consume(ParsableByteArray data, int flags) throws ParserException {
        if ((flags & FLAG_PAYLOAD_UNIT_START_INDICATOR) != 0) {
            // This stub reacts to a new packet start only while reading a body, and ends that
            // packet. Unlike media3, it logs no warning when a start arrives while the header or
            // its extension is still being read; it simply begins reading a new header.
            if (state == STATE_READING_BODY) {
                if (payloadSize != C.LENGTH_UNSET) {
                    Log.w(TAG, "Unexpected start indicator: expected " + payloadSize + " more bytes");
                }
                if (reader != null) {
                    reader.packetFinished(false);
                }
            }
            packetFlags = flags;
            setState(STATE_READING_HEADER);
        }
        while (data.bytesLeft() > 0) {
            switch (state) {
                case STATE_FINDING_HEADER:
                    data.skipBytes(data.bytesLeft());
                    break;
                case STATE_READING_HEADER:
                    if (continueRead(data, pesScratch.data, HEADER_SIZE)) {
                        setState(parseHeader() ? STATE_READING_HEADER_EXTENSION : STATE_FINDING_HEADER);
                    }
                    break;
                case STATE_READING_HEADER_EXTENSION:
                    int readLength = Math.min(MAX_HEADER_EXTENSION_SIZE, extendedHeaderLength);
                    if (continueRead(data, pesScratch.data, readLength)
                            && continueRead(data, null, extendedHeaderLength)) {
                        parseHeaderExtension();
                        int startFlags = packetFlags
                                | (dataAlignmentIndicator ? FLAG_DATA_ALIGNMENT_INDICATOR : 0);
                        if (reader != null) {
                            reader.packetStarted(timeUs, startFlags);
                        }
                        setState(STATE_READING_BODY);
                    }
                    break;
                case STATE_READING_BODY:
                default:
                    int length = data.bytesLeft();
                    int padding = payloadSize == C.LENGTH_UNSET ? 0 : length - payloadSize;
                    int limit = data.limit();
                    if (padding > 0) {
                        length -= padding;
                        data.setLimit(data.getPosition() + length);
                    }
                    if (reader != null) {
                        reader.consume(data);
                    } else {
                        data.skipBytes(length);
                    }
                    if (padding > 0) {
                        data.setLimit(limit);
                        data.skipBytes(padding);
                    }
                    if (payloadSize != C.LENGTH_UNSET) {
                        payloadSize -= length;
                        if (payloadSize == 0) {
                            if (reader != null) {
                                reader.packetFinished(false);
                            }
                            setState(STATE_READING_HEADER);
                        }
                    }
                    break;
            }
        }
    }

    private void setState(int state) {
        this.state = state;
        bytesRead = 0;
    }

    /** Reads into target (or skips when null) until targetLength bytes are read in this state. */
    private boolean continueRead(ParsableByteArray source, @Nullable byte[] target, int targetLength) {
        int bytesToRead = Math.min(source.bytesLeft(), targetLength - bytesRead);
        if (bytesToRead <= 0) {
            return true;
        } else if (target == null) {
            source.skipBytes(bytesToRead);
        } else {
            source.readBytes(target, bytesRead, bytesToRead);
        }
        bytesRead += bytesToRead;
        return bytesRead == targetLength;
    }

    private boolean parseHeader() {
        pesScratch.setPosition(0);
        int startCodePrefix = pesScratch.readBits(24);
        if (startCodePrefix != 0x000001) {
            Log.w(TAG, "Unexpected start code prefix: " + startCodePrefix);
            payloadSize = C.LENGTH_UNSET;
            return false;
        }
        pesScratch.skipBits(8); // stream_id
        int packetLength = pesScratch.readBits(16);
        pesScratch.skipBits(5); // '10', scrambling control, priority
        dataAlignmentIndicator = pesScratch.readBit();
        pesScratch.skipBits(2); // copyright, original
        ptsFlag = pesScratch.readBit();
        dtsFlag = pesScratch.readBit();
        pesScratch.skipBits(6); // ESCR, ES rate, trick mode, copy info, CRC, extension flags
        extendedHeaderLength = pesScratch.readBits(8);
        if (packetLength == 0) {
            payloadSize = C.LENGTH_UNSET;
        } else {
            payloadSize = packetLength + 6 - HEADER_SIZE - extendedHeaderLength;
            if (payloadSize < 0) {
                Log.w(TAG, "Found negative packet payload size: " + payloadSize);
                payloadSize = C.LENGTH_UNSET;
            }
        }
        return true;
    }

    private void parseHeaderExtension() {
        pesScratch.setPosition(0);
        timeUs = C.TIME_UNSET;
        if (ptsFlag && extendedHeaderLength >= 5) {
            long pts = readTimestamp();
            if (dtsFlag && extendedHeaderLength >= 10) {
                // This stub reads the DTS only to move past it and never passes it to the
                // TimestampAdjuster, unlike media3, whose PesReader hands the first DTS it sees to
                // the adjuster before adjusting the PTS.
                readTimestamp(); // DTS: samples are timed by their PTS.
            }
            if (timestampAdjuster != null) {
                timeUs = timestampAdjuster.adjustTsTimestamp(pts);
            } else {
                timeUs = TimestampAdjuster.ptsToUs(pts);
            }
            if (firstPresentationTimeUs == C.TIME_UNSET) {
                firstPresentationTimeUs = timeUs;
            }
        }
    }

    /** Reads a 33-bit timestamp in its 5-byte PES layout (with marker bits). */
    private long readTimestamp() {
        pesScratch.skipBits(4);
        long value = (long) pesScratch.readBits(3) << 30;
        pesScratch.skipBits(1);
        value |= (long) pesScratch.readBits(15) << 15;
        pesScratch.skipBits(1);
        value |= pesScratch.readBits(15);
        pesScratch.skipBits(1);
        return value;
    }
}
