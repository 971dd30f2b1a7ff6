package com.branovex.sdk.yospace;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerContext;
import com.branovex.android.player.PlayerControllerListener;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.yospace.admanagement.AdBreak;
import com.yospace.admanagement.AnalyticEventObserver;
import com.yospace.admanagement.PlaybackEventHandler;
import com.yospace.admanagement.Session;
import com.yospace.yospacefeatures.PlaybackPolicyHandler;
import com.yospace.yospacefeatures.YospaceFeatures;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds Yospace sessions to a player controller. In a {@link SingleControllerPlaylist} every item
 * gets its own session and the current session is swapped when the item changes.
 */
final class YospaceControllerExtension implements SingleControllerPlaylist.ItemLoadListener, SingleControllerPlaylist.PlaylistListener {

    private static final String TAG = "YospaceController";

    @NonNull
    private final PlayerController controller;
    @NonNull
    private final YospacePlugin plugin;
    @NonNull
    private final PlayerControllerContext controllerContext;
    @NonNull
    private final HandlerThread handlerThread;
    @NonNull
    private final Handler handler;
    @NonNull
    private final Handler playerHandler;
    @NonNull
    private final YospaceSessionManager sessionManager;
    @NonNull
    private final YospacePlayerAdapter adapter;
    @NonNull
    private final YospaceAdBridge adBridge;
    @NonNull
    private final YospaceFeatures features;
    @NonNull
    private final CopyOnWriteArrayList<YospaceComponent.SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    @NonNull
    private final RequestModifier requestModifier = new ManifestModifier();
    @NonNull
    private final PlayerControllerListener controllerListener = new ControllerLifecycleListener();
    private final boolean isPlaylist;

    private boolean registered;
    @Nullable
    private volatile YospaceSessionWrapper currentSession;
    @Nullable
    private PlaybackEventHandler.ViewSize viewSize;

    YospaceControllerExtension(@NonNull PlayerController controller, @NonNull YospacePlugin plugin) {
        this.controller = controller;
        this.plugin = plugin;
        controllerContext = new PlayerControllerContext(controller);
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        playerHandler = new Handler(controller.getPlayerLooper());

        sessionManager = new YospaceSessionManager(plugin);
        features = new YospaceFeatures(plugin.newPlaybackPolicyHandler(), null, null);
        adBridge = new YospaceAdBridge(handler, controller, this);
        adapter = new YospacePlayerAdapter(controller, playerHandler, sessionManager,
                () -> features.getPlaybackPolicyHandler(), this::onFatalPlaybackError, adBridge::onSessionDeactivated);
        sessionManager.setAnalyticObserver(adBridge);
        isPlaylist = controller instanceof SingleControllerPlaylist;
    }

    void onOpenState(@NonNull PlayerController controller, @NonNull PlayerConfig config) {
        if (!registered) {
            registered = true;
            controller.addRequestModifier(requestModifier);
            controller.addPlayerListener(adapter);
            controller.addPlayerControllerListener(controllerListener);
            if (isPlaylist) {
                SingleControllerPlaylist playlist = (SingleControllerPlaylist) controller;
                playlist.addItemLoadListener(this);
                playlist.addPlaylistListener(this);
            }
        }
        YospaceSessionWrapper wrapper = addSession(config);
        if (!isPlaylist) {
            setCurrentSession(wrapper);
        }
    }

    void onDestroy(@NonNull PlayerController controller) {
        unregister(controller);
        runOnPlayer(adapter::detach);
        adBridge.onSessionDeactivated();
        handler.post(() -> {
            currentSession = null;
            sessionManager.destroy();
            handlerThread.quitSafely();
        });
    }

    private void unregister(@NonNull PlayerController controller) {
        if (!registered) {
            return;
        }
        registered = false;
        controller.removeRequestModifier(requestModifier);
        controller.removePlayerListener(adapter);
        controller.removePlayerControllerListener(controllerListener);
        if (isPlaylist) {
            SingleControllerPlaylist playlist = (SingleControllerPlaylist) controller;
            playlist.removeItemLoadListener(this);
            playlist.removePlaylistListener(this);
        }
    }

    @Nullable
    private YospaceSessionWrapper addSession(@Nullable PlayerConfig config) {
        if (config == null) {
            return null;
        }
        return sessionManager.addSession(config, wrapper -> handler.post(() -> onSessionResolved(wrapper)));
    }

    private void onSessionResolved(@NonNull YospaceSessionWrapper wrapper) {
        Session session = wrapper.getSession();
        Session.SessionState state = wrapper.getResult();
        if (state == null) {
            state = Session.SessionState.FAILED;
        }
        for (YospaceComponent.SessionListener listener : sessionListeners) {
            listener.onSessionResult(state, wrapper.getResultCode(), session);
        }
        if (state == Session.SessionState.INITIALISED && session != null) {
            session.addAnalyticObserver(adBridge);
            if (currentSession == wrapper) {
                features.getPlaybackPolicyHandler().setSessionMode(session.getSessionMode());
                runOnPlayer(() -> adapter.setSession(wrapper));
                if (viewSize != null) {
                    adapter.setViewSize(viewSize);
                }
            }
        }
    }

