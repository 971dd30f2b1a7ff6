/*
 * Keeps one session wrapper per player config and content URL, and uses those wrappers to rewrite
 * outgoing requests to session URLs. addSession registers a wrapper under both keys; startSession,
 * renew and stopSession hand work to one background handler thread. maybeUpdateUrl blocks the
 * request thread until the matching wrapper is ready, then swaps the request URI. Renewals are
 * tracked by the old token, so requests still carrying it get the new token substituted.
 * sessionsLock guards the two session maps, renewedTokens is locked on itself, and destroy must
 * come last because it ends the handler thread.
 */
package com.branovex.sdk.broadpeak;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.network.Request;
import com.branovex.android.player.PlayerConfig;
import com.branovex.media3.common.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.broadpeak.smartlib.session.streaming.StreamingSessionResult;

class SessionManager {
    private static final String TAG = "BroadpeakSessionManager";
    /**
     * Captures the path segment after "bpk-token/" up to the next slash; for example
     * ".../bpk-token/abc123/live.mpd" yields "abc123". A token not followed by a slash does not
     * match.
     */
    public static Pattern TOKEN_URL_PATTERN = Pattern.compile("bpk-token/([^/]+)/");
    /**
     * Upper bound for maybeUpdateUrl to wait for a session to become ready; past it, waitForState
     * throws.
     */
    private static final int MAX_STATE_UPDATE_TIMEOUT_MS = 10_000;
    /**
     * sessionsByConfig and sessionsByUrl hold the same wrappers: addSession fills both, and
     * removeSession and clear empty both under sessionsLock.
     */
    private final Map<PlayerConfig, SessionWrapper> sessionsByConfig = new HashMap<>();
    private final Map<String, SessionWrapper> sessionsByUrl = new HashMap<>();
    private final Object sessionsLock = new Object();
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Maps the token a session had before its renewal to that session, so requests still built
     * with the old token can be rewritten. Entries leave only through removeSession or clear.
     */
    private final Map<String, SessionWrapper> renewedTokens = new HashMap<>();


    @Nullable
    private final PlayerInfoApi playerInfoApi;
    @NonNull
    private final SessionApi.Factory sessionApiFactory;

    SessionManager(@Nullable PlayerInfoApi playerInfoApi) {
        this(playerInfoApi, SessionApi.DEFAULT_FACTORY);
    }

