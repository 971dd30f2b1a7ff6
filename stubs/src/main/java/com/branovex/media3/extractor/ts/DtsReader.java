/* Stand-in for the media3 fork's DtsReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;

/** Reads a DTS audio elementary stream; each PES packet is one sample. */
public class DtsReader extends PesSampleReader {

    public DtsReader(@Nullable String language) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_DTS, language);
    }
}
