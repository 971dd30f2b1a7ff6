/*
 * Carries an optional Yospace result code alongside the failure message; as an IOException it fits
 * request-path signatures, and a null code means none was known.
 */
package com.branovex.sdk.yospace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Thrown when a Yospace session did not produce a usable playback URL.
 */
final class YospaceSessionException extends IOException {

    /**
     * The Yospace result code behind the failure, if any.
     */
    @Nullable
    private final Integer resultCode;

    YospaceSessionException(@NonNull String message) {
        this(message, null);
    }

    YospaceSessionException(@NonNull String message, @Nullable Integer resultCode) {
        super(message);
        this.resultCode = resultCode;
    }

    @Nullable
    Integer getResultCode() {
        return resultCode;
    }
}
