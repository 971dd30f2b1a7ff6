/* Stand-in for the media3 fork's SimpleDecoderOutputBuffer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.decoder;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Output buffer holding plain bytes (e.g. PCM audio). */
public class SimpleDecoderOutputBuffer extends DecoderOutputBuffer {

    private final Owner<SimpleDecoderOutputBuffer> owner;
    @Nullable
    public ByteBuffer data;

    public SimpleDecoderOutputBuffer(Owner<SimpleDecoderOutputBuffer> owner) {
        this.owner = owner;
    }

    /** Prepares the buffer for {@code size} bytes at {@code timeUs}; returns the data buffer. */
    public ByteBuffer init(long timeUs, int size) {
        this.timeUs = timeUs;
        if (data == null || data.capacity() < size) {
            data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        }
        data.position(0);
        data.limit(size);
        return data;
    }

    @Override
    public void clear() {
        super.clear();
        if (data != null) {
            data.clear();
        }
    }

    @Override
    public void release() {
        owner.releaseOutputBuffer(this);
    }
}
