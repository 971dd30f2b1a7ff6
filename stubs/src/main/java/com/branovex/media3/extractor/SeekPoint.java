/* Stand-in for the media3 fork's SeekPoint (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

/** A time and the byte position to read from for it. */
public final class SeekPoint {

    public static final SeekPoint START = new SeekPoint(0, 0);

    public final long timeUs;
    public final long position;

    public SeekPoint(long timeUs, long position) {
        this.timeUs = timeUs;
        this.position = position;
    }
}
