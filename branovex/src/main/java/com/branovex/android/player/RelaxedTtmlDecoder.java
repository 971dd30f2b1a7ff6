/*
 * Decodes TTML subtitles like the parent decoder, but accepts commas in time expressions by
 * replacing each one with a period before parsing.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.media3.extractor.text.SubtitleDecoderException;
import com.branovex.media3.extractor.text.ttml.TtmlDecoder;

/**
 * Relaxed TTML Decoder that attempts to parse invalid timing expressions with comma-style milliseconds indicators, such as "00:00:14,640"
 *
 * @hide
 */
public final class RelaxedTtmlDecoder extends TtmlDecoder {

    @Override protected long parseTimeExpression(@NonNull String time, @NonNull FrameAndTickRate frameAndTickRate)
        throws SubtitleDecoderException {
        // Every comma is replaced, so "01:02:03,5" becomes "01:02:03.5". Any other malformed input
        // is left to the parent parser.
        time = time.replaceAll(",", ".");
        return super.parseTimeExpression(time, frameAndTickRate);
    }
}
