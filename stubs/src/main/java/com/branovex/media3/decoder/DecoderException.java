/* Stand-in for the media3 fork's DecoderException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.decoder;

import androidx.annotation.Nullable;

/** A decoder failed. */
public class DecoderException extends Exception {

    public DecoderException(String message) {
        super(message);
    }

    public DecoderException(@Nullable Throwable cause) {
        super(cause);
    }

    public DecoderException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
