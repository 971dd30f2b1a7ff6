/* Stand-in for the media3 fork's SectionReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.common.util.TimestampAdjuster;
import com.branovex.media3.extractor.ExtractorOutput;

/**
 * Assembles PSI sections from transport stream packets and hands each complete one to a
 * SectionPayloadReader. A packet starting a section carries a pointer field; sections may span
 * packets and several may share one; 0xFF stuffing ends the packet's sections. Sections with the
 * section_syntax_indicator set are checked against their CRC-32 and dropped when it fails.
 */
public final class SectionReader implements TsPayloadReader {

    private static final int SECTION_HEADER_LENGTH = 3;
    private static final int DEFAULT_SECTION_BUFFER_LENGTH = 32;
    private static final int MAX_SECTION_LENGTH = 4098;

    private final SectionPayloadReader reader;
    private final ParsableByteArray sectionData;

    private int totalSectionLength;
    private int bytesRead;
    private boolean sectionSyntaxIndicator;
    private boolean waitingForPayloadStart;

    public SectionReader(SectionPayloadReader reader) {
        this.reader = reader;
        this.sectionData = new ParsableByteArray(DEFAULT_SECTION_BUFFER_LENGTH);
        this.waitingForPayloadStart = true;
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
            TrackIdGenerator idGenerator) {
        reader.init(timestampAdjuster, extractorOutput, idGenerator);
        waitingForPayloadStart = true;
    }

    @Override
    public void seek() {
        waitingForPayloadStart = true;
    }

    @Override
    public void consume(ParsableByteArray data, int flags) {
        boolean payloadUnitStart = (flags & FLAG_PAYLOAD_UNIT_START_INDICATOR) != 0;
        int payloadStartPosition = -1;
        if (payloadUnitStart) {
            int pointerField = data.readUnsignedByte();
            payloadStartPosition = data.getPosition() + pointerField;
        }
        if (waitingForPayloadStart) {
            if (!payloadUnitStart) {
                return;
            }
            waitingForPayloadStart = false;
            if (payloadStartPosition > data.limit()) {
                waitingForPayloadStart = true;
                return;
            }
            data.setPosition(payloadStartPosition);
            bytesRead = 0;
        }
        while (data.bytesLeft() > 0) {
            if (bytesRead < SECTION_HEADER_LENGTH) {
                if (bytesRead == 0) {
                    int tableId = data.peekUnsignedByte();
                    if (tableId == 0xFF) {
                        // Stuffing: no more sections in this packet.
                        waitingForPayloadStart = true;
                        return;
                    }
                }
                int headerBytesToRead = Math.min(data.bytesLeft(), SECTION_HEADER_LENGTH - bytesRead);
                sectionData.ensureCapacity(SECTION_HEADER_LENGTH);
                data.readBytes(sectionData.getData(), bytesRead, headerBytesToRead);
                bytesRead += headerBytesToRead;
                if (bytesRead == SECTION_HEADER_LENGTH) {
                    byte[] header = sectionData.getData();
                    sectionSyntaxIndicator = (header[1] & 0x80) != 0;
                    totalSectionLength = (((header[1] & 0x0F) << 8) | (header[2] & 0xFF))
                            + SECTION_HEADER_LENGTH;
                    if (totalSectionLength > MAX_SECTION_LENGTH) {
                        waitingForPayloadStart = true;
                        return;
                    }
                    sectionData.ensureCapacity(totalSectionLength);
                }
            } else {
                int bodyBytesToRead = Math.min(data.bytesLeft(), totalSectionLength - bytesRead);
                data.readBytes(sectionData.getData(), bytesRead, bodyBytesToRead);
                bytesRead += bodyBytesToRead;
                if (bytesRead == totalSectionLength) {
                    bytesRead = 0;
                    if (sectionSyntaxIndicator) {
                        if (totalSectionLength < SECTION_HEADER_LENGTH + 4
                                || crc32(sectionData.getData(), 0, totalSectionLength) != 0) {
                            // Corrupt section: wait for the next one.
                            waitingForPayloadStart = true;
                            return;
                        }
                        sectionData.reset(totalSectionLength - 4);
                    } else {
                        sectionData.reset(totalSectionLength);
                    }
                    reader.consume(sectionData);
                }
            }
        }
    }

    /** CRC-32/MPEG-2 (polynomial 0x04C11DB7, initial 0xFFFFFFFF, no reflection, no final xor). */
    static int crc32(byte[] data, int start, int end) {
        int crc = 0xFFFFFFFF;
        for (int i = start; i < end; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }
}