    SessionManager(@Nullable PlayerInfoApi playerInfoApi, @SuppressWarnings("NullableProblems") @NonNull SessionApi.Factory sessionApiFactory) {
        this.playerInfoApi = playerInfoApi;
        this.sessionApiFactory = sessionApiFactory;

        // Start, renew and stop work of every wrapper runs in order on this single thread, so one
        // slow start delays the others.
        handlerThread = new HandlerThread("BpkSessionsHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Drops the session from both maps and every renewed-token entry that points to it, compared
     * by identity. The session is not stopped here; stopSession does that.
     */
    public void removeSession(@NonNull SessionWrapper session) {
        synchronized (sessionsLock) {
            sessionsByUrl.remove(session.getConfig().contentUrl);
            sessionsByConfig.remove(session.getConfig());
        }
        synchronized (renewedTokens) {
            Iterator<Map.Entry<String, SessionWrapper>> iterator = renewedTokens.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, SessionWrapper> entry = iterator.next();
                if (entry.getValue() == session) {
                    iterator.remove();
                }
            }
        }
    }

    @Nullable
    public SessionWrapper getSessionByConfig(PlayerConfig config) {
        return sessionsByConfig.get(config);
    }

    @NonNull
    public Collection<SessionWrapper> getSessions() {
        // This is the live values view of the map, so it reflects later additions and removals.
        return sessionsByConfig.values();
    }

    /**
     * Stops every session with status code 200 on the handler thread, then forgets all sessions
     * and renewed tokens.
     */
    public void clear() {

        synchronized (sessionsLock) {
            for (SessionWrapper sessionWrapper : sessionsByConfig.values()) {
                sessionWrapper.stopStreamingSession(handler, 200);
            }
            sessionsByConfig.clear();
            sessionsByUrl.clear();
        }
        synchronized (renewedTokens) {
            renewedTokens.clear();
        }
    }

    public int size() {
        return sessionsByConfig.size();
    }

    public boolean contains(@NonNull PlayerConfig config) {
        return sessionsByConfig.containsKey(config);
    }

    /**
     * The posted task skips sessions removed meanwhile or not in the ready state. The old token is
     * recorded before renewing, so requests that arrive during the renewal still carrying it wait
     * in maybeUpdateUrl for the new token.
     */
    public void renew(SessionWrapper sessionWrapper) {
        handler.post(() -> {
            synchronized (sessionsLock) {
                if (!sessionsByUrl.containsValue(sessionWrapper)) {
                    Log.d(TAG, "Not renewing removed session: " + sessionWrapper.getSessionUrl());
                    return;
                }
            }
            if (sessionWrapper.getState() != SessionWrapper.STATE_READY) {
                Log.w(TAG, "Not renewing session in state " + sessionWrapper.getState() + ": " + sessionWrapper.getConfig().contentUrl);
            } else {
                Log.d(TAG, "Renewing: " + sessionWrapper.getSessionUrl());
                String oldToken = sessionWrapper.getToken();
                if (oldToken != null) {
                    synchronized (renewedTokens) {
                        renewedTokens.put(oldToken, sessionWrapper);
                    }
                }
                sessionWrapper.renew(handler);
            }
        });
    }

    /**
     * Returns null when a session already exists for the config's content URL, even if the config
     * object differs. The new wrapper is not started; call startSession for that.
     */
    @Nullable
    public SessionWrapper addSession(PlayerConfig config) {
        synchronized (sessionsLock) {
            if (sessionsByUrl.containsKey(config.contentUrl)) {
                return null;
            } else {
                SessionWrapper sessionWrapper = new SessionWrapper(sessionApiFactory.create(config, playerInfoApi), sessionApiFactory);
                sessionsByUrl.put(config.contentUrl, sessionWrapper);
                sessionsByConfig.put(config, sessionWrapper);
                return sessionWrapper;
            }
        }
    }

    public void startSession(@NonNull SessionWrapper sessionApi) {
        sessionApi.startSession(handler);
    }

    /**
     * Takes one of two paths depending on whether the URI carries a token. Without one, the URI is
     * looked up as a content URL and replaced by the session URL once ready. With one, the token
     * is looked up in renewedTokens and replaced in place by the renewed token. Returns the
     * matched wrapper, or null with the request unchanged.
     */
    public SessionWrapper maybeUpdateUrl(Request request) throws BroadpeakSessionException, IOException {
        String originalUrl = request.getUri().toString();
        SessionWrapper sessionWrapper = null;
        String oldToken = extractBroadpeakToken(originalUrl);
        if (oldToken == null) {
            // Not a renewed session, wait for start session if it's still ongoing
            synchronized (sessionsLock) {
                sessionWrapper = sessionsByUrl.get(originalUrl);
            }
            if (sessionWrapper != null) {
                // Wait for update
                sessionWrapper.waitForState(SessionWrapper.STATE_READY, MAX_STATE_UPDATE_TIMEOUT_MS);
                String sessionUrl = sessionWrapper.getSessionUrl();
                // Even in the ready state the session URL can be missing. The start result's error
                // message and codes are prepended to the exception text when a result exists.
                if (sessionUrl == null || sessionUrl.isEmpty()) {
                    String cause = "Got null or empty session URL from Broadpeak for stream: " + originalUrl;
                    StreamingSessionResult streamingSessionResult = sessionWrapper.getStreamingSessionResult();
                    if (streamingSessionResult != null) {
                        cause = streamingSessionResult.getDetailedErrorMessage() + " - " + streamingSessionResult.getErrorCode() + " (" + streamingSessionResult.getDetailedErrorCode() + ") " + cause;
                    }
                    throw new BroadpeakSessionException(cause);
                }
                request.setUri(Uri.parse(sessionUrl));
            }
        } else {
            // Wait for the renewed session update
            synchronized (renewedTokens) {
                sessionWrapper = renewedTokens.get(oldToken);
            }
            if (sessionWrapper != null) {
                // Wait for update
                sessionWrapper.waitForState(SessionWrapper.STATE_READY, MAX_STATE_UPDATE_TIMEOUT_MS);
                String newToken = sessionWrapper.getToken();
                // Without a new token the request keeps its old URL and is sent unchanged.
                if (newToken == null) {
                    Log.w(TAG, "Got null token out of renewed session: " + sessionWrapper.getSessionUrl());
                } else {
                    // For example, with old token "abc" and new token "def",
                    // ".../bpk-token/abc/x.ts" becomes ".../bpk-token/def/x.ts"; every occurrence
                    // of the old token text is replaced.
                    String newUrl = originalUrl.replace(oldToken, newToken);
                    Log.d(TAG, "Replaced new token with session url: " + newUrl);
                    request.setUri(Uri.parse(newUrl));
                }
            }
        }
        return sessionWrapper;
    }

    /**
     * Activates only the given session and deactivates every other one registered by URL; an
     * unknown or null session deactivates all of them.
     */
    public void onCurrentSessionChanged(SessionWrapper session) {

        synchronized (sessionsLock) {
            for (Map.Entry<String, SessionWrapper> urlSessionEntry : sessionsByUrl.entrySet()) {
                SessionWrapper sessionWrapper = urlSessionEntry.getValue();
                sessionWrapper.setActive(sessionWrapper == session);
            }
        }
    }

    @Nullable
    public static String extractBroadpeakToken(@NonNull String url) {
        Matcher matcher = TOKEN_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * The wrapper stays registered in both maps; removeSession is a separate step.
     */
    public void stopSession(@NonNull SessionWrapper sessionApi, int statusCode) {
        sessionApi.stopStreamingSession(handler, statusCode);
    }


    /**
     * clear posts its stop calls before quitSafely, so those already-queued stops still run before
     * the thread ends.
     */
    public void destroy() {
        clear();
        handlerThread.quitSafely();
    }
}
