/* Stand-in for the media3 fork's DrmSessionManager (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

import android.os.Looper;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.analytics.PlayerId;
import com.branovex.media3.extractor.TrackOutput;

/**
 * Hands DRM sessions to the player for the protected formats of a media source. The fork passes
 * where a format's DRM data came from (TrackOutput.Origin) when a session is acquired.
 */
public interface DrmSessionManager {

    /** getCryptoType: the format needs no decryption. */
    int CRYPTO_TYPE_NONE = 0;
    /** getCryptoType: the format is protected but can't be decrypted. */
    int CRYPTO_TYPE_UNSUPPORTED = 1;
    /** getCryptoType: the format is decrypted by the framework (MediaCrypto). */
    int CRYPTO_TYPE_FRAMEWORK = 2;

    /** A manager for players without DRM: no sessions, protected formats unsupported. */
    DrmSessionManager DRM_UNSUPPORTED = new DrmSessionManager() {
        @Override
        public void setPlayer(Looper playbackLooper, PlayerId playerId) {
        }

        @Nullable
        @Override
        public DrmSession acquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher,
                Format format, @Nullable TrackOutput.Origin origin) {
            return null;
        }

        @Override
        public int getCryptoType(Format format) {
            return format.drmInitData != null ? CRYPTO_TYPE_UNSUPPORTED : CRYPTO_TYPE_NONE;
        }
    };

    /** Called before the first acquireSession of a playback. */
    default void prepare() {
    }

    /** Called when the media source that used the manager is released. */
    default void release() {
    }

    /** The playback looper sessions are driven on, and the player. */
    void setPlayer(Looper playbackLooper, PlayerId playerId);

    /**
     * A session for the format (acquired once, to be released by the caller), or null when the
     * format needs none.
     */
    @Nullable
    DrmSession acquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher,
            Format format, @Nullable TrackOutput.Origin origin);

    /** One of the CRYPTO_TYPE_* constants for the format. */
    int getCryptoType(Format format);
}
