/* Stand-in for the media3 fork's PositionHolder (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

/** Where an extractor asks its input to be repositioned (with Extractor.RESULT_SEEK). */
public final class PositionHolder {

    public long position;
}
