/* Stand-in for the media3 fork's ParsableByteArray (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common.util;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A byte array with a read position and a limit, read big-endian. The bytes between position and
 * limit are the ones left to read.
 */
public final class ParsableByteArray {

    private byte[] data;
    private int position;
    private int limit;

    public ParsableByteArray() {
        data = Util.EMPTY_BYTE_ARRAY;
    }

    /** An array of the given size, all of it readable. */
    public ParsableByteArray(int limit) {
        this.data = new byte[limit];
        this.limit = limit;
    }

    /** Wraps the array; all of it is readable. */
    public ParsableByteArray(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    /** Wraps the array; the first {@code limit} bytes are readable. */
    public ParsableByteArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    /** Makes room for {@code limit} bytes (new array if needed), position 0. */
    public void reset(int limit) {
        reset(capacity() < limit ? new byte[limit] : data, limit);
    }

    public void reset(byte[] data) {
        reset(data, data.length);
    }

    public void reset(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

    /** Grows the backing array to at least the given size, keeping its bytes. */
    public void ensureCapacity(int requiredCapacity) {
        if (requiredCapacity > capacity()) {
            data = Arrays.copyOf(data, requiredCapacity);
        }
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int limit() {
        return limit;
    }

    public void setLimit(int limit) {
        Assertions.checkArgument(limit >= 0 && limit <= data.length);
        this.limit = limit;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        Assertions.checkArgument(position >= 0 && position <= limit);
        this.position = position;
    }

    public byte[] getData() {
        return data;
    }

    public int capacity() {
        return data.length;
    }

    public void skipBytes(int bytes) {
        setPosition(position + bytes);
    }

    /** Copies {@code length} bytes into the bit array's data and rewinds it to bit 0. */
    public void readBytes(ParsableBitArray bitArray, int length) {
        readBytes(bitArray.data, 0, length);
        bitArray.setPosition(0);
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    public void readBytes(ByteBuffer buffer, int length) {
        buffer.put(data, position, length);
        position += length;
    }

    public int peekUnsignedByte() {
        return data[position] & 0xFF;
    }

    public char peekChar() {
        return (char) (((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF));
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        return ((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF);
    }

    public int readLittleEndianUnsignedShort() {
        return (data[position++] & 0xFF) | ((data[position++] & 0xFF) << 8);
    }

    public short readShort() {
        return (short) readUnsignedShort();
    }

    public short readLittleEndianShort() {
        return (short) readLittleEndianUnsignedShort();
    }

    public int readUnsignedInt24() {
        return ((data[position++] & 0xFF) << 16) | ((data[position++] & 0xFF) << 8)
                | (data[position++] & 0xFF);
    }

    public int readInt24() {
        return (readUnsignedInt24() << 8) >> 8;
    }

    public int readLittleEndianUnsignedInt24() {
        return (data[position++] & 0xFF) | ((data[position++] & 0xFF) << 8)
                | ((data[position++] & 0xFF) << 16);
    }

    public int readInt() {
        return ((data[position++] & 0xFF) << 24) | ((data[position++] & 0xFF) << 16)
                | ((data[position++] & 0xFF) << 8) | (data[position++] & 0xFF);
    }

    public long readUnsignedInt() {
        return readInt() & 0xFFFFFFFFL;
    }

    public int readLittleEndianInt() {
        return (data[position++] & 0xFF) | ((data[position++] & 0xFF) << 8)
                | ((data[position++] & 0xFF) << 16) | ((data[position++] & 0xFF) << 24);
    }

    public long readLittleEndianUnsignedInt() {
        return readLittleEndianInt() & 0xFFFFFFFFL;
    }

    public long readLong() {
        return ((long) readInt() << 32) | readUnsignedInt();
    }

    public long readLittleEndianLong() {
        return readLittleEndianUnsignedInt() | ((long) readLittleEndianInt() << 32);
    }

    /** An unsigned 32-bit value that must fit an int. */
    public int readUnsignedIntToInt() {
        int result = readInt();
        if (result < 0) {
            throw new IllegalStateException("Top bit not zero: " + result);
        }
        return result;
    }

    /** An unsigned 64-bit value that must fit a long. */
    public long readUnsignedLongToLong() {
        long result = readLong();
        if (result < 0) {
            throw new IllegalStateException("Top bit not zero: " + result);
        }
        return result;
    }

    /** A 16.16 fixed-point value as an int (integer part). */
    public int readUnsignedFixedPoint1616() {
        int result = readUnsignedShort();
        position += 2;
        return result;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public String readString(int length) {
        return readString(length, StandardCharsets.UTF_8);
    }

    public String readString(int length, Charset charset) {
        String result = new String(data, position, length, charset);
        position += length;
        return result;
    }

    /** Reads {@code length} bytes and drops a trailing zero byte if there is one. */
    public String readNullTerminatedString(int length) {
        if (length == 0) {
            return "";
        }
        int stringLength = length;
        if (data[position + length - 1] == 0) {
            stringLength--;
        }
        String result = new String(data, position, stringLength, StandardCharsets.UTF_8);
        position += length;
        return result;
    }

    /** Reads up to the next zero byte (consumed) or the limit; null when nothing is left. */
    @Nullable
    public String readNullTerminatedString() {
        if (bytesLeft() == 0) {
            return null;
        }
        int end = position;
        while (end < limit && data[end] != 0) {
            end++;
        }
        String result = new String(data, position, end - position, StandardCharsets.UTF_8);
        position = end < limit ? end + 1 : end;
        return result;
    }

    /**
     * Reads one line ending in "\n", "\r" or "\r\n" (the ending is consumed, not returned); a
     * leading UTF-8 byte order mark is skipped. Null when nothing is left.
     */
    @Nullable
    public String readLine() {
        if (bytesLeft() == 0) {
            return null;
        }
        if (bytesLeft() >= 3 && (data[position] & 0xFF) == 0xEF && (data[position + 1] & 0xFF) == 0xBB
                && (data[position + 2] & 0xFF) == 0xBF) {
            position += 3;
        }
        int end = position;
        while (end < limit && data[end] != '\n' && data[end] != '\r') {
            end++;
        }
        String line = new String(data, position, end - position, StandardCharsets.UTF_8);
        position = end;
        if (position < limit && data[position] == '\r') {
            position++;
        }
        if (position < limit && data[position] == '\n') {
            position++;
        }
        return line;
    }

    /** Reads a UTF-8 style variable-length integer (1 to 7 bytes). */
    public long readUtf8EncodedLong() {
        int length = 0;
        long value = data[position];
        for (int j = 7; j >= 0; j--) {
            if ((value & (1 << j)) == 0) {
                if (j < 6) {
                    value &= (1 << j) - 1;
                    length = 7 - j;
                } else if (j == 7) {
                    length = 1;
                }
                break;
            }
        }
        if (length == 0) {
            throw new NumberFormatException("Invalid UTF-8 sequence first byte: " + value);
        }
        for (int i = 1; i < length; i++) {
            int x = data[position + i];
            if ((x & 0xC0) != 0x80) {
                throw new NumberFormatException("Invalid UTF-8 sequence continuation byte: " + value);
            }
            value = (value << 6) | (x & 0x3F);
        }
        position += length;
        return value;
    }
}
