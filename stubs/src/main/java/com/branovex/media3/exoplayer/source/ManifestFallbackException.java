/* Stand-in for the media3 fork's ManifestFallbackException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Fork addition: a manifest load failed and a source error listener named another manifest to use
 * instead, which the application has to act on.
 */
public final class ManifestFallbackException extends IOException {

    /** What the application is asked to do with {@link #manifestUrl}. */
    public enum Type {
        /** The new manifest could not be parsed. */
        Parsing,
        /** Playback has to be restarted on the new manifest. */
        Restarting
    }

    public final Type type;
    public final String manifestUrl;

    public ManifestFallbackException(Type type, String manifestUrl, @Nullable Throwable cause) {
        super("Manifest fallback (" + type + "): " + manifestUrl, cause);
        this.type = type;
        this.manifestUrl = manifestUrl;
    }
}
