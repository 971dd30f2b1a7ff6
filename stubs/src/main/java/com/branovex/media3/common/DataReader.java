/* Stand-in for the media3 fork's DataReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import java.io.IOException;

/** Something bytes can be read from. */
public interface DataReader {

    /**
     * Reads up to {@code length} bytes into {@code buffer} at {@code offset}; returns the count
     * read, or C.RESULT_END_OF_INPUT.
     */
    int read(byte[] buffer, int offset, int length) throws IOException;
}
