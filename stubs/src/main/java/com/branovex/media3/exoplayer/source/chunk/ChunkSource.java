/* Stand-in for the media3 fork's ChunkSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.chunk;

import androidx.annotation.Nullable;

import java.io.IOException;

/** Says which chunk of a track to load next. */
public interface ChunkSource {

    /**
     * Puts the chunk after previous (or the one at loadPositionUs when previous is null) into
     * out, or sets out.endOfStream.
     */
    void getNextChunk(@Nullable MediaChunk previous, long playbackPositionUs, long loadPositionUs, ChunkHolder out);

    /** Called when a chunk it gave finished loading. */
    void onChunkLoadCompleted(Chunk chunk);

    default void maybeThrowError() throws IOException {
    }

    default void release() {
    }
}
