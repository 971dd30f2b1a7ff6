/*
 * Decoder error type for the video decoder, built from a message alone or from a message plus its
 * underlying cause.
 */
package com.branovex.android.hybridads;

import com.branovex.media3.decoder.DecoderException;

public class AdNativeVideoDecoderException extends DecoderException {
    AdNativeVideoDecoderException(String message) {
        super(message);
    }

    AdNativeVideoDecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
