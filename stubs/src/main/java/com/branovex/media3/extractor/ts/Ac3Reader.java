/* Stand-in for the media3 fork's Ac3Reader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;

/**
 * Reads an AC-3 or E-AC-3 elementary stream; each PES packet is one sample. The first sync frame
 * (0x0B77) tells which: a bsid above 10 means E-AC-3.
 */
public class Ac3Reader extends PesSampleReader {

    public Ac3Reader(@Nullable String language) {
        super(C.TRACK_TYPE_AUDIO, MimeTypes.AUDIO_AC3, language);
    }

    @Override
    void onFirstBytes(byte[] data, int from, int to) {
        for (int i = from; i + 5 < to; i++) {
            if ((data[i] & 0xFF) == 0x0B && (data[i + 1] & 0xFF) == 0x77) {
                int bsid = (data[i + 5] & 0xFF) >> 3;
                updateSampleMimeType(bsid > 10 ? MimeTypes.AUDIO_E_AC3 : MimeTypes.AUDIO_AC3);
                return;
            }
        }
    }
}
