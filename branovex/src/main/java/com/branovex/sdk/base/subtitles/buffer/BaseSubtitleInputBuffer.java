/*
 * Decoder input buffer for subtitle samples that also carries the sample's duration and an offset
 * to apply to each of its subsamples.
 */
package com.branovex.sdk.base.subtitles.buffer;

import com.branovex.media3.common.C;

/**
 * Base extension of {@link DecoderInputBuffer} which adds information about the duration of the buffer's contents
 * and also a subsample timestamp offset.
 */
public class BaseSubtitleInputBuffer extends DecoderInputBuffer {

    /**
     * The duration of the buffer contents, in microseconds.
     **/
    public long sampleDurationUs;

    /**
     * Offset to be applied on each sub-sample this sample contains
     */
    public long subsampleOffsetUs;

    public BaseSubtitleInputBuffer() {
        super(1);
        // Duration starts out unset
        this.sampleDurationUs = C.TIME_UNSET;
    }

    @Override
    public void clear() {
        super.clear();
        // Restores the constructor's unset marker so a reused buffer never reports the previous
        // sample's duration.
        this.sampleDurationUs = C.TIME_UNSET;
    }
}