    private void setCurrentSession(@Nullable YospaceSessionWrapper wrapper) {
        if (currentSession == wrapper) {
            return;
        }
        adBridge.onSessionDeactivated();
        currentSession = wrapper;
        if (wrapper != null && wrapper.getResult() == Session.SessionState.INITIALISED) {
            Session session = wrapper.getSession();
            if (session != null) {
                features.getPlaybackPolicyHandler().setSessionMode(session.getSessionMode());
            }
            runOnPlayer(() -> adapter.setSession(wrapper));
            if (viewSize != null) {
                adapter.setViewSize(viewSize);
            }
        } else {
            runOnPlayer(() -> adapter.setSession(null));
        }
    }

    @Override
    public void onItemLoad(@NonNull PlayerConfig config) {
        addSession(config);
    }

    @Override
    public void onItemUnload(@NonNull PlayerConfig config) {
        YospaceSessionWrapper session = sessionManager.getSession(config);
        if (session == null) {
            return;
        }
        if (session == currentSession) {
            setCurrentSession(null);
        }
        sessionManager.removeSession(session);
    }

    @Override
    public void onItemChange(@NonNull PlayerConfig internalConfig) {
        PlayerConfig config = isPlaylist ? ((SingleControllerPlaylist) controller).getPlayerConfig(internalConfig) : internalConfig;
        YospaceSessionWrapper previous = currentSession;
        YospaceSessionWrapper next = config == null ? null : sessionManager.getSession(config);
        if (next == null) {
            next = addSession(config);
        }
        setCurrentSession(next);
        if (previous != null && previous != next && previous.getConfig().playlistPreloadMode != 2) {
            sessionManager.removeSession(previous);
            PlayerConfig previousConfig = previous.getConfig();
            runOnPlayer(() -> ((SingleControllerPlaylist) controller).refreshItem(previousConfig));
        }
    }

    @Override
    public void onPlaylistEnded() {
        adapter.stop();
    }

    @Nullable
    Session getSession() {
        YospaceSessionWrapper wrapper = currentSession;
        return wrapper != null && wrapper.getResult() == Session.SessionState.INITIALISED ? wrapper.getSession() : null;
    }

    @Nullable
    Ad getCurrentAd() {
        return adBridge.getCurrentAd();
    }

    @NonNull
    AdApi getAdApi() {
        return adBridge;
    }

    void addAnalyticObserver(@NonNull AnalyticEventObserver analyticEventObserver) {
        adBridge.addObserver(analyticEventObserver);
    }

    void removeAnalyticObserver(@NonNull AnalyticEventObserver analyticEventObserver) {
        adBridge.removeObserver(analyticEventObserver);
    }

    void addSessionListener(@NonNull YospaceComponent.SessionListener sessionListener) {
        sessionListeners.addIfAbsent(sessionListener);
    }

    void removeSessionListener(@NonNull YospaceComponent.SessionListener sessionListener) {
        sessionListeners.remove(sessionListener);
    }

    void setPlaybackPolicyHandler(@Nullable PlaybackPolicyHandler handler) {
        PlaybackPolicyHandler policy = handler != null ? handler : new YospacePlaybackPolicy();
        features.setPlaybackPolicyHandler(policy);
        Session session = getSession();
        if (session != null) {
            policy.setSessionMode(session.getSessionMode());
        }
    }

    void setViewSize(@NonNull PlaybackEventHandler.ViewSize viewSize) {
        this.viewSize = viewSize;
        handler.post(() -> adapter.setViewSize(viewSize));
    }

    long getPlayhead() {
        return controllerContext.handler.run(adapter::playhead, 0L);
    }

    long playheadForPositionMs(long positionMs) {
        return adapter.playheadForPositionMs(positionMs);
    }

    long positionMsForPlayhead(long playhead) {
        return adapter.positionMsForPlayhead(playhead);
    }

    private interface PolicyQuery {
        boolean call(@NonNull PlaybackPolicyHandler policy, long playhead, @NonNull List<AdBreak> timeline);
    }

    private boolean policyBoolean(@NonNull PolicyQuery query, boolean fallback) {
        Session session = getSession();
        if (session == null) {
            return fallback;
        }
        try {
            return query.call(features.getPlaybackPolicyHandler(), getPlayhead(), timeline(session));
        } catch (RuntimeException e) {
            Log.e(TAG, "Playback policy query failed", e);
            return fallback;
        }
    }

    boolean canPause() {
        return policyBoolean((policy, playhead, timeline) -> policy.canPause(playhead, timeline), true);
    }

    boolean canStop() {
        return policyBoolean((policy, playhead, timeline) -> policy.canStop(playhead, timeline), true);
    }

