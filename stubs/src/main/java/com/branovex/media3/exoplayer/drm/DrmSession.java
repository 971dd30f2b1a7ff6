/* Stand-in for the media3 fork's DrmSession (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

import android.media.MediaCodec;

import androidx.annotation.Nullable;

import com.branovex.media3.decoder.CryptoConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A DRM session that a DrmSessionManager hands to the player for protected tracks. In the fork it
 * is an abstract class: sessions report their state per key, may share a MediaDrm session, and
 * tell listeners when renewed keys have been switched to.
 */
public abstract class DrmSession {

    public static final int STATE_RELEASED = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_OPENING = 2;
    public static final int STATE_OPENED = 3;
    public static final int STATE_OPENED_WITH_KEYS = 4;

    /** Wraps the reason a session failed, with an error code. */
    public static class DrmSessionException extends IOException {
        public final int errorCode;

        public DrmSessionException(Throwable cause, int errorCode) {
            super(cause);
            this.errorCode = errorCode;
        }
    }

    /** Told when a session has switched to renewed keys. */
    public interface RenewListener {
        void onRenewed(DrmSession session) throws DrmSessionException;
    }

    private final List<RenewListener> renewListeners = new CopyOnWriteArrayList<>();

    /** One of the STATE_* constants. */
    public abstract int getState();

    /** The state for one key id; by default the session state. */
    public int getState(@Nullable byte[] keyId) {
        return getState();
    }

    /** Whether clear samples may be played before the keys are there. */
    public boolean playClearSamplesWithoutKeys() {
        return false;
    }

    /** The error when the state is STATE_ERROR, else null. */
    @Nullable
    public abstract DrmSessionException getError();

    public abstract UUID getSchemeUuid();

    @Nullable
    public abstract CryptoConfig getCryptoConfig();

    @Nullable
    public abstract Map<String, String> queryKeyStatus();

    @Nullable
    public abstract byte[] getOfflineLicenseKeySetId();

    public abstract boolean requiresSecureDecoder(String mimeType);

    /** Adds a reference; each acquire is balanced by a release. */
    public abstract void acquire(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher);

    public abstract void release(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher);

    /**
     * Whether the session deals with a decoder's crypto error itself (true) or the error is to end
     * playback (false).
     */
    public abstract boolean canHandleCryptoException(int trackType,
            MediaCodec.CryptoException exception, byte[] keyId);

    /** An id of the underlying MediaDrm session, or null. */
    @Nullable
    public String getId() {
        return null;
    }

    /** Whether one MediaDrm session is shared by several sessions (key rotation). */
    public boolean sessionSharingEnabled() {
        return false;
    }

    /** Marks the session as no longer to be reused. */
    public void discard() {
    }

    public void addRenewListener(RenewListener listener) {
        renewListeners.add(listener);
    }

    public void removeRenewListener(RenewListener listener) {
        renewListeners.remove(listener);
    }

    /** Tells the renew listeners that the session now uses renewed keys. */
    protected void fireOnRenewed() throws DrmSessionException {
        for (RenewListener listener : renewListeners) {
            listener.onRenewed(this);
        }
    }
}
