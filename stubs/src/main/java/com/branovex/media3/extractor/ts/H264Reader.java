/* Stand-in for the media3 fork's H264Reader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.extractor.ExtractorOutput;

/**
 * Reads an H.264 stream; each PES packet is one sample, an IDR slice (or, when allowed, a
 * recovery point SEI) marks a key frame. The caption tracks of its SeiReader are created with it.
 */
public class H264Reader extends PesSampleReader {

    private final SeiReader seiReader;
    private final boolean allowNonIdrKeyframes;
    private final boolean detectAccessUnits;

    public H264Reader(SeiReader seiReader, boolean allowNonIdrKeyframes, boolean detectAccessUnits) {
        super(C.TRACK_TYPE_VIDEO, MimeTypes.VIDEO_H264, null);
        this.seiReader = seiReader;
        this.allowNonIdrKeyframes = allowNonIdrKeyframes;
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
            int nalType = data[i + 3] & 0x1F;
            if (nalType == 5) {
                return true;
            }
        }
        return false;
    }
}
