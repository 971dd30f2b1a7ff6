/* Stand-in for the media3 fork's DecoderOutputBuffer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.decoder;

/** Holds decoder output; release() hands it back to its owner. */
public abstract class DecoderOutputBuffer extends Buffer {

    /** Takes released output buffers back. */
    public interface Owner<S extends DecoderOutputBuffer> {
        void releaseOutputBuffer(S outputBuffer);
    }

    public long timeUs;
    public int skippedOutputBufferCount;

    public abstract void release();
}
