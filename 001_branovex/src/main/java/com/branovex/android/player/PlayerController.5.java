/*
 * Runs one playback session at a time, taking it through open and release. open checks a config
 * and records it as the current one, resets per-session state, applies its settings, and then
 * hands off to preparePlayer. Release tears that state down again. When the config asks for it,
 * release keeps the player, track selector, load control, renderer containers and config in
 * pending resources for reuse. A semaphore stops open from running during a release, and a
 * non-null current config marks a session as open. Plugin components are told about open and
 * destroy, and analytics components are skipped when analytics is disabled.
 */
package com.branovex.android.player;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.analytics.AnalyticsSessionProxy;
import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.state.PlaybackStateMachine;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.android.utils.SelectorUtils;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.source.MediaSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocketFactory;

/**
 * Per-session fields are reset in releaseInternal, and the controller-wide ones are reset in
 * destroy. A maintainer adding a field should clear it in the matching place.
 */
public class PlayerController {
    /**
     * Cleared to null on every release.
     */
    protected MediaSource mediaSource;
    private boolean seeking;
    @Nullable
    private ExoPlayerEventListener exoPlayerEventListener;
    @NonNull
    private final ExoPlayerMediaPeriodListener exoPlayerMediaPeriodListener = new ExoPlayerMediaPeriodListener();
    @NonNull
    private final Context context;
    @NonNull
    protected final PlayerListeners playerListeners;
    @NonNull
    private final PlaybackStateMachine playbackStateMachine;
    @Nullable
    private DisplayHelper.MediaRouterCallback mediaRouterCallback;
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @Nullable
    private PlayerPlugin playerPlugin;
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;
    @NonNull
    private final PendingResources pendingResources;
    @NonNull
    private final Handler mainHandler;
    @NonNull
    private final Handler playerHandler;
    @NonNull
    private final Semaphore openReleaseLock;
    @Nullable
    AsyncPlayerLoader loader;
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;
    @NonNull
    private final AtomicReference<Uri> effectiveUrl;
    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;
    @Nullable
    private volatile IPlayerView playerView;
    @NonNull
    private PlayerModel playerModel;
    @NonNull
    private final TimelineManager timelineManager;
    @NonNull
    private AtomicReference<DataSourceFactory> dataSourceFactory;
    @NonNull
    private AtomicReference<SSLSocketFactory> sslSocketFactory;
    @NonNull
    private final BandwidthMeterWrapper bandwidthMeterWrapper;
    @Nullable
    private ExternalSourceSelector externalSourceSelector;
    @Nullable
    private InternalSourceSelector.Factory internalSourceSelectorFactory;
    @Nullable
    private ConfigurationProvider configurationProvider;
    @NonNull
    private AtomicReference<AdLoader> adLoader;
    @NonNull
    private ControllerAPIDelegate apiDelegate;
    @Nullable
    private DefaultMediaCodecSelector mediaCodecSelector;
    @NonNull
    private AtomicReference<DashCallbackListener> dashCallbackListener;
    /**
     * Taken from the config on open and set back to 1.0 by destroy.
     */
    private float volume = 1.0f;
    private boolean firstTrackSelectionCompleted;
    private boolean disableAnalytics;
    private boolean analyticsSeekRequested;
    /**
     * Copied from the config on open and set back to 0 on release.
     */
    private int analyticsSessionType = 0;
    private boolean waitingForContentFinished;
    /**
     * Set back to null on release, which keeps "no value yet" apart from an explicit true or
     * false.
     */
    private Boolean playWhenReady;
    private boolean trickplayMode;
    private boolean waitingForHdmiToConnect;
    private boolean recoveringHdmi;
    @Nullable
    private Bundle openBundleOnHdmiConnected;
    @NonNull
    protected final List<DrmLicenseManager> drmLicenseManagers;
    @NonNull
    private Set<Drm> failedDrms;
    @NonNull
    private AtomicReference<AnalyticsSession> analyticsSession;
    @Nullable
    private AnalyticsMetaData analyticsMetaData;
    @Nullable
    private volatile SubtitlesStyleObserver subtitlesStyleObserver;
    @Nullable
    private VideoTrack selectedVideoTrack;
    @Nullable
    private VideoTrack activatedVideoTrack;
    @Nullable
    private AudioTrack selectedAudioTrack;
    @Nullable
    private AudioTrack activatedAudioTrack;
    /**
     * Raised once per accepted open and handed to the state machine with it. Rejected calls never
     * raise it.
     */
    private int openCounter;
    @Nullable
    private AudioTrack selectedAudioTrackBeforeSpeedChange;
    @Nullable
    private SubtitleTrack selectedSubtitleTrack;
    @Nullable
    private SubtitleTrack activatedSubtitleTrack;
    private float catchupSpeed = 1.0f;
    /**
     * -1 means there is no current period. Release fires a null period change only when it moves
     * away from a real index.
     */
    private int currentPeriodIndex = -1;
    @Nullable
    private LiveConfiguration presetLiveConfiguration;
    @NonNull
    private final CatchupManager catchupManager;
    @NonNull
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            maybeReportContentPosition(getPlayerState());
        }
    };
    private final List<PlayerControllerPlugin.Component> playerControllerComponents;
    @NonNull
    private final AtomicReference<BranovexLoadControl> loadControl;
    @NonNull
    private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;
    @Nullable
    private List<PlayerModelFilter> pendingPlayerModelFilters;
    private SparseArray<View> componentViews;
    private Surface surface;
    @Nullable
    private HlsClearKeyCache hlsKeyCache;
    /**
     * Set back to false on every open, so each session reports view data again.
     */
    private boolean isViewDataReported = false;
    @Nullable
    private AudioTrackBufferSizeProvider audioTrackBufferSizeProvider;

    /**
     * Carries whether the HDMI state changed, passed unchanged from open to preparePlayer.
     */
    protected static final class ExtraParameters {
        protected final boolean hdmiStateChanged;
        protected ExtraParameters(boolean hdmiStateChanged) {
            this.hdmiStateChanged = hdmiStateChanged;
        }
    }

    void open(@NonNull PlayerConfig playerConfig, @Nullable ExtraParameters extraParameters) {
        Log.d("PlayerController", "Open " + getIdHashCode());
        // The call does not block. If a release holds the permit, open logs a warning and returns
        // without doing anything.
        if (!openReleaseLock.tryAcquire()) {
            Log.w("PlayerController", "The current controller should be released first");
            return;
        }
        // A config that is still set means the previous session was never released. The permit is
        // given back before returning, so a later open is not locked out.
        if (originalPlayerConfig.get() != null) {
            Log.w("PlayerController", "The current controller should be released first");
            openReleaseLock.release();
            return;
        }
        // Requires a config that has a content URL or an ad request, and a content URL that is
        // present must not be empty. For example, a null URL with an ad request passes, but an
        // empty-string URL fails even with an ad request. The permit is returned before the
        // exception is thrown.
        if (playerConfig == null || (playerConfig.contentUrl == null && playerConfig.adRequest == null) || (playerConfig.contentUrl != null && playerConfig.contentUrl.isEmpty())) {
            openReleaseLock.release();
            throw new IllegalArgumentException("Player Configuration is null or no content url has been provided");
        }
        // Raised only after every check passes.
        openCounter++;

        effectiveUrl.set(null);
        // Setting the config here is what makes the check above reject any further open until
        // release clears it.
        originalPlayerConfig.set(playerConfig);
        playbackStateMachine.onOpenAccepted(openCounter, playerConfig.autoPlay);
        // A fresh delegate is installed for each session. releaseInternal detaches it again.
        apiDelegate = new DefaultAPI();
        // The OR keeps looping on if it was already enabled, even when this config does not ask
        // for it.
        setLoopingEnabled(playerConfig.enableLooping || isLoopingEnabled());
        setUpRequestModifier(playerConfig);

        loadSideloadedSubtitles(playerConfig);
        waitingForContentFinished = false;
        // Playback and catch-up speeds both start each session at 1.0, whatever the last session
        // left.
        setPlaybackSpeed(1.0f);
        catchupSpeed = 1.0f;
        volume = playerConfig.volume;
        firstTrackSelectionCompleted = false;

        // Crash reports get the URL and DRM details. The request, asset, variant and DRM type
        // fields exist only on the extended DRM configuration type, and the device level is
        // recorded as unknown at this stage.
        Crashlog.set("CL-Playback-URL", playerConfig.contentUrl);
        if (playerConfig.drmConfiguration != null) {
            Crashlog.set("CL-DRM-URL", playerConfig.drmConfiguration.url);
            Crashlog.set("CL-DRM-Offline-Id", playerConfig.drmConfiguration.offlineId);
            if (playerConfig.drmConfiguration instanceof DrmTodayConfiguration) {
                DrmTodayConfiguration drm = (DrmTodayConfiguration)playerConfig.drmConfiguration;
                Crashlog.set("CL-DRM-RequestID", drm.requestId);
                Crashlog.set("CL-DRM-AssetID", drm.assetId);
                Crashlog.set("CL-DRM-VariantID", drm.variantId);
                Crashlog.set("CL-DRM-Type", drm.drm != null ? drm.drm.toString() : null);
                Crashlog.set("CL-DRM-Audio-Type", drm.audioDrm != null ? drm.audioDrm.toString() : null);
                Crashlog.set("CL-DRM-Device-Level", "unknown");
            }
        }

        // Metadata is replaced only when the config supplies it, so otherwise the values set
        // earlier stay in place.
        if (playerConfig.analyticsMetaData != null) {
            setAnalyticsMetaData(playerConfig.analyticsMetaData);
        }

        prepareAnalyticsSession(playerConfig);

        analyticsSessionType = playerConfig.analyticsSessionType;

        videoFilterConfiguration = playerConfig.videoFilterConfiguration;
        // Any value other than the auto sentinel builds a copy of the filter settings with a hard
        // cap and no viewport filtering. For example, a 1280 by 720 filter caps maximum width at
        // 1280 and maximum height at 720.
        if (!SdkConsts.VIDEO_SIZE_FILTER_AUTO.equals(playerConfig.videoSizeFilter)) {
            Log.d("PlayerController", "Using video size filter with width = " + playerConfig.videoSizeFilter.x + " height = " + playerConfig.videoSizeFilter.y);
            videoFilterConfiguration = new VideoFilterConfiguration.Builder(videoFilterConfiguration)
                    .maxWidth(playerConfig.videoSizeFilter.x)
                    .maxHeight(playerConfig.videoSizeFilter.y)
                    .enableViewportFilter(false)
                    .get();
        }

        setAbrConfiguration(playerConfig.abrConfiguration);

        setBufferConfiguration(playerConfig.bufferConfiguration);

        setNetworkConfiguration(playerConfig.networkConfiguration);

        // The trickplay flag is stored before its configuration is applied.
        trickplayMode = playerConfig.enableTrickplayMode;
        setTrickplayConfiguration(playerConfig.trickplayConfiguration);

        setupDashCallback(playerConfig);

        isViewDataReported = false;

        // Runs last, so the player is built from everything configured above.
        preparePlayer(extraParameters);
    }

    /**
     * A new analytics proxy is built only when no session exists yet, which keeps a running one in
     * place. Every component receives onOpenState, except analytics components while analytics is
     * disabled. An exception from one component is logged and does not stop the others. If no
     * analytics component is collected, the session reference stays as it was.
     */
    public void prepareAnalyticsSession(PlayerConfig playerConfig) {
        List<AnalyticsSession> analyticsSessions = null;
        // The list stays null when a session already exists, so no components are collected.
        if (analyticsSession.get() == null) {
            analyticsSessions = new ArrayList<>();
        }
        for (PlayerControllerPlugin.Component component : playerControllerComponents) {
            // Disabled analytics components are neither collected here nor given the open callback
            // below.
            if (component instanceof AnalyticsSession && !disableAnalytics && analyticsSessions != null) {
                analyticsSessions.add((AnalyticsSession) component);
            }
            if (component instanceof AnalyticsSession && disableAnalytics) {
                continue;
            }
            try {
                component.onOpenState(this, playerConfig);
            } catch (Exception e) {
                Log.e("PlayerController", "Error while delegating open state to player controller component for " + component.getClass() + ": " + e.getMessage(), e);
            }
        }

        // The seek flag is reset only when a new proxy is actually created.
        if (analyticsSessions != null && !analyticsSessions.isEmpty()) {
            analyticsSeekRequested = false;
            analyticsSession.set(new AnalyticsSessionProxy(analyticsSessions));
        }
    }

    /**
     * Requests playback to start or resume.
     */
    public void play() {
        // The state machine is updated before the request is delegated
        playbackStateMachine.onPlayRequested();
        apiDelegate.play();
    }

    /**
     * Requests playback to pause.
     */
    public void pause() {
        // The state machine is updated before the request is delegated
        playbackStateMachine.onPauseRequested();
        apiDelegate.pause();
    }

    /**
     * Destroys the PlayerController. This also calls release() and frees any pending resources.
     */
    public synchronized void destroy() {
        // release runs first, and then the pending resources are freed, so objects kept back by a
        // preserving release are freed too.
        Log.d("PlayerController", "Destroy " + getIdHashCode());
        release();
        pendingResources.release();
        playerPlugin = null;
        onDestroyInternal();
        Log.i("PlayerController", "Destroying controller");
        // Views are cleared before visual components are notified, so they see an empty set.
        componentViews.clear();
        notifyVisualComponents();

        for (PlayerControllerPlugin.Component component : playerControllerComponents) {
            // Analytics components are skipped when analytics is disabled
            if (component instanceof AnalyticsSession && disableAnalytics) {
                continue;
            }
            try {
                component.onDestroy(this);
            } catch (Exception e) {
                Log.e("PlayerController", "Error while delegating onDestroy to player controller component: " + component.getClass() + ": " + e.getMessage(), e);
            }
        }

        // The network factories and the selector and provider hooks are dropped only after
        // components have had their onDestroy call.
        dataSourceFactory.set(null);
        sslSocketFactory.set(null);

        mediaCodecSelector = null;
        volume = 1.0f;

        externalSourceSelector = null;
        internalSourceSelectorFactory = null;
        configurationProvider = null;
        pendingPlayerModelFilters = null;
        hlsKeyCache = null;

        failedDrms.clear();
        timelineManager.setPositionProviderDelegate(null);
        audioTrackBufferSizeProvider = null;

        maybeUnsetHdmiListener();

        playerListeners.fireOnDestroy(this);

        // The view is unbound only if it still points at this controller. A view already handed to
        // another controller is left alone.
        if (playerView != null && playerView.tryPlayerController() == this) {
            playerView.setPlayerController(null);
        }
        // Posting runs the clearing after work already queued on the player handler, so callbacks
        // queued before destroy still reach their listeners.
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                playerListeners.clear();
            }
        });
    }

    /**
     * Hook for subclasses, called from destroy after the release and before components are
     * notified.
     */
    protected synchronized void onDestroyInternal() {

    }

    /**
     * Closes the current prepared playback.
     */
    public synchronized void release() {
        Log.d("PlayerController", "Release " + getIdHashCode());
        final PlayerConfig playerConfig = originalPlayerConfig.get();
        // With no open config, both flags are false and everything is torn down.
        final boolean preservePlayerResources = playerConfig != null && playerConfig.preservePlayerResources;
        final boolean preservePlayerViewSurface = playerConfig != null && playerConfig.preservePlayerViewSurface;
        release(preservePlayerResources, preservePlayerViewSurface);
    }

    public synchronized void release(final boolean preservePlayerResources, final boolean preservePlayerViewSurface) {
        // The analytics session and the HDMI waiting state are cleared only after the full
        // teardown.
        releaseInternal(preservePlayerResources, preservePlayerViewSurface);
        analyticsSession.set(null);
        analyticsSessionType = 0;
        waitingForHdmiToConnect = false;
        openBundleOnHdmiConnected = null;
        recoveringHdmi = false;
    }

    public void releaseWithException(@Nullable BranovexPlayerException exception) {
        // A non-null exception goes to the fatal handler. Null does a plain release and then frees
        // pending resources, so nothing is kept for reuse.
        if (exception != null) {
            onFatalPlayerException(exception);
        } else {
            release();
            pendingResources.release();
        }
    }

    protected synchronized void releaseInternal(final boolean preservePlayerResources, final boolean preservePlayerViewSurface) {
        // The state machine hears of the release before the lock is taken. The wait is
        // uninterruptible, so an interrupt cannot cut the teardown short.
        playbackStateMachine.onReleaseStarted();
        openReleaseLock.acquireUninterruptibly();
        apiDelegate.detach(this, true);
        // Captured before anything is reset, so release listeners can be skipped when the
        // controller was already idle.
        final PlayerController.State stateBeforeRelease = getPlayerState();
        Log.i("PlayerController", "Releasing player, preservePlayerResources = " + preservePlayerResources + ", preservePlayerViewSurface = " + preservePlayerViewSurface);

        // The config has to be parked before the line below clears it.
        if (preservePlayerResources) {
            pendingResources.playerConfig.set(originalPlayerConfig.get());
        }
        originalPlayerConfig.set(null);
        effectiveUrl.set(null);

        mediaSource = null;
        waitingForContentFinished = false;
        seeking = false;
        selectedAudioTrackBeforeSpeedChange = null;
        presetLiveConfiguration = null;
        bandwidthMeterWrapper.setDelegate(null);

        // The session is only stopped here. release(boolean, boolean) clears the reference once
        // this method returns.
        AnalyticsSession nonProxy = analyticsSession.get();
        if (nonProxy != null) {
            nonProxy.stop();
        }
        playerHandler.removeCallbacks(updateProgressAction);
        // Unset time value
        lastReportedPositionMs = -9223372036854775807L;
        catchupManager.release();

        // Listeners are removed before the player is stopped or released, so no events reach this
        // controller during teardown. A preserved player is put in foreground mode and stopped
        // rather than released, and the reference is cleared in both cases.
        synchronized (player) {
            ExoPlayer player = this.player.get();
            if (player != null) {
                if (exoPlayerEventListener != null) {
                    player.removeListener(exoPlayerEventListener);
                }
                exoPlayerEventListener = null;
                player.removeMediaPeriodListener(exoPlayerMediaPeriodListener);
                if (preservePlayerResources) {
                    player.setForegroundMode(true);
                    player.stop();
                    pendingResources.player.set(player);
                } else {
                    player.release();
                }
                this.player.set(null);
            }
        }

        if (loader != null) {
            loader.release();
            loader = null;
        }

        // The containers are copied before the clear below empties the list.
        if (preservePlayerResources) {
            pendingResources.trackRendererContainers.addAll(trackRendererContainers);
        }
        trackRendererContainers.clear();

        subtitlesStyleObserver = null;

        AdLoader adLoader = this.adLoader.get();

        // The volatile field is read once, so the checks and the posted lambdas all use the same
        // view.
        IPlayerView playerView = this.playerView;
        if (playerView != null) {
            final ViewGroup adContainer = adLoader != null ? adLoader.getAdContainer() : null;
            if (adContainer != null) {
                // View changes run right away on the main thread and are posted to it from any
                // other thread.
                if (isOnHandlerThread(mainHandler)){
                    playerView.getRootView().removeView(adContainer);
                } else {
                    mainHandler.post(() -> playerView.getRootView().removeView(adContainer));
                }
            }
            // Without preservation, the surface is detached from both the player and the view.
            // Otherwise the current surface is kept as the pending surface for the next session.
            if (!preservePlayerViewSurface) {
                setSurface(null);
                surface = null;
                if (isOnHandlerThread(mainHandler)){
                    playerView.removeSurface();
                } else {
                    mainHandler.post(playerView::removeSurface);
                }
            } else if (surface != null) {
                Log.d("PlayerController", "Preserving player view surface");
                pendingSurface = surface;
            }
        }

        if (adLoader != null) {
            adLoader.setPlayerController(null);
        }
        setAdLoader(null);

        // The model, timeline and all track selections are reset first, and listeners are notified
        // only afterwards.
        playerModel = new PlayerModel();
        timelineManager.reset();
        selectedVideoTrack = null;
        selectedAudioTrack = null;
        selectedSubtitleTrack = null;
        activatedVideoTrack = null;
        activatedAudioTrack = null;
        activatedSubtitleTrack = null;
        playerListeners.firePlayerModelChanged();

        // getAndSet takes the selector out atomically. When preserving, it is reset before being
        // parked, and a null selector is parked as null.
        final ExtendedTrackSelector extendedTrackSelector = trackSelector.getAndSet(null);
        if (extendedTrackSelector != null) {
            removeDrmEventListener(extendedTrackSelector);
            removeVideoRendererListener(extendedTrackSelector);
        }
        if (preservePlayerResources) {
            if (extendedTrackSelector != null) {
                extendedTrackSelector.reset();
            }
            pendingResources.trackSelector.set(extendedTrackSelector);
        }
        playWhenReady = null;

        // The null period is sent in both Timeline forms, and only when timeline listeners exist.
        if (currentPeriodIndex != -1) {
            currentPeriodIndex = -1;
            if (!playerListeners.getTimelineListeners().isEmpty()) {
                playerListeners.firePeriodChanged((Timeline.Period) null);
                playerListeners.firePeriodChanged((com.branovex.android.player.models.Timeline.Period) null);
            }
        }

        // DRM license managers survive a preserving release and are closed only when resources are
        // not kept.
        if (!preservePlayerResources) {
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                drmLicenseManager.close();
            }
            drmLicenseManagers.clear();
        }

        maybeChangePlayerState(State.Idle);

        if (preservePlayerResources) {
            pendingResources.loadControl.set(loadControl.get());
        }
        loadControl.set(null);

        // The listener is taken out of metadata delivery before it is released, and then the
        // reference is cleared.
        DashCallbackListener callbackListener = this.dashCallbackListener.get();
        if (callbackListener != null) {
            removeMetadataListener(callbackListener);
            callbackListener.release();
            callbackListener = null;
            dashCallbackListener.set(callbackListener);
        }

        // The permit is returned before listeners fire, so an open called from a release listener
        // is not refused by the lock.
        openReleaseLock.release();
        // Releasing a controller that was already idle fires no release callback.
        if (stateBeforeRelease != State.Idle) {
            playerListeners.fireOnRelease(this);
        }
        // Listeners are reset, the display route callback is dropped, and only then is the state
        // machine told the release has finished.
        playerListeners.reset();
        DisplayHelper.removeCallback(context.getApplicationContext(), mediaRouterCallback);
        mediaRouterCallback = null;
        playbackStateMachine.onReleaseCompleted();
    }

    /**
     * Returns the default KeyStore of the SDK.
     *
     * @return the default KeyStore
     */
    @Nullable
    public static KeyStore getKeyStore() {
        return PlayerSDK.DEFAULT_KEY_STORE;
    }

    /**
     * True if HD is enabled based on the configured content filter and the drm configuration of the
     * currently opened content.
     *
     * @return true if HD is enabled.
     */
    public boolean isHdPlaybackEnabled() {
        // False whenever no session is open. Otherwise the stored filter and the session's DRM
        // configuration decide.
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        return originalPlayerConfig != null && SelectorUtils.isHdPlaybackEnabled(hdContentFilter, originalPlayerConfig.drmConfiguration);
    }

    /**
     * Sets the HD content filter.
     *
     * @param hdContentFilterMinWidth the HD content filter value
     */
    public void setHdPlaybackEnabled(int hdContentFilterMinWidth) {
        // Stored for later calls to isHdPlaybackEnabled.
        this.hdContentFilter = hdContentFilterMinWidth;
    }

    /**
     * Returns the currently used {@link BufferConfiguration}.
     * @return Retrieves the currently used {@link BufferConfiguration}.
     */
    @NonNull
    public BufferConfiguration getBufferConfiguration() {
        return bufferConfiguration;
    }

    /**
     * Returns the current effective live streaming configuration.
     *
     * @return The preset live configuration if any, otherwise the one of the current configuration,
     * otherwise the default live configuration.
     */
    @NonNull
    public LiveConfiguration getLiveConfiguration() {
        // A preset configuration comes first, then the current config's own, then the SDK default,
        // so the result is never null.
        if (presetLiveConfiguration != null) {
            return presetLiveConfiguration;
        }
        PlayerConfig playerConfig = getCurrentConfig();
        if (playerConfig != null) {
            if (playerConfig.liveConfiguration != null) {
                return playerConfig.liveConfiguration;
            }
        }
        return SdkConsts.DEFAULT_LIVE_CONFIGURATION;
    }

    @Nullable
    protected LiveConfiguration getPresetLiveConfiguration() {
        // Unlike getLiveConfiguration, this returns only the preset and may return null.
        return presetLiveConfiguration;
    }
}
