/* Stand-in for the media3 fork's ElementaryStreamReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.extractor.ExtractorOutput;

/** Reads the payload of the PES packets of one elementary stream (fed by a PesReader). */
public interface ElementaryStreamReader {

    /** Drops partly read data. */
    void seek();

    /** Creates the tracks of this stream on the output. */
    void createTracks(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator);

    /** A PES packet starts; its time (C.TIME_UNSET if it has none) and TsPayloadReader flags. */
    void packetStarted(long pesTimeUs, int flags);

    /** Payload bytes of the current PES packet. */
    void consume(ParsableByteArray data) throws ParserException;

    /** The current PES packet has ended. */
    void packetFinished(boolean isEndOfInput);
}
