/* Stand-in for the media3 fork's SectionPayloadReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.common.util.TimestampAdjuster;
import com.branovex.media3.extractor.ExtractorOutput;

/** Reads whole PSI sections assembled by a SectionReader. */
public interface SectionPayloadReader {

    void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
            TsPayloadReader.TrackIdGenerator idGenerator);

    /**
     * One complete section, from its table_id byte (position 0) up to, not including, its CRC
     * (the limit).
     */
    void consume(ParsableByteArray sectionData);
}