    boolean canChangeVolume(boolean mute) {
        return policyBoolean((policy, playhead, timeline) -> policy.canChangeVolume(mute, playhead, timeline), true);
    }

    boolean canResize(boolean fullScreen) {
        return policyBoolean((policy, playhead, timeline) -> policy.canResize(fullScreen, playhead, timeline), true);
    }

    boolean canClickThrough(@Nullable String clickThroughUrl) {
        return policyBoolean((policy, playhead, timeline) -> policy.canClickThrough(clickThroughUrl, playhead, timeline), true);
    }

    /**
     * Time until skipping is enabled, {@code 0} for "skippable now" and {@code -1} when
     * skipping is not allowed.
     */
    int canSkip() {
        Session session = getSession();
        if (session == null) {
            return -1;
        }
        try {
            long duration = session.getCurrentAdvert() == null ? 0 : session.getCurrentAdvert().getDuration();
            return features.getPlaybackPolicyHandler().canSkip(getPlayhead(), timeline(session), duration);
        } catch (RuntimeException e) {
            Log.e(TAG, "Playback policy canSkip failed", e);
            return -1;
        }
    }

    long willSeekTo(long wantedPositionMs) {
        Session session = getSession();
        if (session == null) {
            return wantedPositionMs;
        }
        try {
            long wantedPlayhead = adapter.playheadForPositionMs(wantedPositionMs);
            long allowedPlayhead = features.getPlaybackPolicyHandler().willSeekTo(wantedPlayhead, timeline(session), getPlayhead());
            return adapter.positionMsForPlayhead(allowedPlayhead);
        } catch (RuntimeException e) {
            Log.e(TAG, "Playback policy willSeekTo failed", e);
            return wantedPositionMs;
        }
    }

    /**
     * Linear ad breaks of the session, never {@code null}.
     */
    @NonNull
    private static List<AdBreak> timeline(@NonNull Session session) {
        List<AdBreak> breaks = session.getAdBreaks(AdBreak.BreakType.LINEAR);
        return breaks == null ? Collections.emptyList() : breaks;
    }

    void skip(long playhead) {
        adapter.skip(playhead);
    }

    boolean isSkipping() {
        return adapter.isSkipping();
    }

    void runOnPlayer(@NonNull Runnable runnable) {
        controllerContext.handler.run(runnable);
    }

    void postOnPlayer(@NonNull Runnable runnable) {
        playerHandler.post(runnable);
    }

    void onSessionError(@NonNull AnalyticEventObserver.SessionError error, @NonNull Session session) {
        for (YospaceComponent.SessionListener listener : sessionListeners) {
            listener.onSessionError(error, session);
        }
        if (error != AnalyticEventObserver.SessionError.TIMEOUT) {
            return;
        }
        YospaceSessionWrapper wrapper = sessionManager.findSession(session);
        if (wrapper == null) {
            return;
        }
        boolean wasCurrent = wrapper == currentSession;
        sessionManager.removeSession(wrapper);
        if (wasCurrent) {
            setCurrentSession(null);
            if (plugin.timeoutBehavior(wrapper.getMetadata()) == YospacePlugin.TimeoutBehavior.STOP_PLAYBACK) {
                failPlayback("Yospace analytics session timed out", new YospaceSessionException("Yospace analytics session timed out", -2));
            }
        }
    }

    private void onFatalPlaybackError() {
        currentSession = null;
        adBridge.onSessionDeactivated();
        sessionManager.clear();
    }

    /**
     * Releases the player with an error that carries the Yospace result code, if there is one.
     */
    private void failPlayback(@NonNull String message, @Nullable YospaceSessionException cause) {
        Integer resultCode = cause == null ? null : cause.getResultCode();
        Bundle extras = new Bundle();
        if (resultCode != null) {
            extras.putInt("yospace.resultCode", resultCode);
        }
        BranovexPlayerException exception = new BranovexPlayerException(
                2,
                7,
                message,
                cause,
                resultCode == null ? null : "Yospace result code " + resultCode,
                extras);
        postOnPlayer(() -> controller.releaseWithException(exception));
    }

    private final class ManifestModifier implements RequestModifier {
        @NonNull
        @Override
        public Request onRequest(@NonNull Request request) throws IOException {
            // Only requests of type 0 are rewritten
            if (request.type != 0) {
                return request;
            }
            try {
                sessionManager.maybeUpdateUrl(request);
            } catch (YospaceSessionException e) {
                failPlayback(e.getMessage() == null ? "Yospace initialization failed" : e.getMessage(), e);
            }
            return request;
        }
    }

    private final class ControllerLifecycleListener implements PlayerControllerListener {
        @Override
        public void onRelease(@NonNull PlayerController controller) {
            adapter.detach();
            adBridge.onSessionDeactivated();
            // Cleared at once: posted, the clear could run after an open that follows the release
            // and shut down the session that open just added.
            currentSession = null;
            sessionManager.clear();
        }

        @Override
        public void onDestroy(@NonNull PlayerController controller) {
        }
    }
}
