/* Stand-in for the media3 fork's MatroskaExtractor (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.mkv;

import com.branovex.media3.common.C;
import com.branovex.media3.extractor.Extractor;
import com.branovex.media3.extractor.ExtractorInput;
import com.branovex.media3.extractor.ExtractorOutput;
import com.branovex.media3.extractor.PositionHolder;

import java.io.IOException;

/**
 * Extractor for Matroska/WebM. The stand-in recognises the EBML header but reads no tracks: it
 * consumes the input and reports its end.
 */
public final class MatroskaExtractor implements Extractor {

    private final byte[] scratch = new byte[4096];

    public MatroskaExtractor() {
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] id = new byte[4];
        if (!input.peekFully(id, 0, 4, true)) {
            return false;
        }
        // EBML header element id 0x1A45DFA3.
        return (id[0] & 0xFF) == 0x1A && (id[1] & 0xFF) == 0x45 && (id[2] & 0xFF) == 0xDF
                && (id[3] & 0xFF) == 0xA3;
    }

    @Override
    public void init(ExtractorOutput output) {
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        int read = input.read(scratch, 0, scratch.length);
        return read == C.RESULT_END_OF_INPUT ? RESULT_END_OF_INPUT : RESULT_CONTINUE;
    }

    @Override
    public void seek(long position, long timeUs) {
    }

    @Override
    public void release() {
    }
}
