/* Stand-in for the media3 fork's MediaChunkIterator (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.chunk;

import java.util.NoSuchElementException;

/** Iterates over the chunks a track could load next. */
public interface MediaChunkIterator {

    /** An iterator without chunks. */
    MediaChunkIterator EMPTY = new MediaChunkIterator() {
        @Override
        public boolean isEnded() {
            return true;
        }

        @Override
        public boolean next() {
            return false;
        }

        @Override
        public long getChunkStartTimeUs() {
            throw new NoSuchElementException();
        }

        @Override
        public long getChunkEndTimeUs() {
            throw new NoSuchElementException();
        }

        @Override
        public void reset() {
        }
    };

    boolean isEnded();

    /** Moves to the next chunk; false when there is none. */
    boolean next();

    long getChunkStartTimeUs();

    long getChunkEndTimeUs();

    void reset();
}
