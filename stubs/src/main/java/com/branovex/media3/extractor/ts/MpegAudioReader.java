/* Stand-in for the media3 fork's MpegAudioReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;

/** Reads a MPEG audio (MP1/MP2/MP3) elementary stream; each PES packet is one sample. */
public class MpegAudioReader extends PesSampleReader {

    public MpegAudioReader(@Nullable String language) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_MPEG, language);
    }
}
