/* Stand-in for the media3 fork's H262Reader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;

/** Reads an MPEG-2 video stream; each PES packet is one sample, a sequence header marks a key frame. */
public class H262Reader extends PesSampleReader {

    public H262Reader() {
        super(C.TRACK_TYPE_VIDEO, MimeTypes.VIDEO_MPEG2, null);
    }

    @Override
    boolean isKeyFrameStart(byte[] data, int from, int to) {
        for (int i = findStartCode(data, from, to); i != -1; i = findStartCode(data, i + 3, to)) {
            if ((data[i + 3] & 0xFF) == 0xB3) {
                return true;
            }
        }
        return false;
    }
}
