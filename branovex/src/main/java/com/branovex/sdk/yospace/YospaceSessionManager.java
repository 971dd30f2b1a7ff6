/*
 * Keeps one player's Yospace sessions, indexed by config and by content URL under a single lock,
 * and owns the HandlerThread on which session start, shutdown and every posted session callback
 * run. addSession creates and starts a wrapper per config. maybeUpdateUrl later matches an
 * outgoing request to a wrapper, blocks until that session resolves, and either rewrites the
 * request URI to the Yospace playback URL or throws. removeSession, clear and destroy undo this,
 * and destroy also quits the thread. The analytic observer set here is passed to every shutdown.
 */
package com.branovex.sdk.yospace;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.network.Request;
import com.branovex.android.player.PlayerConfig;
import com.branovex.logutils.Log;
import com.yospace.admanagement.AnalyticEventObserver;
import com.yospace.admanagement.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the Yospace sessions of a player instance and owner of the thread Yospace calls
 * are run on.
 */
final class YospaceSessionManager {

    private static final String TAG = "YospaceSessionManager";

    /**
     * Guards {@link #sessionsByConfig} and {@link #sessionsByUrl}.
     */
    private final Object sessionsLock = new Object();

    /**
     * Looked up by PlayerConfig equality; used to reuse and remove sessions.
     */
    private final Map<PlayerConfig, YospaceSessionWrapper> sessionsByConfig = new HashMap<>();

    /**
     * The sessions keyed by their content URL.
     */
    private final Map<String, YospaceSessionWrapper> sessionsByUrl = new HashMap<>();

    private final HandlerThread sessionThread;
    /**
     * One looper means session callbacks run one at a time, in the order they were posted.
     */
    private final Handler sessionHandler;

    @NonNull
    private final YospacePlugin plugin;

    /**
     * Volatile because it is set and read from different threads; null is passed on to shutdown as
     * is.
     */
    @Nullable
    private volatile AnalyticEventObserver analyticObserver;

    YospaceSessionManager(@NonNull YospacePlugin plugin) {
        this.plugin = plugin;
        // Sessions are driven on their own thread.
        this.sessionThread = new HandlerThread("YospaceSessions");
        // The thread must be started before getLooper, which gives no looper for a thread that is
        // not running.
        this.sessionThread.start();
        this.sessionHandler = new Handler(sessionThread.getLooper());
    }

    /**
     * Creates the Yospace session of a playable from its config.
     *
     * @return the session, or {@code null} when the config carries no analytics metadata.
     */
    @Nullable
    YospaceSessionWrapper addSession(@NonNull PlayerConfig config,
                                     @NonNull YospaceSessionWrapper.Listener listener) {
        AnalyticsMetaData metaData = config.analyticsMetaData;
        // Without analytics metadata no session is created, and callers get null.
        if (metaData == null) {
            return null;
        }
        synchronized (sessionsLock) {
            // The same config again returns the existing wrapper, so a session is never started
            // twice.
            YospaceSessionWrapper existing = sessionsByConfig.get(config);
            if (existing != null) {
                return existing;
            }
            YospaceSessionWrapper wrapper = new YospaceSessionWrapper(config, metaData, listener);
            sessionsByConfig.put(config, wrapper);
            // A second config with the same content URL overwrites this entry; removeSession
            // guards against removing the newer one.
            sessionsByUrl.put(config.contentUrl, wrapper);
            wrapper.start(sessionHandler);
            return wrapper;
        }
    }

    /**
     * Exchanges the content URL of a pending request for the playback URL Yospace resolved for the
     * matching session. Blocks until the session resolved.
     *
     * @return the session of the request, or {@code null} when the request addresses content that
     * no Yospace session knows of.
     */
    @Nullable
    YospaceSessionWrapper maybeUpdateUrl(@NonNull Request request) throws IOException {
        String url = request.getUri().toString();
        final YospaceSessionWrapper wrapper;
        synchronized (sessionsLock) {
            YospaceSessionWrapper exactMatch = sessionsByUrl.get(url);
            // An exact URL match wins; otherwise the URL patterns are scanned, both under the
            // lock.
            wrapper = exactMatch != null ? exactMatch : findByUrlPrefix(url);
        }
        if (wrapper == null) {
            return null;
        }
        // Waits outside the lock for up to SESSION_START_TIMEOUT_MS, a value read afresh on every
        // call.
        wrapper.waitUntilResolved(YospacePlugin.SESSION_START_TIMEOUT_MS);
        // A session closed without any result fails as a plain IOException, with no result code.
        if (wrapper.isClosed() && wrapper.getResult() == null) {
            throw new IOException("Yospace session closed while resolving the playback URL");
        }
        Session session = wrapper.getSession();
        final Session.SessionState result = wrapper.getResult();
        final String playbackUrl = session == null ? null : session.getPlaybackUrl();

        // INITIALISED applies the URL; NO_ANALYTICS with CONTINUE_PLAYBACK applies it and then
        // shuts the session down; every other state, including a null result, throws with the
        // wrapper's result code.
        if (result == Session.SessionState.INITIALISED) {
            setPlaybackUrl(request, playbackUrl, wrapper);
            return wrapper;
        } else if (result == Session.SessionState.NO_ANALYTICS && plugin.noAnalyticsBehavior
                (wrapper.getMetadata()) == YospacePlugin.NoAnalyticsBehavior.CONTINUE_PLAYBACK) {
            setPlaybackUrl(request, playbackUrl, wrapper);
            // No analytics are available, so shut the session down again.
            wrapper.shutdown(sessionHandler, analyticObserver);
            // The wrapper is returned even though shutdown has just been requested.
            return wrapper;
        } else {
            throw new YospaceSessionException("Yospace initialization failed: " + result + " " +
                    "(result code " + wrapper.getResultCode() + ")", wrapper.getResultCode());
        }
    }

