/*
 * Defines a media3 SimpleDecoder for video. It uses direct-buffer input, output buffers that hand
 * themselves back to this decoder when released, and errors wrapped in
 * AdNativeVideoDecoderException. Its decode step returns null for every buffer without touching
 * the output, which SimpleDecoder treats as success.
 */
package com.branovex.android.hybridads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.decoder.SimpleDecoder;
import com.branovex.media3.decoder.VideoDecoderOutputBuffer;

public class AdNativeVideoDecoder extends SimpleDecoder<DecoderInputBuffer, VideoDecoderOutputBuffer, AdNativeVideoDecoderException> {

    private final String TAG = "AmlNativeVideoDecoder";

    /**
     * The array lengths set the buffer pool sizes. The declared exception is never thrown by this
     * body, but callers must still handle it.
     */
    protected AdNativeVideoDecoder(int numInputBuffers, int numOutputBuffers, int initialInputBufferSize) throws AdNativeVideoDecoderException {
        super(new DecoderInputBuffer[numInputBuffers], new VideoDecoderOutputBuffer[numOutputBuffers]);
        setInitialInputBufferSize(initialInputBufferSize);
    }

    @Override
    public void release() {
        super.release();
    }

    @NonNull
    @Override
    protected DecoderInputBuffer createInputBuffer() {
        return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    }

    @Override
    @NonNull
    protected VideoDecoderOutputBuffer createOutputBuffer() {
        // Passing releaseOutputBuffer lets a consumer's release() return the frame buffer to this
        // decoder's pool.
        return new VideoDecoderOutputBuffer(this::releaseOutputBuffer);
    }

    @Override
    @NonNull
    protected AdNativeVideoDecoderException createUnexpectedDecodeException(Throwable error) {
        return new AdNativeVideoDecoderException("Unexpected decode error", error);
    }


    @Nullable
    @Override
    protected AdNativeVideoDecoderException decode(DecoderInputBuffer inputBuffer, VideoDecoderOutputBuffer outputBuffer, boolean reset) {
        return null;
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }
}
