/*
 * Base of the IPTV extractor's readers for elementary streams that may be scrambled. Besides the
 * TsPayloadReader calls, such a reader tells the track type (1 audio, 2 video, 3 text, 5
 * metadata, -1 unknown) and MIME type it reads, and is handed the latest ECM (entitlement control
 * message) of its stream whenever the extractor has read a new one, so a descrambling subclass
 * has the keys' control data at hand. Readers of streams that are descrambled before they reach
 * the extractor ignore it.
 */
package com.branovex.media3.exoplayer.source.iptv;

import androidx.annotation.Nullable;

import com.branovex.media3.extractor.ts.TsPayloadReader;

public abstract class PesReaderScramble implements TsPayloadReader {

    /**
     * The last ECM handed to this reader, or null if none was or the last one could not be read.
     */
    @Nullable
    protected byte[] ecmData;

    /**
     * @return The track type of the stream: 1 audio, 2 video, 3 text, 5 metadata, or -1 for a
     * stream type the reader does not know.
     */
    public abstract int getTrackType();

    /**
     * @return The MIME type of the stream, empty for an unknown stream type.
     */
    public abstract String getMimeType();

    /**
     * Hands the reader the latest ECM of its stream.
     */
    public void setEcmData(@Nullable byte[] ecmData) {
        this.ecmData = ecmData;
    }
}
