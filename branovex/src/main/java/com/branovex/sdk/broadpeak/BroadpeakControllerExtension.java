/*
 * Links a PlayerController to Broadpeak SmartLib sessions. Each loaded PlayerConfig gets a
 * SessionWrapper from the SessionManager, and one of them is the current session that receives
 * playback events. Player, format and controller callbacks are posted onto a private
 * HandlerThread, where they update the shared flags and send first-image, pause, resume, stall,
 * seek and bitrate notices to the current session. The request modifier lets the session manager
 * act on manifest requests and sends a deferred stall start. When ad tracking is on, an inner
 * component relays SmartLib ad callbacks to the player's ad interface and to external listeners.
 */
package com.branovex.sdk.broadpeak;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.AbstractPlayerControllerListener;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.FormatChangeListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerContext;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.broadpeak.smartlib.ad.AdBreakData;
import tv.broadpeak.smartlib.ad.AdData;
import tv.broadpeak.smartlib.ad.AdManager;

/**
 * PlayerControllerPlugin Component for Broadpeak SmartLib
 */
class BroadpeakControllerExtension implements PlayerControllerPlugin.Component,
        SingleControllerPlaylist.ItemLoadListener, SingleControllerPlaylist.PlaylistListener {
    /**
     * Used both as the log tag and as the name of the worker HandlerThread.
     */
    private static final String TAG = "BroadpeakExtension";

    private final FormatListener formatListener;
    private final PlayerListener playerListener;
    private final PlayerControllerListener playerControllerListener;
    /**
     * Registered on the player as a RequestModifier, so it sees every request before it is sent.
     */
    private final BroadpeakManifestModifier manifestModifier;
    /**
     * Wraps the controller so work can be run on the player's own handler, with a fallback result
     * value.
     */
    @NonNull
    private final PlayerControllerContext playerControllerContext;
    @Nullable
    private final AdEventsImpl adEvents;
    @NonNull
    private final PlayerInfoProvider playerInfoProvider = new PlayerInfoProvider();
    @NonNull
    private final SessionManager sessionManager = new SessionManager(playerInfoProvider);
    @NonNull
    private final HandlerThread handlerThread = new HandlerThread(TAG);
    @NonNull
    private final Handler handler;
    private final boolean isPlaylist;
    /**
     * These four are volatile because listener callbacks write them while PlayerInfoProvider
     * readers may run on other threads. A value of -1 for a bitrate means that no format has been
     * seen yet.
     */
    private volatile long currentPlaybackDurationMs;
    private volatile long currentPlaybackPositionMs;
    private volatile int currentVideoBitrate;
    private volatile int currentAudioBitrate;
    /**
     * These flags track the current session's playback phase and are cleared by clearSessionState
     * whenever a session starts fresh or finishes.
     */
    private boolean started;
    private boolean buffering;
    private boolean paused;
    /**
     * Set when buffering starts before the session reaches state 2. The manifest modifier then
     * sends the stall start later.
     */
    private boolean pendingStallStart;
    @Nullable
    private SessionWrapper currentSession;

    BroadpeakControllerExtension(@NonNull PlayerController playerController) {
        // The looper exists only after start(), so the thread must be started before the Handler
        // is built on it.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        isPlaylist = playerController instanceof SingleControllerPlaylist;
        // Runs before adEvents and the listeners are assigned. Because currentSession is still
        // null, setCurrentSession returns at once, and the adEvents branch sees null.
        reset();

        playerControllerContext = new PlayerControllerContext(playerController);
        formatListener = new FormatListener();
        playerListener = new PlayerListener();
        playerControllerListener = new PlayerControllerListener();
        // Ad tracking needs both a registered BroadpeakPlugin and the static adTracking flag.
        // Otherwise no AdEventsImpl exists and all ad queries return empty defaults.
        BroadpeakPlugin plugin = PlayerSDK.getPlugin(BroadpeakPlugin.class);
        if (plugin != null && BroadpeakPlugin.adTracking) {
            adEvents = new AdEventsImpl(playerControllerContext);
        } else {
            adEvents = null;
        }
        manifestModifier = new BroadpeakManifestModifier();
    }

    @NonNull
    @Override
    public Class id() {
        return BroadpeakControllerExtension.class;
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {

    }

    @Override
    public void onDestroy(@NonNull final PlayerController playerController) {
        // Teardown is posted so it runs after all callbacks already queued. quitSafely then stops
        // the thread once those pending messages are handled.
        handler.post(() -> {
            onDestroyDispatched(playerController);
            Log.d(TAG, "Release AnalyticsSession thread");
            handlerThread.quitSafely();
        });
    }

    /**
     * Clears all session state first, then unregisters every listener that onOpenStateDispatched
     * added, and finally destroys the session manager.
     */
    private void onDestroyDispatched(@NonNull PlayerController playerController) {
        reset();
        playerController.removePlayerListener(playerListener);
        playerController.removeFormatChangeListener(formatListener);
        playerController.removeRequestModifier(manifestModifier);
        playerController.removePlayerControllerListener(playerControllerListener);

        if (isPlaylist) {
            ((SingleControllerPlaylist) playerController).removeItemLoadListener(this);
            ((SingleControllerPlaylist) playerController).removePlaylistListener(this);
        }
        sessionManager.destroy();
    }

    /**
     * Called when the player opens content. Listener registration and creation of the first
     * session happen on the worker thread.
     */
    public void onOpenState(PlayerController playerController, PlayerConfig playerConfig) {
        handler.post(() -> onOpenStateDispatched(playerController, playerConfig));
    }

    /**
     * Listeners are attached here rather than in the constructor, so events only flow once content
     * is opened. The opened config is then loaded as a session directly, without waiting for a
     * playlist callback.
     */
    private void onOpenStateDispatched(PlayerController playerController, PlayerConfig playerConfig) {
        playerController.addPlayerControllerListener(playerControllerListener);
        playerController.addPlayerListener(playerListener);
        playerController.addFormatChangeListener(formatListener);
        playerController.addRequestModifier(manifestModifier);

        if (isPlaylist) {
            ((SingleControllerPlaylist) playerController).addItemLoadListener(this);
            ((SingleControllerPlaylist) playerController).addPlaylistListener(this);
        }

        // For a single item this creates the only session and makes it current. For a playlist,
        // onItemLoad skips configs that are already known.
        onItemLoad(playerConfig);
    }

    @Nullable
    AdApi getAdApi() {
        return adEvents;
    }

    @Nullable
    Ad getCurrentAd() {
        if (adEvents == null) {
            return null;
        }
        return adEvents.getCurrentAd();
    }

    @NonNull
    List<AdBreakData> getAdBreaks() {
        if (adEvents == null) {
            return Collections.emptyList();
        }
        return adEvents.getAdBreaks();
    }

    /**
     * Silently ignored when there is no current session.
     */
    void setAdParameter(@NonNull String key, @NonNull String value) {
        if (currentSession != null) {
            currentSession.setAdParameter(key, value);
        }
    }

    void adUserInteraction(@NonNull String eventType) {
        if (currentSession != null) {
            currentSession.adUserInteraction(eventType);
        }
    }

    /**
     * Returns -1 when there is no session, so callers can tell that no bookmark position is
     * available.
     */
    long getPositionForBookmark() {
        return currentSession != null ? currentSession.getPositionForBookmark() : -1;
    }

    /**
     * Without a session the position is returned unchanged. For example, 30000 stays 30000.
     */
    long getPositionForPlayback(long positionInBookmark) {
        return currentSession != null ? currentSession.getPositionForPlayback(positionInBookmark) : positionInBookmark;
    }

    void addAdEventsListener(@NonNull AdManager.AdEventsListener listener) {
        if (adEvents != null) {
            adEvents.addAdEventsListener(listener);
        }
    }

    void removeAdEventsListener(@NonNull AdManager.AdEventsListener listener) {
        if (adEvents != null) {
            adEvents.removeAdEventsListener(listener);
        }
    }

    void addAdDataListener(@NonNull AdManager.AdDataListener listener) {
        if (adEvents != null) {
            adEvents.addAdDataListener(listener);
        }
    }

    void removeAdDataListener(@NonNull AdManager.AdDataListener listener) {
        if (adEvents != null) {
            adEvents.removeAdDataListener(listener);
        }
    }

    /**
     * Switches the current session. If there is an old session, its ad is closed and a Finished
     * state is posted. When a new session replaces it, the old one is renewed and its playlist
     * item is refreshed. The new session is then passed to the manager and the ad component. The
     * player's present state is replayed so the new session receives it.
     */
    private void setCurrentSession(@Nullable SessionWrapper currentSession) {
        // Setting the same session twice, including null over null, does nothing. This is what
        // lets reset() run safely from the constructor.
        if (this.currentSession == currentSession) {
            return;
        }

        if (this.currentSession != null) {
            if (adEvents != null) {
                adEvents.onSessionDeactivated();
            }
            // This is posted to the worker thread. In playlist mode the Finished branch only logs,
            // so the renewal is done right here instead.
            playerListener.onStateChanged(PlayerController.State.Finished);
            if (currentSession != null) {
                // Renewal happens only when another session takes over. Clearing to null leaves
                // the old session as it is.
                sessionManager.renew(this.currentSession);
                PlayerConfig config = this.currentSession.getConfig();
                if (isPlaylist && config != null) {
                    ((SingleControllerPlaylist) (playerControllerContext.player)).refreshItem(config);
                }
            }
        }

        this.currentSession = currentSession;
        sessionManager.onCurrentSessionChanged(this.currentSession);
        if (adEvents != null) {
            adEvents.onCurrentSessionChanged(this.currentSession);
        }

        if (this.currentSession != null) {
            // The new session must report its own first image, so the started flag is cleared
            // before the player state is replayed.
            started = false;
            Log.d(TAG, "Setting current Session: " + currentSession);
            // The state is posted, not applied at once, so it is handled after the Finished posted
            // above, in the same order.
            playerListener.onStateChanged(playerControllerContext.player.getPlayerState());
        }
    }

    @Override
    public void onItemChange(@NonNull PlayerConfig config) {
        if (isPlaylist) {
            config = ((SingleControllerPlaylist) (playerControllerContext.player)).getPlayerConfig(config);
        }

        final PlayerConfig itemConfig = config;
        handler.post(() -> setCurrentSession(sessionManager.getSessionByConfig(itemConfig)));
    }

    /**
     * Stops every session except the current one with status 200 and detaches their ad listeners.
     * The current session is renewed rather than stopped, and the playback flags are cleared.
     */
    public void onPlaylistEnded() {
        for (SessionWrapper s : sessionManager.getSessions()) {
            if (currentSession != s) {
                if (adEvents != null) {
                    adEvents.onSessionRemoved(s);
                }
                sessionManager.stopSession(s, 200);
            }
        }

        if (currentSession != null) {
            sessionManager.renew(currentSession);
        }

        clearSessionState();
    }

    /**
     * Clears the playback flags, drops all sessions under the manager lock, sets no current
     * session, and then clears the ad state. Callers stop the sessions before calling this.
     */
    private void reset() {
        clearSessionState();
        synchronized (sessionManager) {
            sessionManager.clear();
        }
        setCurrentSession(null);
        if (adEvents != null) {
            adEvents.reset();
        }
    }

    /**
     * Restores the defaults that mean no playback seen: not started, no stall, no pause, unknown
     * bitrates (-1), and position and duration 0.
     */
    private void clearSessionState() {
        paused = false;
        buffering = false;
        started = false;
        pendingStallStart = false;
        currentAudioBitrate = -1;
        currentVideoBitrate = -1;
        currentPlaybackPositionMs = 0;
        currentPlaybackDurationMs = 0;
    }

    @Override
    public void onItemLoad(@NonNull PlayerConfig config) {
        // Sessions are also accessed from other threads, so guard the session manager
        synchronized (sessionManager) {
            // A config that already has a session is ignored, so loading the same item twice never
            // creates two sessions.
            if (sessionManager.contains(config)) {
                return;
            }

            // addSession may return null. In that case nothing is started and the current session
            // is left unchanged.
            SessionWrapper session = sessionManager.addSession(config);
            Log.d(TAG, "Adding Session for " + config.contentUrl);

            if (session != null) {
                if (adEvents != null) {
                    // Ad listeners are attached before startSession, so ad events raised during
                    // startup are not missed.
                    adEvents.onSessionCreated(session);
                }
                sessionManager.startSession(session);
                // Only the first session added becomes current automatically. Later playlist items
                // become current through onItemChange.
                if (sessionManager.size() == 1) {
                    setCurrentSession(session);
                }
            }
        }
    }

    @Override
    public void onItemUnload(@NonNull PlayerConfig config) {
        synchronized (sessionManager) {
            SessionWrapper sessionApi = sessionManager.getSessionByConfig(config);
            if (sessionApi != null) {
                if (adEvents != null) {
                    adEvents.onSessionRemoved(sessionApi);
                }
                sessionManager.stopSession(sessionApi, 200);
                sessionManager.removeSession(sessionApi);
                Log.d(TAG, "Removing Session for " + config.contentUrl);
            }
        }
    }

    /**
     * Connects SmartLib ad callbacks to the player's AdInterface and to external listeners, and
     * also serves as the AdApi. The prepare callbacks are forwarded at once on the caller's
     * thread. Begin, skippable, end, break-end and data callbacks, as well as skip and click
     * requests, are posted to the worker thread.
     */
    private final class AdEventsImpl implements AdManager.AdEventsListener, AdManager.AdDataListener, AdApi {
        /**
         * Guards activeSession, currentAd and adBreaks. configuredSessions uses its own monitor
         * instead.
         */
        private final Object adLock = new Object();

        @NonNull
        private final Set<SessionWrapper> configuredSessions = new HashSet<>();

        @NonNull
        private final PlayerControllerContext playerControllerContext;

        @NonNull
        private final List<AdBreakData> adBreaks = new ArrayList<>();

        /**
         * Copy-on-write lists, so listeners can be added or removed while a callback is iterating
         * them.
         */
        @NonNull
        private final CopyOnWriteArrayList<AdManager.AdEventsListener> externalAdEventsListeners = new CopyOnWriteArrayList<>();

        @NonNull
        private final CopyOnWriteArrayList<AdManager.AdDataListener> externalAdDataListeners = new CopyOnWriteArrayList<>();

        @Nullable
        private SessionWrapper activeSession;
        @Nullable
        private Ad currentAd;

        AdEventsImpl(@NonNull PlayerControllerContext playerControllerContext) {
            this.playerControllerContext = playerControllerContext;
        }

        /**
         * A session already in the set is skipped. This makes repeated calls harmless.
         */
        void onSessionCreated(@NonNull SessionWrapper session) {
            synchronized (configuredSessions) {
                if (!configuredSessions.add(session)) {
                    return;
                }
                Log.i(TAG, "activateAdvertising");
                session.activateAdvertising();
                session.setAdEventsListener(this);
                session.setAdDataListener(this);
            }
        }

        /**
         * Listeners are detached only from sessions that this object configured. If the removed
         * session was the active one, the active session and its current ad are also forgotten.
         */
        void onSessionRemoved(@NonNull SessionWrapper session) {
            synchronized (configuredSessions) {
                if (configuredSessions.remove(session)) {
                    session.setAdEventsListener(null);
                    session.setAdDataListener(null);
                }
            }

            synchronized (adLock) {
                if (activeSession != session) {
                    return;
                }
                activeSession = null;
                currentAd = null;
            }
        }

        /**
         * Called when the current session is replaced. If an ad was showing, the player's ad
         * interface is told it completed, so it is not left open.
         */
        void onSessionDeactivated() {
            synchronized (adLock) {
                if (currentAd != null) {
                    currentAd = null;
                    playerControllerContext.handler.run(playerControllerContext.player.getAdInterface()::adCompleted);
                }
            }
        }

        void onCurrentSessionChanged(@Nullable SessionWrapper session) {
            synchronized (adLock) {
                // Clearing to null also drops any current ad. A non-null session keeps currentAd
                // until an ad end or a new ad begins.
                activeSession = session;
                if (session == null) {
                    currentAd = null;
                }
            }
        }

        void reset() {
            synchronized (configuredSessions) {
                // Detaches this listener from every configured session before forgetting them.
                for (SessionWrapper session : configuredSessions) {
                    session.setAdEventsListener(null);
                    session.setAdDataListener(null);
                }
                configuredSessions.clear();
            }

            synchronized (adLock) {
                activeSession = null;
                currentAd = null;
                adBreaks.clear();
            }
        }

        @Nullable
        Ad getCurrentAd() {
            synchronized (adLock) {
                return currentAd;
            }
        }

        @NonNull
        List<AdBreakData> getAdBreaks() {
            synchronized (adLock) {
                // A copy is returned, so callers never hold the list that onAdDataDispatched
                // clears and refills.
                return new ArrayList<>(adBreaks);
            }
        }

        void addAdEventsListener(@NonNull AdManager.AdEventsListener listener) {
            // addIfAbsent keeps one entry per listener, so adding twice does not cause duplicate
            // callbacks.
            externalAdEventsListeners.addIfAbsent(listener);
        }

        void removeAdEventsListener(@NonNull AdManager.AdEventsListener listener) {
            externalAdEventsListeners.remove(listener);
        }

        void addAdDataListener(@NonNull AdManager.AdDataListener listener) {
            externalAdDataListeners.addIfAbsent(listener);
        }

        void removeAdDataListener(@NonNull AdManager.AdDataListener listener) {
            externalAdDataListeners.remove(listener);
        }

        @Override
        public void onPrepareAdBreak(@NonNull AdBreakData adBreakData) {
            Log.d(TAG, "onPrepareAdBreak: " + adBreakData.getId());
            for (AdManager.AdEventsListener listener : externalAdEventsListeners) {
                listener.onPrepareAdBreak(adBreakData);
            }
        }

        @Override
        public void onAdBreakBegin(@NonNull AdBreakData adBreakData) {
            Log.d(TAG, "onAdBreakBegin: id=" + adBreakData.getId());
            for (AdManager.AdEventsListener listener : externalAdEventsListeners) {
                listener.onAdBreakBegin(adBreakData);
            }
        }

        @Override
        public void onPrepareAd(@NonNull AdData adData, @NonNull AdBreakData adBreakData) {
            Log.d(TAG, "onPrepareAd: adId=" + adData.getAdId() + " breakId=" + adBreakData.getId());
            for (AdManager.AdEventsListener listener : externalAdEventsListeners) {
                listener.onPrepareAd(adData, adBreakData);
            }
        }

        @Override
        public void onAdBegin(@NonNull AdData adData, @NonNull AdBreakData adBreakData) {
            handler.post(() -> onAdBeginDispatched(adData, adBreakData));
        }

        @Override
        public void onAdSkippable(@NonNull AdData adData, @NonNull AdBreakData adBreakData,
                                  long timestampSAI, long adAssetEndPromise, long adBreakEndPromise) {
            handler.post(() -> onAdSkippableDispatched(adData, adBreakData, timestampSAI, adAssetEndPromise, adBreakEndPromise));
        }

        @Override
        public void onAdEnd(@NonNull AdData adData, @NonNull AdBreakData adBreakData) {
            handler.post(() -> onAdEndDispatched(adData, adBreakData));
        }

        @Override
        public void onAdBreakEnd(@NonNull AdBreakData adBreakData) {
            handler.post(() -> onAdBreakEndDispatched(adBreakData));
        }

        @Override
        public void onAdData(@Nullable ArrayList<AdBreakData> adBreaks) {
            handler.post(() -> onAdDataDispatched(adBreaks));
        }

        @Override
        public void skipAd() {
            handler.post(this::skipAdDispatched);
        }

        @Override
        public void clickthrough() {
            handler.post(this::clickthroughDispatched);
        }

        /**
         * Builds an Ad from SmartLib's data, stores it as the current ad, and then has the
         * player's ad interface close any previous ad before announcing this one.
         */
        public void onAdBeginDispatched(@NonNull AdData adData, @NonNull AdBreakData adBreakData) {
            Log.d(TAG, "onAdBegin: adId=" + adData.getAdId() + " start=" + adData.getStartPosition()
                    + " duration=" + adData.getDuration());

            Ad ad = new Ad();
            ad.id = adData.getAdId();
            ad.title = adData.getCreativeId();
            ad.positionMs = adData.getStartPosition();
            ad.durationMs = adData.getDuration();
            ad.clickthroughUrl = adData.getClickURL();
            // The SmartLib index is turned into a position that starts at 1, with negative values
            // clamped. Index 0 gives 1, index 2 gives 3, and index -1 gives 1.
            ad.adPod.adPosition = Math.max(0, adData.getIndex()) + 1;
            // A break that reports 0 or fewer ads still counts as a pod of 1.
            ad.adPod.totalAds = Math.max(1, adBreakData.getAdCount());
            ad.position = resolveAdPosition(adBreakData);
            ad.streamType = 0;
            ad.playerType = 0;

            // The skip offset is in seconds from the ad start. For example, skip position 15000 ms
            // and start 10000 ms give 5.0. A skip position at or before the start makes the ad not
            // skippable.
            if (adData.getSkipPosition() > adData.getStartPosition()) {
                ad.skipTimeOffset = Math.max(0, (adData.getSkipPosition() - adData.getStartPosition()) / 1000.0);
                ad.isSkippable = true;
            } else {
                ad.skipTimeOffset = 0;
                ad.isSkippable = false;
            }

            synchronized (adLock) {
                currentAd = ad;
            }


            // adCompleted is sent first, so any ad still open on the interface is closed before
            // the new one is announced. All three calls run on the player's handler.
            playerControllerContext.handler.run(() -> {
                playerControllerContext.player.getAdInterface().adCompleted();
                playerControllerContext.player.getAdInterface().adWillStart(ad);
                playerControllerContext.player.getAdInterface().adStarted(ad);
            });

            for (AdManager.AdEventsListener listener : externalAdEventsListeners) {
                listener.onAdBegin(adData, adBreakData);
            }
        }

        /**
         * Recomputes the skip offset from SmartLib's timestamp, relative to the ad start. For
         * example, timestamp 70000 ms and ad position 60000 ms give 10.0 s, and earlier timestamps
         * clamp to 0.
         */
        private void onAdSkippableDispatched(@NonNull AdData adData, @NonNull AdBreakData adBreakData,
                                             long timestampSAI, long adAssetEndPromise, long adBreakEndPromise) {
            Log.d(TAG, "onAdSkippable: adId=" + adData.getAdId() + " skipPosition=" + timestampSAI);

            synchronized (adLock) {
                if (currentAd != null) {
                    // This changes the same Ad object that was passed to adStarted, so holders of
                    // that object see the new offset.
                    currentAd.skipTimeOffset = Math.max(0, (timestampSAI - currentAd.positionMs) / 1000.0);
                    currentAd.isSkippable = true;
                }
            }

            for (AdManager.AdEventsListener listener : externalAdEventsListeners) {
                listener.onAdSkippable(adData, adBreakData, timestampSAI, adAssetEndPromise, adBreakEndPromise);
            }
        }

        /**
         * Clears the current ad before the interface reports completion, so getCurrentAd returns
         * null once listeners are told.
         */
        private void onAdEndDispatched(@NonNull AdData adData, @NonNull AdBreakData adBreakData) {
            Log.d(TAG, "onAdEnd: adId=" + adData.getAdId());

            synchronized (adLock) {
                currentAd = null;
            }

            playerControllerContext.handler.run(playerControllerContext.player.getAdInterface()::adCompleted);

            for (AdManager.AdEventsListener listener : externalAdEventsListeners) {
                listener.onAdEnd(adData, adBreakData);
            }
        }

        private void onAdBreakEndDispatched(@NonNull AdBreakData adBreakData) {
            Log.d(TAG, "onAdBreakEnd: id=" + adBreakData.getId());

            // The ad break end only clears the current ad. It sends no adCompleted, which
            // onAdEndDispatched is expected to have sent already.
            synchronized (adLock) {
                currentAd = null;
            }

            for (AdManager.AdEventsListener listener : externalAdEventsListeners) {
                listener.onAdBreakEnd(adBreakData);
            }
        }

        /**
         * Replaces the stored break list as a whole. A null list empties it, and the null is still
         * passed on to external listeners.
         */
        private void onAdDataDispatched(@Nullable ArrayList<AdBreakData> adBreakDataList) {
            Log.d(TAG, "onAdData: breaks=" + (adBreakDataList != null ? adBreakDataList.size() : 0));

            synchronized (adLock) {
                adBreaks.clear();
                if (adBreakDataList != null) {
                    adBreaks.addAll(adBreakDataList);
                }
            }

            for (AdManager.AdDataListener listener : externalAdDataListeners) {
                listener.onAdData(adBreakDataList);
            }
        }

        /**
         * Runs a skip only when the current position lies between the skip point and the ad's end.
         * The player then jumps to the ad's end. All position values here are in microseconds.
         */
        private void skipAdDispatched() {
            SessionWrapper session;
            Ad ad;
            synchronized (adLock) {
                session = activeSession;
                ad = currentAd;
            }

            // Skipping requires an active session, an ad, and a positive skip offset. A
            // non-skippable ad has offset 0 and stops here.
            if (session == null || ad == null || ad.skipTimeOffset <= 0) {
                return;
            }

            // Skip availability logic
            long currentPositionUs = playerControllerContext.handler.run(playerControllerContext.player::getPosition, 0L);
            // The skip point is the ad start plus the offset. For example, positionMs 60000 and
            // skipTimeOffset 5.0 give 65,000,000 us. For live streams the live start time is
            // subtracted to get a player position.
            long adSkipPositionUs = TimeUtils.s2us(ad.skipTimeOffset) + TimeUtils.ms2us(ad.positionMs);
            long liveStartTimeUs = playerControllerContext.handler.run(playerControllerContext.player::getLiveStartTime, -1L);
            if (liveStartTimeUs > 0) {
                adSkipPositionUs -= liveStartTimeUs;
            }

            // Not yet past the skip point. For example, at 64,000,000 us against 65,000,000 us
            // nothing happens.
            if (currentPositionUs <= adSkipPositionUs) {
                return;
            }

            // The ad end uses the same conversion. A 30000 ms ad starting at 60000 ms ends at
            // 90,000,000 us before the live adjustment.
            long adEndPositionUs = TimeUtils.ms2us(ad.positionMs + ad.durationMs);
            if (liveStartTimeUs > 0) {
                adEndPositionUs -= liveStartTimeUs;
            }

            // The player is already at or past the ad end, so there is nothing to skip.
            if (adEndPositionUs <= currentPositionUs) {
                return;
            }

            // The ad is cleared before the seek, so position-driven code no longer sees it as
            // current.
            synchronized (adLock) {
                currentAd = null;
            }

            long finalAdEndPositionUs = adEndPositionUs;
            // The interface is told about the skip first, and then playback jumps to the computed
            // ad end.
            playerControllerContext.handler.run(() -> {
                playerControllerContext.player.getAdInterface().adSkipped();
                playerControllerContext.player.setPosition(finalAdEndPositionUs, 0);
            });
        }

        /**
         * Reports a "click" interaction to the active session, if there is one. adClicked is
         * always sent, with a null URL when no ad is current.
         */
        private void clickthroughDispatched() {
            SessionWrapper session;
            String clickThroughUrl;
            synchronized (adLock) {
                session = activeSession;
                clickThroughUrl = currentAd != null ? currentAd.clickthroughUrl : null;
            }

            if (session != null) {
                session.adUserInteraction("click");
            }

            playerControllerContext.handler.run(() -> playerControllerContext.player.getAdInterface().adClicked(clickThroughUrl));
        }

        /**
         * Classifies a break by where it sits. It returns 0 when the break starts at 0 and 2 when
         * the break ends within the last second of a known positive duration. Otherwise it returns
         * 1, including when the duration is unknown.
         */
        private int resolveAdPosition(@NonNull AdBreakData adBreakData) {
            long adBreakStartMs = Math.max(0, adBreakData.getStartPosition());
            if (adBreakStartMs == 0) {
                return 0;
            }

            long currentDurationUs = playerControllerContext.handler.run(playerControllerContext.player::getDuration, -1L);
            // Duration is unset
            if (currentDurationUs == C.TIME_UNSET) {
                return 1;
            }

            long currentDurationMs = TimeUtils.us2ms(currentDurationUs);
            if (currentDurationMs <= 0) {
                return 1;
            }

            long adBreakEndMs = adBreakStartMs + adBreakData.getDuration();
            // For example, with a duration of 600000 ms, a break starting at 590000 that lasts
            // 9500 ends at 599500. Since 599500 ≥ 599000, the result is 2.
            return adBreakEndMs >= currentDurationMs - 1000 ? 2 : 1;
        }
    }

    private class FormatListener implements FormatChangeListener {

        @Override
        public void onSubtitleFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {

        }

        /**
         * Stores the video bitrate and reports a layer switch to the current session with the
         * value derived by PlayerInfoProvider.
         */
        private void onVideoFormatChangeDispatched(@NonNull Format newFormat, int trigger, long mediaTimeMs, @Nullable VideoTrackQuality videoTrackQuality) {
            currentVideoBitrate = newFormat.bitrate;
            if (currentSession != null) {
                currentSession.notifyLayerSwitch(playerInfoProvider.getCurrentBitrate());
            }
        }

        private void onAudioFormatChangeDispatched(@NonNull Format newFormat, int trigger, long mediaTimeMs) {
            // The audio bitrate is only used by getCurrentBitrate when no video bitrate is known.
            currentAudioBitrate = newFormat.bitrate;
        }

        @Override
        public void onVideoFormatChange(@NonNull Format newFormat, int trigger, long mediaTimeMs, @Nullable VideoTrackQuality videoTrackQuality) {
            handler.post(() -> onVideoFormatChangeDispatched(newFormat, trigger, mediaTimeMs, videoTrackQuality));
        }

        @Override
        public void onAudioFormatChange(@NonNull Format newFormat, int trigger, long mediaTimeMs) {
            handler.post(() -> onAudioFormatChangeDispatched(newFormat, trigger, mediaTimeMs));
        }
    }

    private class PlayerControllerListener extends AbstractPlayerControllerListener {
        @Override
        public void onRelease(PlayerController playerController) {
            handler.post(() -> onReleaseDispatched(playerController));
        }

        /**
         * Stops every session with status 200 and detaches their ad listeners under the manager
         * lock, then resets all state.
         */
        private void onReleaseDispatched(PlayerController playerController) {
            Log.d(TAG, "onRelease:stopStreamingSession");
            synchronized (sessionManager) {
                for (SessionWrapper session : sessionManager.getSessions()) {
                    if (adEvents != null) {
                        adEvents.onSessionRemoved(session);
                    }
                    sessionManager.stopSession(session, 200);
                }
            }
            reset();
        }
    }

    private class PlayerListener extends AbstractPlayerListener {

        @Override
        public void onError(@NonNull BranovexPlayerException e) {
            handler.post(() -> onErrorDispatched(e));
        }

        @Override
        public void onStateChanged(@NonNull PlayerController.State playbackState) {
            handler.post(() -> onStateChangedDispatched(playbackState));
        }

        @Override
        public void onSeekTo(long newPositionUs) {
            handler.post(() -> onSeekToDispatched(newPositionUs));
        }

        /**
         * Runs on the caller's thread, unlike the posted callbacks. Live streams report a duration
         * of 0.
         */
        @Override
        public void onDurationChanged(long newDuration) {
            currentPlaybackDurationMs = playerControllerContext.player.isLive() ? 0 : TimeUtils.us2ms(newDuration);
        }

        @Override
        public void onPlaybackPositionChanged(long currentPositionMs) {
            long positionMs = currentPositionMs;
            // With ad tracking, live positions are offset by the live start time
            if (adEvents != null) {
                if (playerControllerContext.player.isLive()) {
                    long liveStartTime = playerControllerContext.player.getLiveStartTime();
                    if (liveStartTime > 0) {
                        positionMs += TimeUtils.us2ms(liveStartTime);
                    }
                }
            }

            currentPlaybackPositionMs = positionMs;
        }

        /**
         * Only exceptions of severity 2 end the sessions. Any other severity is ignored.
         */
        private void onErrorDispatched(@NonNull BranovexPlayerException e) {
            if (e.getSeverity() != 2) {
                return;
            }

            String msg = e.getMessage();
            Log.e(TAG, "onPlayerError: " + msg);

            // Map the player error type to a session status code
            int statusCodeForError;
            // Groups player error types into session status codes. Any type not listed gives 3005.
            switch (e.getType()) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 11:
                case 17:
                case 22:
                case 39:
                    statusCodeForError = 3002;
                    break;

                case 4:
                case 6:
                case 13:
                case 15:
                case 18:
                case 19:
                case 23:
                case 25:
                case 29:
                case 32:
                case 33:
                    statusCodeForError = 3004;
                    break;

                case 7:
                case 16:
                case 20:
                case 24:
                case 34:
                case 37:
                case 38:
                    statusCodeForError = 3003;
                    break;

                case 9:
                case 10:
                case 26:
                case 27:
                case 28:
                    statusCodeForError = 3001;
                    break;

                default:
                    statusCodeForError = 3005;
                    break;
            }

            Log.d(TAG, "onError:stopStreamingSession, statusCode: " + statusCodeForError);
            synchronized (sessionManager) {
                for (SessionWrapper session : sessionManager.getSessions()) {
                    // Only the current session receives the error status. Every other session is
                    // stopped with 200.
                    int statusCode = session == currentSession ? statusCodeForError : 200;
                    if (adEvents != null) {
                        adEvents.onSessionRemoved(session);
                    }
                    sessionManager.stopSession(session, statusCode);
                }
            }
            reset();
        }

        /**
         * Turns player states into session notices. The first Playing or Pausing after a session
         * starts counts as the first image. Later Playing events end a stall or resume from a
         * pause, whichever applies first.
         */
        private void onStateChangedDispatched(@NonNull PlayerController.State playbackState) {
            switch (playbackState) {
                case Pausing:
                    Log.d(TAG, "onSessionPause");
                    if (!started) {
                        if (currentSession != null) {
                            currentSession.notifyFirstImage();
                        }
                        started = true;
                    }

                    // Handle pause during buffering
                    if (buffering) {
                        // A pause that arrives during buffering ends the stall with false. A
                        // Playing event ends it with true.
                        if (currentSession != null) {
                            currentSession.notifyStallEnd(false);
                        }
                        buffering = false;
                    }

                    if (currentSession != null) {
                        currentSession.notifyPause();
                    }
                    paused = true;
                    break;

                case Buffering:
                    // Defer the stall start until the session has started
                    if (currentSession != null && currentSession.getState() == 2) {
                        currentSession.notifyStallStart();
                    } else {
                        pendingStallStart = true;
                    }
                    buffering = true;
                    break;

                case Playing:
                    if (!started) {
                        if (currentSession != null) {
                            currentSession.notifyFirstImage();
                        }
                        started = true;
                    } else if (buffering) {
                        if (currentSession != null) {
                            currentSession.notifyStallEnd(true);
                        }
                        buffering = false;
                    } else if (paused) {
                        if (currentSession != null) {
                            currentSession.notifyResume();
                        }
                        paused = false;
                    }
                    break;

                case Preparing:
                    Log.d(TAG, "preparing, path: " + playerControllerContext.player.getPath());
                    break;

                case Finished:
                    Log.d(TAG, "onStateChanged(Finished):stopSession");
                    // Playlists handle item ends through setCurrentSession and onPlaylistEnded, so
                    // here only a single item renews its session and clears the flags.
                    if (!isPlaylist) {
                        if (currentSession != null) {
                            sessionManager.renew(currentSession);
                        }
                        clearSessionState();
                    }
                    break;

                default:
                    // Ignore
            }
        }

        /**
         * The seek is reported with the previously recorded position as the start point and the
         * new absolute position in ms as the end point. The target is made absolute on the
         * player's handler by adding the live start time for live streams when ad tracking is on.
         */
        private void onSeekToDispatched(long newPositionUs) {
            Log.d(TAG, "onSeek: " + newPositionUs);

            if (currentSession != null) {
                // A seek before the first image counts as the first image
                if (!started) {
                    // A seek that comes before any first image is reported as the first image, not
                    // as a seek.
                    currentSession.notifyFirstImage();
                    started = true;
                } else {
                    long absolutePositionUs =  playerControllerContext.handler.run(() -> {
                        long resultPositionUs = newPositionUs;
                        if (adEvents != null && playerControllerContext.player.isLive()) {
                            long liveStartTime = playerControllerContext.player.getLiveStartTime();
                            if (liveStartTime >= 0) {
                                resultPositionUs += liveStartTime;
                            }
                        }
                        return resultPositionUs;
                    }, newPositionUs);
                    currentSession.notifySeek(playerInfoProvider.getCurrentPosition(),
                            TimeUtils.us2ms(absolutePositionUs));
                }
            }
        }
    }

    /**
     * Called on the request thread, not the worker thread. Only requests of type 0 or 1 go to the
     * session manager, and the request object passed in is always returned.
     */
    class BroadpeakManifestModifier implements RequestModifier {
        @NonNull
        @Override
        public Request onRequest(@NonNull Request request) throws IOException {
            if (request.type != 0 && request.type != 1) {
                return request;
            }

            SessionWrapper session = null;
            try {
                session = sessionManager.maybeUpdateUrl(request);
            } catch (BroadpeakSessionException e) {
                String message = e.getMessage();
                synchronized (sessionManager) {
                    for (SessionWrapper s : sessionManager.getSessions()) {
                        if (adEvents != null) {
                            adEvents.onSessionRemoved(s);
                        }
                        sessionManager.stopSession(s,
                                currentSession == s ? 3005 : 200);
                    }
                }
                reset();
                BranovexPlayerException playerException = new BranovexPlayerException(
                        2, 7,
                        "Failed to get URL from Broadpeak", null, message);
                playerControllerContext.handler.run(() -> playerControllerContext.player.releaseWithException(playerException));
            }

            // A session is returned only when maybeUpdateUrl succeeds. If it is the current one, a
            // stall start that was deferred while buffering is sent now, at most once.
            if (session != null) {
                if (session == currentSession) {
                    if (pendingStallStart) {
                        session.notifyStallStart();
                        pendingStallStart = false;
                    }
                }
            }

            return request;
        }
    }

    /**
     * Serves the SessionManager's reads of playback data from the volatile fields that the
     * listeners fill in.
     */
    private final class PlayerInfoProvider implements PlayerInfoApi {

        @Override
        public long getTotalDuration() {
            return currentPlaybackDurationMs;
        }

        @Override
        public long getCurrentPosition() {
            return currentPlaybackPositionMs;
        }

        /**
         * The video bitrate is preferred, then audio, then 0, and the result is in thousands. For
         * example, 2500000 gives 2500 through integer division.
         */
        @Override
        public int getCurrentBitrate() {
            int bitrate = 0;
            if (currentVideoBitrate != -1) {
                bitrate = currentVideoBitrate;
            } else if (currentAudioBitrate != -1) {
                bitrate = currentAudioBitrate;
            }

            return bitrate / 1000;
        }
    }
}
