/*
 * IOException carrying a numeric domain and code with its message, so whoever catches it from the
 * period's error checks can tell HDCP from pipeline failures and spot timestamp discontinuities.
 */
package com.branovex.media3.exoplayer.source.gstreamer;

import java.io.IOException;

/**
 * A component failure reported by the GStreamer wrapper. Stored as the pending error and
 * thrown from the period's error checks.
 */
public final class GStreamerException extends IOException {
    public static final int DOMAIN_HDCP = 1;
    public static final int DOMAIN_PIPELINE = 2;

    /**
     * Generic failure.
     */
    public static final int CODE_GENERIC = 0;
    /**
     * The stream's timestamps jumped far backwards mid-play.
     */
    public static final int CODE_TIMESTAMP_DISCONTINUITY = 1;

    /**
     * Set once in the constructor from native onError or the period's own constants.
     */
    public final int domain;
    public final int code;

    public GStreamerException(int domain, int code, String message) {
        super(message);
        this.domain = domain;
        this.code = code;
    }
}
