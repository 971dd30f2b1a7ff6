/* Stand-in for the media3 fork's MediaChunk (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.chunk;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;

/** A chunk of media samples with its index in the stream. */
public abstract class MediaChunk extends Chunk {

    public final long chunkIndex;

    protected MediaChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat, int trackSelectionReason,
            @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs, long chunkIndex) {
        super(dataSource, dataSpec, C.DATA_TYPE_MEDIA, trackFormat, trackSelectionReason, trackSelectionData,
                startTimeUs, endTimeUs);
        this.chunkIndex = chunkIndex;
    }

    public long getNextChunkIndex() {
        return chunkIndex != C.INDEX_UNSET ? chunkIndex + 1 : C.INDEX_UNSET;
    }

    public abstract boolean isLoadCompleted();
}
