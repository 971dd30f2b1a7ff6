/* Stand-in for the media3 fork's SubtitleInputBuffer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.text;

import com.branovex.media3.common.Format;
import com.branovex.media3.decoder.DecoderInputBuffer;

/**
 * Input buffer of subtitle decoders (heap backed), with the offset to add to times inside the
 * sample (Format.OFFSET_SAMPLE_RELATIVE when they are relative to the sample).
 */
public class SubtitleInputBuffer extends DecoderInputBuffer {

    public long subsampleOffsetUs = Format.OFFSET_SAMPLE_RELATIVE;

    public SubtitleInputBuffer() {
        super(BUFFER_REPLACEMENT_MODE_NORMAL);
    }
}
