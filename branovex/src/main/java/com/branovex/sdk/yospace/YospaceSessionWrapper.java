/*
 * Creates one Yospace live or VOD session for a player config and lets other threads wait for it.
 * start posts the creation to a handler; the SDK callback onSessionEvent stores the session and
 * its state, wakes waiters and tells the listener; waitUntilResolved blocks until then, a shutdown
 * or a timeout. State, the handler and the shutdown flag are guarded by stateLock, which is also
 * the wait/notify monitor. Shutdown can race creation: a session arriving afterwards is shut down
 * at once, and with no session yet the initialisation is aborted by token.
 */
package com.branovex.sdk.yospace;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.player.PlayerConfig;
import com.yospace.admanagement.AnalyticEventObserver;
import com.yospace.admanagement.Event;
import com.yospace.admanagement.Session;
import com.yospace.admanagement.SessionDVRLive;
import com.yospace.admanagement.SessionVOD;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Tracks Yospace SDK initialization for one requested playback URL.
 */
final class YospaceSessionWrapper {

    /**
     * States only move forward, IDLE to STARTING to READY; nothing resets them to IDLE.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_STARTING = 1;
    static final int STATE_READY = 2;

    interface Listener {
        void onResolved(@NonNull YospaceSessionWrapper wrapper);
    }

    private final Object stateLock = new Object();
    @NonNull
    private final PlayerConfig config;
    @NonNull
    private final AnalyticsMetaData metadata;
    @NonNull
    private final Pattern urlPattern;
    @NonNull
    private final Session.SessionProperties properties;
    @NonNull
    private final UUID token;
    @NonNull
    private final Listener listener;
    private int state = STATE_IDLE;
    @Nullable
    private volatile Session session;
    @Nullable
    private volatile Session.SessionState result;
    @Nullable
    private Handler sessionHandler;
    /**
     * Once set it is never cleared; a wrapper cannot be restarted after shutdown.
     */
    private boolean shutdownRequested;
    private volatile boolean playbackUrlApplied;
    private volatile boolean missReported;

    YospaceSessionWrapper(@NonNull PlayerConfig config, @NonNull AnalyticsMetaData metadata,
                          @NonNull Listener listener) {
        this.config = config;
        this.metadata = metadata;
        this.listener = listener;
        this.properties = YospacePlugin.sessionProperties(metadata);
        this.token = properties.getToken();
        this.urlPattern = Pattern.compile(Pattern.quote(config.contentUrl) + "([?&].*)?");
    }

    void start(@NonNull Handler sessionHandler) {
        synchronized (stateLock) {
            // start runs once; repeat calls, or a call after shutdown, do nothing.
            if (state != STATE_IDLE || shutdownRequested) {
                return;
            }
            this.sessionHandler = sessionHandler;
            setState(STATE_STARTING);
        }
        // Posted after releasing the lock; the SDK reports the outcome through onSessionEvent,
        // which takes stateLock itself.
        sessionHandler.post(() -> {
            if (metadata.live) {
                SessionDVRLive.create(config.contentUrl, properties, this::onSessionEvent);
            } else {
                SessionVOD.create(config.contentUrl, properties, this::onSessionEvent);
            }
        });
    }

    void onSessionEvent(@NonNull Event<Session> event) {
        Session resolvedSession = event.getPayload();
        final boolean discardResult;
        final Handler cleanupHandler;
        synchronized (stateLock) {
            // After shutdown the session is never published; it is shut down on the handler
            // shutdown recorded, or inline if there is none or the post is rejected.
            discardResult = shutdownRequested;
            if (discardResult) {
                cleanupHandler = sessionHandler;
            } else {
                session = resolvedSession;
                // A null payload counts as FAILED but still moves to READY, so waiters wake
                // instead of timing out.
                result = session == null ? Session.SessionState.FAILED : session.getSessionState();
                setState(STATE_READY);
                cleanupHandler = null;
            }
        }
        if (discardResult) {
            if (resolvedSession != null) {
                Runnable cleanup = resolvedSession::shutdown;
                if (cleanupHandler == null || !cleanupHandler.post(cleanup)) {
                    cleanup.run();
                }
            }
            return;
        }
        // Called outside the lock, so the listener can call back into this wrapper.
        listener.onResolved(this);
    }

    void waitUntilResolved(long timeoutMs) throws IOException {
        synchronized (stateLock) {
            // The deadline is fixed once, so spurious wakeups do not extend the timeout; the
            // max(1, …) avoids wait(0), which would wait forever.
            long deadlineMs = System.currentTimeMillis() + timeoutMs;
            while (state != STATE_READY && !shutdownRequested && System.currentTimeMillis() < deadlineMs) {
                try {
                    stateLock.wait(Math.max(1, deadlineMs - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is reported as an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for Yospace", e);
                }
            }
            if (state != STATE_READY) {
                // Shutdown ends the wait quietly with no session; callers can tell this case apart
                // through isClosed.
                if (shutdownRequested) {
                    return;
                }
                throw new YospaceSessionException("Yospace session did not initialize within "
                        + timeoutMs + " ms");
            }
        }
    }

    boolean isClosed() {
        synchronized (stateLock) {
            return shutdownRequested;
        }
    }

    void shutdown(@NonNull Handler sessionHandler, @Nullable AnalyticEventObserver observer) {
        synchronized (stateLock) {
            if (shutdownRequested) {
                return;
            }
            // Replaces the start handler so a late onSessionEvent cleans up on this one.
            this.sessionHandler = sessionHandler;
            shutdownRequested = true;
            stateLock.notifyAll();
        }
        sessionHandler.post(() -> {
            Session currentSession = getSession();
            if (currentSession == null) {
                Session.abortInitialisation(token);
                return;
            }
            if (observer != null) {
                // The observer is detached before the session is shut down.
                currentSession.removeAnalyticObserver(observer);
            }
            currentSession.shutdown();
        });
    }

    private void setState(int state) {
        this.state = state;
        stateLock.notifyAll();
    }

    @NonNull
    PlayerConfig getConfig() {
        return config;
    }

    @NonNull
    Pattern getUrlPattern() {
        return urlPattern;
    }

    void markPlaybackUrlApplied() {
        playbackUrlApplied = true;
    }

    boolean isPlaybackUrlApplied() {
        return playbackUrlApplied;
    }

    boolean shouldReportMiss() {
        if (missReported) {
            return false;
        }
        // Returns true on the first call only, and false on every later call.
        missReported = true;
        return true;
    }

    @NonNull
    AnalyticsMetaData getMetadata() {
        return metadata;
    }

    @NonNull
    UUID getToken() {
        return token;
    }

    @Nullable
    Session getSession() {
        return session;
    }

    @Nullable
    Session.SessionState getResult() {
        return result;
    }

    int getResultCode() {
        Session currentSession = getSession();
        // Gives -23 whenever no session has been stored, e.g. before resolution or after a null
        // payload.
        return currentSession == null ? -23 : currentSession.getResultCode();
    }
}
