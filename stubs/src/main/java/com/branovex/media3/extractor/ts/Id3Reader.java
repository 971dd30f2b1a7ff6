/* Stand-in for the media3 fork's Id3Reader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;

/** Reads timed ID3 metadata; each PES packet is one sample. */
public final class Id3Reader extends PesSampleReader {

    public Id3Reader() {
        super(C.TRACK_TYPE_METADATA, MimeTypes.APPLICATION_ID3, null);
    }
}
