/*
 * Thrown on the request path when a Broadpeak session gives no usable session URL in time; as an
 * IOException it fits request-modifier signatures. The manifest modifier turns it into a fatal
 * player error.
 */
package com.branovex.sdk.broadpeak;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * A Broadpeak session could not provide the URL to play.
 */
final class BroadpeakSessionException extends IOException {

    BroadpeakSessionException(@NonNull String message) {
        super(message);
    }

    BroadpeakSessionException(@NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
    }
}
