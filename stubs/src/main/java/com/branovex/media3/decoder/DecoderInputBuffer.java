/* Stand-in for the media3 fork's DecoderInputBuffer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.decoder;

import android.os.SharedMemory;
import android.system.ErrnoException;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;

import java.nio.ByteBuffer;

/**
 * Holds one sample on its way to a decoder. The fork adds buffers backed by an
 * android.os.SharedMemory region (newSharedMemoryInstance): their data is the mapped region,
 * mapped on demand by ensureSpaceForWrite and unmapped by unmapByteBuffer.
 */
public class DecoderInputBuffer extends Buffer {

    /** Data can't be replaced: ensureSpaceForWrite fails when it is too small. */
    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
    /** Data is replaced by a larger heap buffer when needed. */
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;
    /** Data is replaced by a larger direct buffer when needed. */
    public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

    /** Thrown when there is no room for the data to write. */
    public static final class InsufficientCapacityException extends IllegalStateException {
        public final int currentCapacity;
        public final int requiredCapacity;

        public InsufficientCapacityException(int currentCapacity, int requiredCapacity) {
            super("Buffer too small (" + currentCapacity + " < " + requiredCapacity + ")");
            this.currentCapacity = currentCapacity;
            this.requiredCapacity = requiredCapacity;
        }
    }

    public final CryptoInfo cryptoInfo = new CryptoInfo();
    @Nullable public ByteBuffer data;
    @Nullable public Format format;
    public boolean waitingForKeys;
    public long timeUs;
    @Nullable public ByteBuffer supplementalData;
    /** The shared memory region of a shared memory buffer, else null. */
    @Nullable public SharedMemory shmemRegion;

    private final int bufferReplacementMode;

    public DecoderInputBuffer(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    /** A buffer that carries flags only (no data). */
    public static DecoderInputBuffer newNoDataInstance() {
        return new DecoderInputBuffer(BUFFER_REPLACEMENT_MODE_DISABLED);
    }

    /**
     * A buffer over a new shared memory region of {@code size} bytes; its data stays null until
     * ensureSpaceForWrite maps the region.
     */
    public static DecoderInputBuffer newSharedMemoryInstance(String name, int size) {
        DecoderInputBuffer buffer = new DecoderInputBuffer(BUFFER_REPLACEMENT_MODE_DISABLED);
        try {
            buffer.shmemRegion = SharedMemory.create(name, size);
        } catch (ErrnoException | RuntimeException e) {
            throw new IllegalStateException("Unable to create shared memory " + name, e);
        }
        return buffer;
    }

    public boolean isSharedMemoryBuffer() {
        return shmemRegion != null;
    }

    /** Unmaps the data of a shared memory buffer (the region stays). */
    public void unmapByteBuffer() {
        if (shmemRegion != null && data != null) {
            SharedMemory.unmap(data);
            data = null;
        }
    }

    /** Unmaps and closes the shared memory region. */
    public void releaseSharedMemoryBuffer() {
        unmapByteBuffer();
        if (shmemRegion != null) {
            shmemRegion.close();
            shmemRegion = null;
        }
    }

    /** Makes sure {@code length} more bytes fit in data. */
    public void ensureSpaceForWrite(int length) {
        if (shmemRegion != null) {
            if (data == null) {
                try {
                    data = shmemRegion.mapReadWrite();
                } catch (ErrnoException e) {
                    throw new IllegalStateException("Unable to map shared memory", e);
                }
            }
            if (data.remaining() < length) {
                throw new InsufficientCapacityException(data.remaining(), length);
            }
            return;
        }
        if (data == null) {
            data = createReplacementByteBuffer(length);
            return;
        }
        int capacity = data.capacity();
        int position = data.position();
        int required = position + length;
        if (capacity >= required) {
            return;
        }
        ByteBuffer newData = createReplacementByteBuffer(required);
        newData.order(data.order());
        if (position > 0) {
            data.flip();
            newData.put(data);
        }
        data = newData;
    }

    public final boolean isEncrypted() {
        return getFlag(C.BUFFER_FLAG_ENCRYPTED);
    }

    /** Flips data (and supplemental data) for reading. */
    public final void flip() {
        if (data != null) {
            data.flip();
        }
        if (supplementalData != null) {
            supplementalData.flip();
        }
    }

    @Override
    public void clear() {
        super.clear();
        if (data != null) {
            data.clear();
        }
        if (supplementalData != null) {
            supplementalData.clear();
        }
        waitingForKeys = false;
    }

    private ByteBuffer createReplacementByteBuffer(int requiredCapacity) {
        if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_NORMAL) {
            return ByteBuffer.allocate(requiredCapacity);
        } else if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DIRECT) {
            return ByteBuffer.allocateDirect(requiredCapacity);
        }
        int currentCapacity = data == null ? 0 : data.capacity();
        throw new InsufficientCapacityException(currentCapacity, requiredCapacity);
    }
}
