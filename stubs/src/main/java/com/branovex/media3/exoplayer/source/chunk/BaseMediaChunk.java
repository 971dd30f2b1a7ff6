/* Stand-in for the media3 fork's BaseMediaChunk (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.chunk;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;

import java.io.IOException;

/**
 * A media chunk whose load reads its data to the end (nothing is extracted here); the clipped
 * times bound the samples that count.
 */
public class BaseMediaChunk extends MediaChunk {

    public final long clippedStartTimeUs;
    public final long clippedEndTimeUs;
    private volatile boolean loadCompleted;

    public BaseMediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat, int trackSelectionReason,
            @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs, long clippedStartTimeUs,
            long clippedEndTimeUs, long chunkIndex) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs,
                chunkIndex);
        this.clippedStartTimeUs = clippedStartTimeUs;
        this.clippedEndTimeUs = clippedEndTimeUs;
    }

    @Override
    public boolean isLoadCompleted() {
        return loadCompleted;
    }

    @Override
    public void load() throws IOException {
        try {
            dataSource.open(dataSpec);
            byte[] buffer = new byte[16 * 1024];
            int read;
            while (!loadCanceled && (read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                bytesLoaded += read;
            }
            loadCompleted = !loadCanceled;
        } finally {
            try {
                dataSource.close();
            } catch (IOException e) {
                // Ignored.
            }
        }
    }
}
