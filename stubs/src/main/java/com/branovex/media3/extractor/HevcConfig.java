/* Stand-in for the media3 fork's HevcConfig (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

import com.branovex.media3.common.Format;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.ParsableByteArray;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * An H.265 decoder configuration record (hvcC). The parameter sets become one initialization
 * buffer of start-code prefixed NAL units; the picture size is not parsed (NO_VALUE).
 */
public final class HevcConfig {

    public final List<byte[]> initializationData;
    public final int nalUnitLengthFieldLength;
    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;

    private HevcConfig(List<byte[]> initializationData, int nalUnitLengthFieldLength) {
        this.initializationData = initializationData;
        this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
        this.width = Format.NO_VALUE;
        this.height = Format.NO_VALUE;
        // Fixed at 1 here, while media3 takes the pixel aspect ratio, like the width and height,
        // from the stream's SPS.
        this.pixelWidthHeightRatio = 1f;
    }

    public static HevcConfig parse(ParsableByteArray data) throws ParserException {
        try {
            data.skipBytes(21);
            int lengthSizeMinusOne = data.readUnsignedByte() & 0x3;
            int numberOfArrays = data.readUnsignedByte();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int i = 0; i < numberOfArrays; i++) {
                data.skipBytes(1); // array_completeness, reserved, NAL_unit_type
                int numberOfNalUnits = data.readUnsignedShort();
                for (int j = 0; j < numberOfNalUnits; j++) {
                    byte[] nal = AvcConfig.readNal(data);
                    buffer.write(nal, 0, nal.length);
                }
            }
            List<byte[]> initializationData = buffer.size() == 0 ? Collections.emptyList()
                    : Collections.singletonList(buffer.toByteArray());
            return new HevcConfig(initializationData, lengthSizeMinusOne + 1);
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            throw ParserException.createForMalformedContainer("Error parsing HEVC config", e);
        }
    }
}
