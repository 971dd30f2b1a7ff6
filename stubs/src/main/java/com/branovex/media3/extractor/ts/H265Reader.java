/* Stand-in for the media3 fork's H265Reader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.extractor.ExtractorOutput;

/**
 * Reads an H.265 stream; each PES packet is one sample, an IRAP NAL unit (types 16-21) marks a
 * key frame. The caption tracks of its SeiReader are created with it.
 */
public class H265Reader extends PesSampleReader {

    private final SeiReader seiReader;
    private final boolean detectAccessUnits;

    public H265Reader(SeiReader seiReader, boolean detectAccessUnits) {
        super(C.TRACK_TYPE_VIDEO, MimeTypes.VIDEO_H265, null);
        this.seiReader = seiReader;
        this.detectAccessUnits = detectAccessUnits;
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) {
        super.createTracks(extractorOutput, idGenerator);
        seiReader.createTracks(extractorOutput, idGenerator);
    }

    @Override
    boolean isKeyFrameStart(byte[] data, int from, int to) {
        for (int i = findStartCode(data, from, to); i != -1; i = findStartCode(data, i + 3, to)) {
            int nalType = (data[i + 3] >> 1) & 0x3F;
            if (nalType >= 16 && nalType <= 21) {
                return true;
            }
        }
        return false;
    }
}
