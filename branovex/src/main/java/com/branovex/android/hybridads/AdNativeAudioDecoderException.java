/*
 * Decoder error type for unexpected audio decode failures, carrying a message and the original
 * cause.
 */
package com.branovex.android.hybridads;

import com.branovex.media3.decoder.DecoderException;

public class AdNativeAudioDecoderException extends DecoderException {
    AdNativeAudioDecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
