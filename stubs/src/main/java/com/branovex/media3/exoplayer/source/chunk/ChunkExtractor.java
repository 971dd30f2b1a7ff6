/* Stand-in for the media3 fork's ChunkExtractor (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.chunk;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;
import com.branovex.media3.extractor.ExtractorInput;
import com.branovex.media3.extractor.TrackOutput;

import java.io.IOException;

/** Extracts the samples of chunks into track outputs. */
public interface ChunkExtractor {

    /** Gives the output of each track. */
    interface TrackOutputProvider {
        TrackOutput track(int id, int type);
    }

    /** Starts extraction into the provider's outputs (null: formats only). */
    void init(@Nullable TrackOutputProvider trackOutputProvider, long startTimeUs, long endTimeUs);

    /** Reads from the input; false at its end. */
    boolean read(ExtractorInput input) throws IOException;

    /** The formats found so far, one per track, or null before any track was found. */
    @Nullable
    Format[] getSampleFormats();

    void release();
}
