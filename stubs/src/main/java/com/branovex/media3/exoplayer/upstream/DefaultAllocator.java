/* Stand-in for the media3 fork's DefaultAllocator (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.upstream;

/** An allocator of fixed-size pieces; nothing is loaded here, so the count stays as set. */
public final class DefaultAllocator implements Allocator {

    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private int totalBytesAllocated;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }

    public synchronized void reset() {
        if (trimOnReset) {
            totalBytesAllocated = 0;
        }
    }

    /** Records that media of this size is held (stand-in accounting). */
    public synchronized void setTotalBytesAllocated(int bytes) {
        totalBytesAllocated = bytes;
    }

    @Override
    public synchronized void trim() {
    }

    @Override
    public synchronized int getTotalBytesAllocated() {
        return totalBytesAllocated;
    }

    @Override
    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
