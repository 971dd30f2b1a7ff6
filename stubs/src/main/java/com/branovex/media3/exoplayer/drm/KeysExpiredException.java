/* Stand-in for the media3 fork's KeysExpiredException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

/** The keys of a DRM session have expired. */
public final class KeysExpiredException extends Exception {

    public KeysExpiredException() {
        super("Keys expired");
    }
}
