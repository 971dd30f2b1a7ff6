/* Stand-in for the media3 fork's Extractor (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

import java.io.IOException;

/** Pulls tracks and samples out of a container read from an ExtractorInput. */
public interface Extractor {

    /** Keep calling read. */
    int RESULT_CONTINUE = 0;
    /** Reposition the input to PositionHolder.position, then call read again. */
    int RESULT_SEEK = 1;
    /** The input has ended. */
    int RESULT_END_OF_INPUT = -1;

    /** Whether the input looks like this extractor's format (peeks only, or skips to the start). */
    boolean sniff(ExtractorInput input) throws IOException;

    void init(ExtractorOutput output);

    /** Reads some of the input; returns one of the RESULT_* values. */
    int read(ExtractorInput input, PositionHolder seekPosition) throws IOException;

    /** The input will next be read from {@code position}, which corresponds to {@code timeUs}. */
    void seek(long position, long timeUs);

    void release();
}
