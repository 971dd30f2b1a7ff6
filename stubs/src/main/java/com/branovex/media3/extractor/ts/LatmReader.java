/* Stand-in for the media3 fork's LatmReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;

/** Reads a AAC audio in LATM/LOAS elementary stream; each PES packet is one sample. */
public class LatmReader extends PesSampleReader {

    public LatmReader(@Nullable String language) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_AAC, language);
    }
}
