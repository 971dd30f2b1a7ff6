/* Stand-in for the media3 fork's SimpleDecoder (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.decoder;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;

/**
 * A decoder with fixed pools of input and output buffers. The stand-in decodes synchronously: a
 * queued input buffer is decoded at once into a free output buffer, which dequeueOutputBuffer
 * then returns. A decode failure is thrown by the next call.
 */
public abstract class SimpleDecoder<I extends DecoderInputBuffer, O extends DecoderOutputBuffer,
        E extends DecoderException> implements Decoder<I, O, E> {

    private final ArrayDeque<I> availableInputBuffers = new ArrayDeque<>();
    private final ArrayDeque<O> availableOutputBuffers = new ArrayDeque<>();
    private final ArrayDeque<O> queuedOutputBuffers = new ArrayDeque<>();
    private final I[] inputBuffers;
    private final O[] outputBuffers;

    @Nullable private I dequeuedInputBuffer;
    @Nullable private E exception;
    private boolean resetNext;
    private boolean released;

    protected SimpleDecoder(I[] inputBuffers, O[] outputBuffers) {
        this.inputBuffers = inputBuffers;
        this.outputBuffers = outputBuffers;
        for (int i = 0; i < inputBuffers.length; i++) {
            inputBuffers[i] = createInputBuffer();
            availableInputBuffers.add(inputBuffers[i]);
        }
        for (int i = 0; i < outputBuffers.length; i++) {
            outputBuffers[i] = createOutputBuffer();
            availableOutputBuffers.add(outputBuffers[i]);
        }
    }

    /** Gives every input buffer room for {@code size} bytes up front. */
    protected final void setInitialInputBufferSize(int size) {
        // Unlike media3, this stub does not check that all input buffers are still free before
        // sizing them.
        for (I inputBuffer : inputBuffers) {
            if (!inputBuffer.isSharedMemoryBuffer()) {
                inputBuffer.ensureSpaceForWrite(size);
            }
        }
    }

    @Override
    @Nullable
    public final synchronized I dequeueInputBuffer() throws E {
        maybeThrowException();
        if (dequeuedInputBuffer != null || availableInputBuffers.isEmpty()) {
            return null;
        }
        dequeuedInputBuffer = availableInputBuffers.poll();
        return dequeuedInputBuffer;
    }

    @Override
    public final synchronized void queueInputBuffer(I inputBuffer) throws E {
        maybeThrowException();
        if (inputBuffer != dequeuedInputBuffer) {
            throw new IllegalArgumentException("Not the dequeued input buffer");
        }
        dequeuedInputBuffer = null;
        O outputBuffer = availableOutputBuffers.poll();
        if (outputBuffer == null) {
            // With no free output buffer this stub drops the sample, while media3's SimpleDecoder
            // keeps it queued until an output buffer is released.
            releaseInputBuffer(inputBuffer);
            return;
        }
        decodeOne(inputBuffer, outputBuffer);
    }

    @Override
    @Nullable
    public final synchronized O dequeueOutputBuffer() throws E {
        maybeThrowException();
        return queuedOutputBuffers.poll();
    }

    /** Returns an output buffer to the pool (called through the buffer's release()). */
    protected synchronized void releaseOutputBuffer(O outputBuffer) {
        outputBuffer.clear();
        if (!availableOutputBuffers.contains(outputBuffer)) {
            availableOutputBuffers.add(outputBuffer);
        }
    }

    @Override
    public final synchronized void flush() {
        resetNext = true;
        if (dequeuedInputBuffer != null) {
            releaseInputBuffer(dequeuedInputBuffer);
            dequeuedInputBuffer = null;
        }
        while (!queuedOutputBuffers.isEmpty()) {
            queuedOutputBuffers.poll().release();
        }
        exception = null;
    }

    @Override
    public void release() {
        synchronized (this) {
            // This stub only sets the flag; media3 also wakes and joins its decode thread.
            released = true;
        }
    }

    protected abstract I createInputBuffer();

    protected abstract O createOutputBuffer();

    protected abstract E createUnexpectedDecodeException(Throwable error);

    /** Decodes {@code inputBuffer} into {@code outputBuffer}; returns an exception on failure. */
    @Nullable
    protected abstract E decode(I inputBuffer, O outputBuffer, boolean reset);

    private void decodeOne(I inputBuffer, O outputBuffer) {
        if (released) {
            releaseInputBuffer(inputBuffer);
            availableOutputBuffers.add(outputBuffer);
            return;
        }
        if (inputBuffer.isEndOfStream()) {
            outputBuffer.addFlag(com.branovex.media3.common.C.BUFFER_FLAG_END_OF_STREAM);
        } else {
            outputBuffer.timeUs = inputBuffer.timeUs;
            boolean reset = resetNext;
            resetNext = false;
            E error;
            try {
                error = decode(inputBuffer, outputBuffer, reset);
            } catch (RuntimeException | OutOfMemoryError e) {
                error = createUnexpectedDecodeException(e);
            }
            if (error != null) {
                exception = error;
                releaseInputBuffer(inputBuffer);
                availableOutputBuffers.add(outputBuffer);
                return;
            }
        }
        queuedOutputBuffers.add(outputBuffer);
        releaseInputBuffer(inputBuffer);
    }

    private void releaseInputBuffer(I inputBuffer) {
        if (!inputBuffer.isSharedMemoryBuffer()) {
            inputBuffer.clear();
        }
        availableInputBuffers.add(inputBuffer);
    }

    private void maybeThrowException() throws E {
        E e = exception;
        if (e != null) {
            exception = null;
            throw e;
        }
    }
}
