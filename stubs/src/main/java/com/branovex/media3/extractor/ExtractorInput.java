/* Stand-in for the media3 fork's ExtractorInput (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

import com.branovex.media3.common.DataReader;

import java.io.IOException;

/**
 * Input of an extractor: reads move the read position; peeks look ahead from the peek position
 * (which starts at the read position) without moving it.
 */
public interface ExtractorInput extends DataReader {

    /** Reads up to {@code length} bytes; returns the count or C.RESULT_END_OF_INPUT. */
    @Override
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** Reads exactly {@code length} bytes; false if the input ended first and that is allowed. */
    boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;

    void readFully(byte[] target, int offset, int length) throws IOException;

    /** Skips up to {@code length} bytes; returns the count or C.RESULT_END_OF_INPUT. */
    int skip(int length) throws IOException;

    boolean skipFully(int length, boolean allowEndOfInput) throws IOException;

    void skipFully(int length) throws IOException;

    /** Peeks up to {@code length} bytes; returns the count or C.RESULT_END_OF_INPUT. */
    int peek(byte[] target, int offset, int length) throws IOException;

    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;

    void peekFully(byte[] target, int offset, int length) throws IOException;

    boolean advancePeekPosition(int length, boolean allowEndOfInput) throws IOException;

    void advancePeekPosition(int length) throws IOException;

    void resetPeekPosition();

    long getPeekPosition();

    long getPosition();

    /** Total length of the input, or C.LENGTH_UNSET. */
    long getLength();

    <E extends Throwable> void setRetryPosition(long position, E e) throws E;
}
