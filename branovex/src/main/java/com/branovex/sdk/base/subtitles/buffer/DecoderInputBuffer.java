/*
 * Holds one compressed subtitle sample on its way to the native subtitle parser: the data, its
 * presentation time, optional subsample sizes, and flags marking the end of the stream or a sample
 * that is only decoded, not shown. clear() makes the buffer ready for the next sample.
 */
package com.branovex.sdk.base.subtitles.buffer;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public class DecoderInputBuffer {

    /**
     * Values of {@link #flags}.
     */
    public static final int FLAG_END_OF_STREAM = 1 << 2;
    public static final int FLAG_DECODE_ONLY = 1 << 31;

    /**
     * How the filler replaces {@link #data} when it is too small, as given at construction.
     */
    private final int bufferReplacementMode;

    /**
     * The sample data; its limit is the sample's length.
     */
    @Nullable
    public ByteBuffer data;

    /**
     * Presentation time of the sample, in microseconds.
     */
    public long timeUs;

    /**
     * Sizes of the subsamples the data consists of, or null if it is one piece.
     */
    @Nullable
    public int[] subsamples;

    /**
     * Flags of the sample, set by whoever fills the buffer.
     */
    public int flags;

    public DecoderInputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    public final boolean isEndOfStream() {
        return (flags & FLAG_END_OF_STREAM) != 0;
    }

    public final boolean isDecodeOnly() {
        return (flags & FLAG_DECODE_ONLY) != 0;
    }

    /**
     * Empties the buffer: no data, no flags, no subsamples; the data array is kept for reuse.
     */
    public void clear() {
        flags = 0;
        subsamples = null;
        if (data != null) {
            data.clear();
        }
    }
}