    /**
     * Finds the session whose URL pattern matches the given URL, and warns about the sessions that
     * have not applied their playback URL yet when none does.
     */
    @Nullable
    private YospaceSessionWrapper findByUrlPrefix(@NonNull String url) {
        // The first matching pattern in HashMap iteration order wins, and that order is not
        // defined.
        for (YospaceSessionWrapper wrapper : sessionsByUrl.values()) {
            if (wrapper.getUrlPattern().matcher(url).matches()) {
                return wrapper;
            }
        }
        for (YospaceSessionWrapper wrapper : sessionsByUrl.values()) {
            // Warnings only concern sessions that have not applied their URL yet and whose wrapper
            // agrees to report the miss.
            if (wrapper.isPlaybackUrlApplied() || !wrapper.shouldReportMiss()) {
                continue;
            }
            Log.w(TAG, "No Yospace session matched " + url + ", so " +
                    wrapper.getConfig().contentUrl + " may play without ads");
        }
        return null;
    }

    private static void setPlaybackUrl(@NonNull Request request, @Nullable String playbackUrl,
                                       @NonNull YospaceSessionWrapper wrapper)
            throws YospaceSessionException {
        // A null or empty URL throws before the request is touched, so it keeps its original URI.
        if (playbackUrl == null || playbackUrl.isEmpty()) {
            throw new YospaceSessionException("Yospace returned no playback URL (result code " +
                    wrapper.getResultCode() + ")", wrapper.getResultCode());
        }
        request.setUri(Uri.parse(playbackUrl));
        // Marked only after the URI is set; findByUrlPrefix then skips this session in its
        // warnings.
        wrapper.markPlaybackUrlApplied();
        Log.i(TAG, "Using the Yospace playback URL for " + wrapper.getConfig().contentUrl);
    }

    /**
     * The session of a config, or {@code null} when there is none.
     */
    @Nullable
    YospaceSessionWrapper getSession(@NonNull PlayerConfig config) {
        synchronized (sessionsLock) {
            return sessionsByConfig.get(config);
        }
    }

    /**
     * The wrapper counterpart of a Yospace {@code session}, or {@code null} when there is none.
     */
    @Nullable
    YospaceSessionWrapper findSession(@NonNull Session session) {
        synchronized (sessionsLock) {
            for (YospaceSessionWrapper wrapper : sessionsByConfig.values()) {
                // Compared by identity, so only the exact Yospace session object matches.
                if (wrapper.getSession() == session) {
                    return wrapper;
                }
            }
        }
        return null;
    }

    void setAnalyticObserver(@Nullable AnalyticEventObserver observer) {
        this.analyticObserver = observer;
    }

    /**
     * Runs a callback on the thread Yospace sessions are owned by.
     */
    void postSessionRunnable(@NonNull Runnable runnable) {
        // Runnables run in posting order, so the adapter's events reach the session in the order
        // they were emitted.
        sessionHandler.post(runnable);
    }

    /**
     * Unregisters a session and shuts it down.
     */
    void removeSession(@Nullable YospaceSessionWrapper wrapper) {
        if (wrapper == null) {
            return;
        }
        synchronized (sessionsLock) {
            // The config mapping is always removed; the URL mapping is removed only after the
            // ownership check below.
            sessionsByConfig.remove(wrapper.getConfig());
            // Only remove the mapping when it still points at this session, as a new session could
            // be mapped to the same URL already.
            if (sessionsByUrl.get(wrapper.getConfig().contentUrl) == wrapper) {
                sessionsByUrl.remove(wrapper.getConfig().contentUrl);
            }
        }
        // Shutdown is requested outside the lock.
        wrapper.shutdown(sessionHandler, analyticObserver);
    }

    /**
     * Stops all sessions.
     */
    void clear() {
        final ArrayList<YospaceSessionWrapper> sessions;
        synchronized (sessionsLock) {
            // Copied under the lock and shut down outside it, so no shutdown runs while
            // sessionsLock is held.
            sessions = new ArrayList<>(sessionsByConfig.values());
            sessionsByConfig.clear();
            sessionsByUrl.clear();
        }
        for (YospaceSessionWrapper wrapper : sessions) {
            wrapper.shutdown(sessionHandler, analyticObserver);
        }
    }

    void destroy() {
        // clear posts its shutdowns first; quitSafely still runs messages already due before the
        // looper ends.
        clear();
        sessionThread.quitSafely();
    }
}
