/* Stand-in for the media3 fork's SampleStream (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import com.branovex.media3.common.C;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.exoplayer.FormatHolder;

import java.io.IOException;

/** The samples of one selected track, read by its renderer. */
public interface SampleStream {

    /** Read without consuming the sample. */
    int FLAG_PEEK = 1;
    /** Read the format even if it did not change. */
    int FLAG_REQUIRE_FORMAT = 1 << 1;
    /** Read the sample's metadata only, not its data. */
    int FLAG_OMIT_SAMPLE_DATA = 1 << 2;

    boolean isReady();

    void maybeThrowError() throws IOException;

    /** Reads a format or a sample; returns one of C.RESULT_*. */
    int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags);

    int skipData(long positionUs);

    /** Fork addition: stop loading for this stream. */
    default void cancelLoading() {
    }

    /** Fork addition: time of the next sample, or C.TIME_UNSET. */
    default long getNextSampleTimeUs() {
        return C.TIME_UNSET;
    }

    /** Fork addition: largest sample time queued, or Long.MIN_VALUE. */
    default long getLargestQueuedTimeUs() {
        return Long.MIN_VALUE;
    }

    /** Fork addition: largest sample time discarded, or Long.MIN_VALUE. */
    default long getLargestDiscardedTimeUs() {
        return Long.MIN_VALUE;
    }
}
