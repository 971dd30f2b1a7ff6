/* Stand-in for the media3 fork's PassthroughSectionPayloadReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.common.util.TimestampAdjuster;
import com.branovex.media3.extractor.ExtractorOutput;
import com.branovex.media3.extractor.TrackOutput;

/**
 * Outputs each section as one sample of a metadata track with the given MIME type (e.g.
 * SCTE-35), timed by the stream's last adjusted timestamp; sections before any timestamp are
 * dropped.
 */
public final class PassthroughSectionPayloadReader implements SectionPayloadReader {

    private final String mimeType;
    @Nullable private TimestampAdjuster timestampAdjuster;
    @Nullable private TrackOutput output;

    public PassthroughSectionPayloadReader(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
            TsPayloadReader.TrackIdGenerator idGenerator) {
        this.timestampAdjuster = timestampAdjuster;
        idGenerator.generateNewId();
        output = extractorOutput.track(idGenerator.getTrackId(), C.TRACK_TYPE_METADATA);
        output.format(new Format.Builder().setId(idGenerator.getFormatId()).setSampleMimeType(mimeType)
                .build(), TrackOutput.Origin.MediaSegment);
    }

    @Override
    public void consume(ParsableByteArray sectionData) {
        if (output == null || timestampAdjuster == null) {
            return;
        }
        long timeUs = timestampAdjuster.getLastAdjustedTimestampUs();
        if (timeUs == C.TIME_UNSET) {
            return;
        }
        int size = sectionData.bytesLeft();
        output.sampleData(sectionData, size);
        output.sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, size, 0, null, null);
    }
}
