/* Stand-in for the media3 fork's Decoder (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.decoder;

import androidx.annotation.Nullable;

/** A decoder fed with input buffers that gives output buffers. */
public interface Decoder<I, O, E extends DecoderException> {

    String getName();

    /** A free input buffer, or null when none is free. */
    @Nullable
    I dequeueInputBuffer() throws E;

    /** Hands a filled input buffer (from dequeueInputBuffer) to the decoder. */
    void queueInputBuffer(I inputBuffer) throws E;

    /** The next decoded output buffer, or null when none is ready. */
    @Nullable
    O dequeueOutputBuffer() throws E;

    /** Drops queued input and pending output. */
    void flush();

    void release();
}
