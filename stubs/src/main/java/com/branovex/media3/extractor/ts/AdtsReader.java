/* Stand-in for the media3 fork's AdtsReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;

/** Reads an AAC ADTS elementary stream; each PES packet is one sample. */
public class AdtsReader extends PesSampleReader {

    private final boolean exposeId3;

    public AdtsReader(boolean exposeId3, @Nullable String language) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_AAC, language);
        this.exposeId3 = exposeId3;
    }
}
