/* Stand-in for the media3 fork's SubtitleDecoderException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.text;

import androidx.annotation.Nullable;

import com.branovex.media3.decoder.DecoderException;

/** A subtitle could not be decoded. */
public class SubtitleDecoderException extends DecoderException {

    public SubtitleDecoderException(String message) {
        super(message);
    }

    public SubtitleDecoderException(@Nullable Throwable cause) {
        super(cause);
    }

    public SubtitleDecoderException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
