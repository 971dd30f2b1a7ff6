/* Stand-in for the media3 fork's ChunkHolder (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.chunk;

import androidx.annotation.Nullable;

/** What a chunk source answers: the next chunk, or the end of the stream. */
public final class ChunkHolder {

    @Nullable public Chunk chunk;
    public boolean endOfStream;

    public void clear() {
        chunk = null;
        endOfStream = false;
    }
}
