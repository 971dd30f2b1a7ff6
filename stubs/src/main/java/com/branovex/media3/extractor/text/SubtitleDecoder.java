/* Stand-in for the media3 fork's SubtitleDecoder (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.text;

/** Decodes a subtitle file (or sample) into a Subtitle. */
public interface SubtitleDecoder {

    String getName();

    /**
     * Decodes {@code length} bytes of {@code data}; {@code reset} says the data does not continue
     * the previous call's.
     */
    Subtitle decode(byte[] data, int length, boolean reset) throws SubtitleDecoderException;

    void release();
}
