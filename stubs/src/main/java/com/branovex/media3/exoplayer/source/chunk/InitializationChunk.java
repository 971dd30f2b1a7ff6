/* Stand-in for the media3 fork's InitializationChunk (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.chunk;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.extractor.DefaultExtractorInput;
import com.branovex.media3.extractor.ExtractorInput;

import java.io.IOException;

/** A chunk holding initialization data, loaded through a chunk extractor (which finds the formats). */
public final class InitializationChunk extends Chunk {

    private final ChunkExtractor chunkExtractor;
    @Nullable private final ChunkExtractor.TrackOutputProvider trackOutputProvider;

    public InitializationChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat, int trackSelectionReason,
            @Nullable Object trackSelectionData, ChunkExtractor chunkExtractor,
            @Nullable ChunkExtractor.TrackOutputProvider trackOutputProvider) {
        super(dataSource, dataSpec, C.DATA_TYPE_MEDIA_INITIALIZATION, trackFormat, trackSelectionReason,
                trackSelectionData, C.TIME_UNSET, C.TIME_UNSET);
        this.chunkExtractor = chunkExtractor;
        this.trackOutputProvider = trackOutputProvider;
    }

    /** Loads the chunk and lets the extractor read it to its end. */
    @Override
    public void load() throws IOException {
        if (bytesLoaded == 0) {
            chunkExtractor.init(trackOutputProvider, C.TIME_UNSET, C.TIME_UNSET);
        }
        DataSpec loadDataSpec = dataSpec.subrange(bytesLoaded);
        try {
            long length = dataSource.open(loadDataSpec);
            ExtractorInput input = new DefaultExtractorInput(dataSource, loadDataSpec.position, length);
            try {
                while (!loadCanceled && chunkExtractor.read(input)) {
                    // Keep reading.
                }
            } finally {
                bytesLoaded = input.getPosition() - dataSpec.position;
            }
        } finally {
            try {
                dataSource.close();
            } catch (IOException e) {
                // Ignored.
            }
        }
    }
}
