/*
 * Reads big-endian values from a byte array in place, moving a position forward, up to a limit.
 */
package com.branovex.sdk.base.subtitles.utilities;

import androidx.annotation.NonNull;

public final class ParsableByteArray {

    /**
     * The array read from; replaced by reset.
     */
    @NonNull
    public byte[] data = new byte[0];

    private int position;
    private int limit;

    public ParsableByteArray() {
    }

    /**
     * Reads {@code data} from its start up to {@code limit}.
     */
    public void reset(@NonNull byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int getPosition() {
        return position;
    }

    public void skipBytes(int bytes) {
        setPosition(position + bytes);
    }

    /**
     * Reads a big-endian 32-bit value.
     */
    public int readInt() {
        if (bytesLeft() < 4) {
            throw new IndexOutOfBoundsException("4 bytes needed, " + bytesLeft() + " left");
        }
        int value = (data[position] & 0xFF) << 24
                | (data[position + 1] & 0xFF) << 16
                | (data[position + 2] & 0xFF) << 8
                | (data[position + 3] & 0xFF);
        position += 4;
        return value;
    }

    private void setPosition(int position) {
        if (position < 0 || position > limit) {
            throw new IndexOutOfBoundsException("Position " + position + " outside 0.." + limit);
        }
        this.position = position;
    }
}
