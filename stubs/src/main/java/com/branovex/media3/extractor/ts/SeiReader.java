/* Stand-in for the media3 fork's SeiReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.extractor.ExtractorOutput;
import com.branovex.media3.extractor.TrackOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the closed caption formats of a video stream and creates one text track for each. The
 * stand-in does not extract caption data from SEI messages.
 */
public final class SeiReader {

    private final List<Format> closedCaptionFormats;
    private final List<TrackOutput> outputs = new ArrayList<>();

    public SeiReader(List<Format> closedCaptionFormats) {
        this.closedCaptionFormats = closedCaptionFormats;
    }

    public void createTracks(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator) {
        for (Format captionFormat : closedCaptionFormats) {
            idGenerator.generateNewId();
            TrackOutput output = extractorOutput.track(idGenerator.getTrackId(), C.TRACK_TYPE_TEXT);
            String formatId = captionFormat.id != null ? captionFormat.id : idGenerator.getFormatId();
            output.format(captionFormat.buildUpon().setId(formatId).build(), TrackOutput.Origin.MediaSegment);
            outputs.add(output);
        }
    }

    /** SEI payload of a video sample at {@code pesTimeUs}; skipped by the stand-in. */
    public void consume(long pesTimeUs, ParsableByteArray seiBuffer) {
        seiBuffer.skipBytes(seiBuffer.bytesLeft());
    }
}
