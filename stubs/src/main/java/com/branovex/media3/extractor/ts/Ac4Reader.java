/* Stand-in for the media3 fork's Ac4Reader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;

/** Reads a AC-4 audio elementary stream; each PES packet is one sample. */
public class Ac4Reader extends PesSampleReader {

    public Ac4Reader(@Nullable String language) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_AC4, language);
    }
}
