/* Stand-in for the media3 fork's IllegalSeekPositionException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

/** Thrown when a seek targets a window that the timeline does not have. */
public final class IllegalSeekPositionException extends IllegalStateException {

    public final Timeline timeline;
    public final int windowIndex;
    public final long positionMs;

    public IllegalSeekPositionException(Timeline timeline, int windowIndex, long positionMs) {
        super("Illegal seek position: window " + windowIndex + ", position " + positionMs + " ms");
        this.timeline = timeline;
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
    }
}
