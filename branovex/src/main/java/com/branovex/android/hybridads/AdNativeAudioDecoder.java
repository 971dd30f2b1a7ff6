/*
 * Defines a media3 SimpleDecoder for audio that builds its own buffers. Input buffers use direct
 * byte buffers, and output buffers hand themselves back to this decoder's pool when released.
 * Unexpected failures are wrapped in AdNativeAudioDecoderException. Its decode step reads the
 * input data and returns null for every buffer, which SimpleDecoder treats as success.
 */
package com.branovex.android.hybridads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.util.Util;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.decoder.SimpleDecoder;
import com.branovex.media3.decoder.SimpleDecoderOutputBuffer;

import java.nio.ByteBuffer;

public class AdNativeAudioDecoder extends SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, AdNativeAudioDecoderException> {

    private String TAG = "AdNativeAudioDecoder";

    /**
     * The array lengths set the pool sizes, and SimpleDecoder fills the arrays through
     * createInputBuffer and createOutputBuffer. The renderer passes 16, 16 and 1024.
     */
    protected AdNativeAudioDecoder(int numInputBuffers, int numOutputBuffers, int initialInputBufferSize) {
        super(new DecoderInputBuffer[numInputBuffers], new SimpleDecoderOutputBuffer[numOutputBuffers]);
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
    protected SimpleDecoderOutputBuffer createOutputBuffer() {
        // Passing releaseOutputBuffer means a consumer's release() returns the buffer to this
        // decoder for reuse.
        return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer);
    }

    @Override
    @NonNull
    protected AdNativeAudioDecoderException createUnexpectedDecodeException(Throwable error) {
        return new AdNativeAudioDecoderException("Unexpected decode error", error);
    }

    @Nullable
    @Override
    protected AdNativeAudioDecoderException decode(DecoderInputBuffer inputBuffer, SimpleDecoderOutputBuffer outputBuffer, boolean reset) {
        // castNonNull only changes the static nullness type; it does not check that data was
        // allocated.
        ByteBuffer inputData = Util.castNonNull(inputBuffer.data);
        inputData.limit();

        return null;
    }

    @NonNull
    @Override
    public String getName() {
        return "AdNativeAudioDecoder";
    }
}
