/* Stand-in for the media3 fork's DecoderCounters (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

/** Counts of a renderer's decoder activity (all zero here: nothing is decoded). */
public final class DecoderCounters {

    public int decoderInitCount;
    public int decoderReleaseCount;
    public int queuedInputBufferCount;
    public int skippedInputBufferCount;
    public int renderedOutputBufferCount;
    public int skippedOutputBufferCount;
    public int droppedBufferCount;
    public int droppedToKeyframeCount;
    public int maxConsecutiveDroppedBufferCount;

    public synchronized void ensureUpdated() {
    }
}
