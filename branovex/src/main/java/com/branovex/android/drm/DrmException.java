/*
 * A failed DRM operation, for example a licence request that could not be executed, with an
 * error code telling what failed.
 */
package com.branovex.android.drm;

import androidx.annotation.Nullable;

public class DrmException extends Exception {

    private final int errorCode;

    public DrmException(@Nullable String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public DrmException(@Nullable String message, int errorCode, @Nullable Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
