/* Stand-in for the media3 fork's AvcConfig (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

import com.branovex.media3.common.Format;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.container.NalUnitUtil;

import java.util.ArrayList;
import java.util.List;

/** An H.264 decoder configuration record (avcC). */
public final class AvcConfig {

    /** SPS and PPS NAL units, each with a 00 00 00 01 start code. */
    public final List<byte[]> initializationData;
    public final int nalUnitLengthFieldLength;
    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;

    private AvcConfig(List<byte[]> initializationData, int nalUnitLengthFieldLength, int width,
            int height, float pixelWidthHeightRatio) {
        this.initializationData = initializationData;
        this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }

    public static AvcConfig parse(ParsableByteArray data) throws ParserException {
        try {
            data.skipBytes(4); // version, profile, compatibility, level
            int nalUnitLengthFieldLength = (data.readUnsignedByte() & 0x3) + 1;
            if (nalUnitLengthFieldLength == 3) {
                throw ParserException.createForMalformedContainer("Invalid NAL length size", null);
            }
            List<byte[]> initializationData = new ArrayList<>();
            int numSps = data.readUnsignedByte() & 0x1F;
            for (int i = 0; i < numSps; i++) {
                initializationData.add(readNal(data));
            }
            int numPps = data.readUnsignedByte();
            for (int i = 0; i < numPps; i++) {
                initializationData.add(readNal(data));
            }
            int width = Format.NO_VALUE;
            int height = Format.NO_VALUE;
            if (numSps > 0) {
                byte[] sps = initializationData.get(0);
                NalUnitUtil.SpsData spsData = NalUnitUtil.parseSpsNalUnit(sps, 4, sps.length);
                width = spsData.width;
                height = spsData.height;
            }
            // The pixel aspect ratio is fixed at 1 here, while media3 reads it from the first SPS
            // along with the width and height.
            return new AvcConfig(initializationData, nalUnitLengthFieldLength, width, height, 1f);
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            throw ParserException.createForMalformedContainer("Error parsing AVC config", e);
        }
    }

    static byte[] readNal(ParsableByteArray data) {
        int length = data.readUnsignedShort();
        byte[] nal = new byte[length + 4];
        nal[3] = 1;
        data.readBytes(nal, 4, length);
        return nal;
    }
}
