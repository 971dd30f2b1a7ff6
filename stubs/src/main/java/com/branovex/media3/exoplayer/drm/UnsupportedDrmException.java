/* Stand-in for the media3 fork's UnsupportedDrmException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

import androidx.annotation.Nullable;

/** A DRM scheme or its MediaDrm instance can't be used. */
public final class UnsupportedDrmException extends Exception {

    /** The device does not support the scheme. */
    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    /** The scheme is supported but setting it up failed. */
    public static final int REASON_INSTANTIATION_ERROR = 2;

    /** One of the REASON_* constants. */
    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }

    public UnsupportedDrmException(int reason, @Nullable Exception cause) {
        super(cause);
        this.reason = reason;
    }
}
