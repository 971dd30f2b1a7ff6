/*
 * PlayerController ties one ExoPlayer instance to its track renderers, DRM license managers,
 * component views and configuration objects. Setters store values on the controller, and if a
 * player or load control already exists they push the new values into it right away. The player,
 * load control, data source factory and opened config live in AtomicReferences. A null player
 * reference means no player exists yet or it has been released, so most methods check it first.
 * Renderer changes go out by track type, and saveState writes a Bundle that openState passes back
 * to open.
 */
package com.branovex.android.player;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.IdRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmHdcpListener;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.network.BaseRequestModifier;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.subtitles.ExoSubtitlesStyleObserver;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.logutils.Log;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.PlayerMessage;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecRenderer;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.ui.SubtitleView;
import com.branovex.utils.Codecs;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {

    /**
     * Built from the last PlayerConfig given to setUpRequestModifier. It is kept so that call can
     * remove the previous modifier before adding a new one.
     */
    private BaseRequestModifier baseRequestModifier;
    protected MediaSource mediaSource;
    @NonNull
    private final Context context;
    @NonNull
    protected final PlayerListeners playerListeners;
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @NonNull
    private final Handler mainHandler;
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;
    /**
     * Each message goes only to the renderers whose track type matches. The surface goes to video,
     * the tunneling id to audio and video, feed yield to MediaCodec audio and video renderers, and
     * text renderers feed the subtitle style observer.
     */
    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;

    /**
     * Written to the saved state under INTENT_HD_CONTENT_FILTER.
     */
    private int hdContentFilter = PlayerSDK.PLAYBACK_HD_CONTENT;
    @NonNull
    private PlayerModel playerModel;
    @NonNull
    private final TimelineManager timelineManager;
    @NonNull
    private AtomicReference<DataSourceFactory> dataSourceFactory;
    @NonNull
    private ControllerAPIDelegate apiDelegate;

    /**
     * Written to the saved state under INTENT_SECONDARY_DISPLAY.
     */
    private int secondaryDisplay = 1;
    @NonNull
    protected final List<DrmLicenseManager> drmLicenseManagers;
    @Nullable
    private AnalyticsMetaData analyticsMetaData;
    @Nullable
    private volatile SubtitlesStyleObserver subtitlesStyleObserver;
    /**
     * Final, so setBufferConfiguration copies new values into this instance with apply instead of
     * replacing the reference.
     */
    @NonNull
    private final BufferConfiguration bufferConfiguration = new BufferConfiguration();
    /**
     * Only set before open. A null argument is stored as the SDK default live configuration.
     */
    @Nullable
    private LiveConfiguration presetLiveConfiguration;
    @NonNull
    private NetworkConfiguration networkConfiguration = SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION;
    private final List<PlayerControllerPlugin.Component> playerControllerComponents;
    @NonNull
    private final AtomicReference<BranovexLoadControl> loadControl;
    /**
     * Holds a surface given while no player exists. setSurface clears it once the surface has been
     * sent to the video renderers.
     */
    @Nullable
    private Surface pendingSurface;
    /**
     * Maps view ids to views. It can be filled before any player or renderer exists.
     */
    private SparseArray<View> componentViews;
    @Nullable
    private Surface surface;
    @Nullable
    private AudioTrackBufferSizeProvider audioTrackBufferSizeProvider;

    /**
     * A null argument falls back to the SDK default. The new values are applied in order: first
     * the stored copy, then an existing load control, then the MediaCodec renderers.
     */
    public void setBufferConfiguration(@Nullable BufferConfiguration bufferConfiguration) {
        if (bufferConfiguration == null) {
            bufferConfiguration = SdkConsts.DEFAULT_BUFFER_CONFIGURATION;
        }
        this.bufferConfiguration.apply(bufferConfiguration);
        BranovexLoadControl loadControl = this.loadControl.get();
        if (loadControl != null) {
            loadControl.updateBufferConfiguration(bufferConfiguration);
        }
        // Update the feed yield settings of the MediaCodecRenderers
        updateRendererBufferConfiguration();
    }

    private void updateRendererBufferConfiguration() {
        // Synchronized on the controller, so two concurrent updates can't interleave their passes
        // over the renderer list.
        synchronized (this) {
            ExoPlayer player = this.player.get();
            if (player == null) {
                // player can be released at this point and still be our controller instance
                // ignore setting a new renderer configuration in this case
                return;
            }
            BufferConfiguration bufferConfiguration = getBufferConfiguration();
            final boolean audioFeedYieldEnabled = bufferConfiguration.audioFeedYieldEnabled;
            final boolean videoFeedYieldEnabled = bufferConfiguration.videoFeedYieldEnabled;
            for (TrackRendererPlugin.TrackRendererContainer container : trackRendererContainers) {
                // Only MediaCodecRenderer instances get the feed-yield flag; other renderer types
                // are skipped.
                if (container.renderer instanceof MediaCodecRenderer) {
                    MediaCodecRenderer renderer = (MediaCodecRenderer) container.renderer;
                    final int trackType = renderer.getTrackType();
                    // 1 = audio, 2 = video
                    if (trackType != 1 && trackType != 2) {
                        continue;
                    }
                    // Example: with audioFeedYieldEnabled true and videoFeedYieldEnabled false, a
                    // type 1 renderer gets true and a type 2 renderer gets false.
                    final boolean yieldEnabled = trackType == 1 ? audioFeedYieldEnabled : videoFeedYieldEnabled;
                    renderer.experimental_setFeedYieldEnabled(yieldEnabled);
                }
            }
        }
    }

    /**
     * Only takes effect before open; the stored preset is what the player is set up with later.
     */
    public void setLiveConfiguration(@Nullable LiveConfiguration liveConfiguration) {
        // can't be changed after open
        if (this.originalPlayerConfig.get() != null) {
            Log.w("PlayerController", "Ignoring live configuration after open");
            return;
        }
        if (liveConfiguration == null) {
            liveConfiguration = SdkConsts.DEFAULT_LIVE_CONFIGURATION;
        }
        presetLiveConfiguration = liveConfiguration;
    }

    public void setInitialPositionProvider(@Nullable InitialPositionProvider provider) {
        timelineManager.setPositionProviderDelegate(provider);
    }

    public void setAudioTrackBufferSizeProvider(@Nullable AudioTrackBufferSizeProvider provider) {
        this.audioTrackBufferSizeProvider = provider;
    }

    /**
     * Returns the current network configuration.
     */
    @NonNull
    public NetworkConfiguration getNetworkConfiguration() {
        if (networkConfiguration == null) {
            networkConfiguration = SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION;
        }
        return networkConfiguration;
    }

    /**
     * Sets a new network configuration.
     *
     * @see #getNetworkConfiguration()
     */
    void setNetworkConfiguration(@Nullable NetworkConfiguration networkConfiguration) {
        if (networkConfiguration == null) {
            networkConfiguration = SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION;
        }
        this.networkConfiguration = networkConfiguration;
    }

    /**
     * Returns false when there is no player. Any manifest that is not DASH counts as live when its
     * window is dynamic, and with no manifest the window's live flag decides. Example: a live DASH
     * window whose manifest has joined set to true yields false.
     */
    public boolean isLive() {
        boolean isLive = false;
        ExoPlayer exoPlayer = player.get();
        if (exoPlayer != null) {
            Object manifest = exoPlayer.getCurrentManifest();
            if (manifest != null) {
                if (manifest instanceof DashManifest) {
                    // a joined DASH manifest is not treated as live
                    boolean joined = ((DashManifest) manifest).joined;
                    isLive = exoPlayer.isCurrentWindowLive() && !joined;
                } else {
                    isLive = exoPlayer.isCurrentWindowDynamic();
                }
            } else {
                isLive = exoPlayer.isCurrentWindowLive();
            }
        }
        return isLive;
    }

    /**
     * Returns the theoretical live edge latency time.
     * <p>
     * If a latency is configured, it is returned. Otherwise the DASH manifest's suggested
     * presentation delay is used if available, falling back to 30 seconds.
     *
     * @see DashManifest#suggestedPresentationDelayMs
     * @see #getLiveConfiguration()
     * @see ExoPlayer#getCurrentManifest()
     */
    public int getLiveEdgeLatency() {
        // A configured latency wins whenever it is not -1 (see isLiveEdgeLatencySet). With no
        // player or a non-DASH manifest, 30000 is returned.
        if (isLiveEdgeLatencySet()) {
            return getLiveConfiguration().liveEdgeLatencyMs;
        }
        int defaultMpdDelay = 30000;
        ExoPlayer exoPlayer = player.get();
        if (exoPlayer != null) {
            Object manifest = exoPlayer.getCurrentManifest();
            if (manifest instanceof DashManifest) {
                long suggested = ((DashManifest) manifest).suggestedPresentationDelayMs;
                // -9223372036854775807L marks an unset time
                if (suggested != -9223372036854775807L) {
                    // Example: suggestedPresentationDelayMs of 12000 returns 12000, while an unset
                    // value keeps the 30000 default.
                    defaultMpdDelay = (int) suggested;
                }
            }
        }
        return defaultMpdDelay;
    }

    /**
     * Pairs with saveState: the bundle written there is passed unchanged to open.
     */
    public void openState(@NonNull Bundle instanceState) {
        open(instanceState);
    }

    /**
     * Returns false and writes nothing when there is no player config. Otherwise it writes the
     * config, controller settings, sideloaded subtitles, ABR config and the API delegate's state,
     * then returns true.
     */
    public boolean saveState(@NonNull Bundle outState) {
        PlayerConfig config = getPlayerConfig();
        if (config != null) {
            config.save(outState);
            outState.putInt("INTENT_HD_CONTENT_FILTER", hdContentFilter);
            outState.putInt("INTENT_SECONDARY_DISPLAY", secondaryDisplay);
            outState.putBoolean("INTENT_ENABLE_LOOPING", isLoopingEnabled());
            outState.putParcelable("INTENT_BUFFER_CONFIGURATION", getBufferConfiguration());
            outState.putParcelable("INTENT_LIVE_CONFIGURATION", getLiveConfiguration());

            DataSourceFactory dataSourceFactory = getDataSourceFactory();
            Map<String, String> queryParameter = dataSourceFactory.getQueryParameter();
            // Query parameters are only written, as a nested bundle of string pairs, when at least
            // one exists.
            if (queryParameter.size() > 0) {
                Bundle queryParamsBundle = new Bundle();
                for (Map.Entry<String, String> stringStringEntry : queryParameter.entrySet()) {
                    queryParamsBundle.putString(stringStringEntry.getKey(), stringStringEntry.getValue());
                }
                outState.putBundle("INTENT_QUERY_PARAMS_BUNDLE", queryParamsBundle);
            }

            Map<String, String> headerParameter = dataSourceFactory.getHeaderParameter();
            // Headers use the same scheme as query parameters, under their own key.
            if (headerParameter.size() > 0) {
                Bundle queryParamsBundle = new Bundle();
                for (Map.Entry<String, String> stringStringEntry : headerParameter.entrySet()) {
                    queryParamsBundle.putString(stringStringEntry.getKey(), stringStringEntry.getValue());
                }
                outState.putBundle("INTENT_HEADER_PARAMS_BUNDLE", queryParamsBundle);
            }

            saveSideloadedSubtitleTracks(outState, playerModel.getSideloadedSubtitleTracks());

            AbrConfiguration abrConfig = getAbrConfiguration();
            outState.putParcelable("INTENT_ABR_CONFIGURATION", abrConfig);

            AnalyticsMetaData analyticsMetaData = getAnalyticsMetaData();
            // Analytics data is optional and only written when present.
            if (analyticsMetaData != null) {
                outState.putParcelable("INTENT_ANALYTICS_DATA", analyticsMetaData);
            }

            apiDelegate.saveState(outState);
            return true;
        }
        return false;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public PlayerListeners getPlayerListeners() {
        return playerListeners;
    }

    /**
     * The surface is always remembered, even without a player. With a player, every video renderer
     * is sent the new surface.
     */
    public void setSurface(@Nullable Surface surface) {
        ExoPlayer player = this.player.get();
        // Blocking is needed only when a previous surface is replaced by a different one,
        // including null. Example: setting A when none was set doesn't block. Later setting B
        // waits for each message to be delivered, up to SET_SURFACE_TIMEOUT_MS each. Setting A
        // again while A is set doesn't block.
        boolean blockingSetup = this.surface != null && this.surface != surface;
        this.surface = surface;

        if (player != null) {
            List<PlayerMessage> messages = new ArrayList<>();
            PlayerMessage nativeWindowMessage;
            for (TrackRendererPlugin.TrackRendererContainer container : trackRendererContainers) {
                // video renderers get the surface (message type 1)
                if (container.renderer.getTrackType() == 2) {
                    nativeWindowMessage = player.createMessage(container.renderer).setType(1).setPayload(surface).send();
                    messages.add(nativeWindowMessage);
                }
            }

            boolean timeout = false;
            if (blockingSetup) {
                // We need to block until we got an acknowledgement from the rendering thread
                // that the old surface has been detached.
                try {
                    for (PlayerMessage playerMessage : messages) {
                        playerMessage.blockUntilDelivered(PlayerSDK.SET_SURFACE_TIMEOUT_MS);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller. The remaining messages are not
                    // waited on, and this is not treated as a timeout.
                    Thread.currentThread().interrupt();
                } catch (TimeoutException e) {
                    // A timeout on any one message stops waiting on the rest. The player is then
                    // released with an error.
                    timeout = true;
                }
            }

            // The renderers have already been messaged, so nothing is left pending.
            pendingSurface = null;

            if (timeout) {
                RuntimeException e = new RuntimeException("Detaching surface timed out.");
                releaseWithException(new BranovexPlayerException(2, 11,
                        "Timed out while setting surface", ExoPlaybackException.createForUnexpected(e), e.getMessage()));
            }
        } else {
            // just set as pending now
            pendingSurface = surface;
        }
    }

    /**
     * Does nothing without a player. The messages are sent without waiting for delivery.
     */
    private void setTunnelingSessionId(int tunnelingEnabledId) {
        ExoPlayer player = this.player.get();
        if (player != null) {
            for (TrackRendererPlugin.TrackRendererContainer container : trackRendererContainers) {
                // video and audio renderers get the session id (message type 10)
                if (container.renderer.getTrackType() == 2 || container.renderer.getTrackType() == 1) {
                    player.createMessage(container.renderer).setType(10).setPayload(tunnelingEnabledId).send();
                }
            }
        }
    }

    /**
     * A null codec counts as supported; any other codec is supported unless it is in the
     * unsupported list.
     */
    public static boolean isSupportedAudioCodec(String codec) {
        return codec == null || !Codecs.UNSUPPORTED_AUDIO_CODECS.contains(codec);
    }

    /**
     * Duplicates, judged by contains, are ignored. Registration order matters because the key
     * status and license duration lookups use the first manager that matches.
     */
    void registerDrmSessionManager(@NonNull DrmLicenseManager drmSessionManager) {
        if (!drmLicenseManagers.contains(drmSessionManager)) {
            drmLicenseManagers.add(drmSessionManager);
        }
    }

    /**
     * Each call returns a new listener that only forwards DRM license events to playerListeners.
     */
    @NonNull
    DrmEventListener getDrmEventListener() {
        return new DrmEventListener() {
            @Override
            public void onLicenseKeysLoaded() {
                playerListeners.fireLicenseKeysLoaded();
            }

            @Override
            public void onLicenseKeysChanged() {
                playerListeners.fireLicenseKeysChanged();
            }

            @Override
            public void onLicenseLoadError(int currentAttempt, int maxAttempts, @Nullable DownloadException downloadException) {
                playerListeners.fireLicenseLoadError(currentAttempt, maxAttempts, downloadException);
            }
        };
    }

    /**
     * Each call returns a new listener that forwards HDCP level changes to updateHdcpLevel.
     */
    @NonNull
    DrmHdcpListener getDrmHdcpListener() {
        return new DrmHdcpListener() {
            @Override
            public void onLevelChanged(@Nullable String hdcpVersion) {
                updateHdcpLevel(hdcpVersion);
            }
        };
    }

    @NonNull
    BranovexLoadControl getLoadControl() {
        BranovexLoadControl loadControl = this.loadControl.get();
        if (loadControl == null) {
            loadControl = new BranovexLoadControl(getBufferConfiguration(), playerListeners);
            this.loadControl.set(loadControl);
        }
        return loadControl;
    }

    /**
     * A liveEdgeLatencyMs of -1 means no latency was configured.
     */
    boolean isLiveEdgeLatencySet() {
        return getLiveConfiguration() != null && getLiveConfiguration().liveEdgeLatencyMs != -1;
    }

    /**
     * Removing the previous modifier first keeps repeated calls from stacking modifiers.
     */
    void setUpRequestModifier(@NonNull PlayerConfig config) {
        if (baseRequestModifier != null) {
            removeRequestModifier(baseRequestModifier);
        }
        baseRequestModifier = new BaseRequestModifier(config);
        addRequestModifier(baseRequestModifier);
    }


    /**
     * Additional parameters passed when opening.
     */
    protected final static class ExtraParameters {

        protected final boolean hdmiStateChanged;

        protected ExtraParameters(boolean hdmiStateChanged) {
            this.hdmiStateChanged = hdmiStateChanged;
        }
    }

    /**
     * Same as getLiveEdgeUs(true), so the configured safety margin is included.
     */
    public long getLiveEdgeUs() {
        return getLiveEdgeUs(true);
    }

    /**
     * If applyOffset is true, the value returned will reflect the user configured safety margin.
     */
    public long getLiveEdgeUs(boolean applyOffset) {
        // -9223372036854775807L marks an unset time
        long liveEdge = -9223372036854775807L;
        if (mediaSource != null && isLive()) {
            liveEdge = mediaSource.getLiveEdge(applyOffset);
        }
        return liveEdge;
    }

    /**
     * Views can also be set prior to opening or setting up the player
     */
    public void setComponentView(@IdRes int id, View view) {
        componentViews.append(id, view);
        onComponentViewsChanged();
    }

    /**
     * Removes a view with the given id
     */
    public void unsetComponentView(@IdRes int id) {
        componentViews.remove(id);
        onComponentViewsChanged();
    }

    /**
     * Removes all views
     */
    public void unsetComponentViews() {
        componentViews.clear();
        onComponentViewsChanged();
    }

    /**
     * Scans the view hierarchy starting with the given root view for view components
     * and registers the components that were found.
     */
    public void scanComponentViews(@NonNull ViewGroup viewGroup) {
        for (PlayerControllerPlugin.Component c : playerControllerComponents) {
            if (c instanceof PlayerControllerPlugin.VisualComponent) {
                PlayerControllerPlugin.VisualComponent vc = (PlayerControllerPlugin.VisualComponent) c;
                Collection<Pair<Integer, View>> components = vc.scanComponentViews(viewGroup);
                if (components != null) {
                    for (Pair<Integer, View> component : components) {
                        componentViews.put(component.first, component.second);
                    }
                }
            }
        }
        onComponentViewsChanged();
    }

    @Nullable
    public View getComponentView(@IdRes int id) {
        return componentViews.get(id);
    }

    @Nullable
    public Map<String, String> queryKeyStatus(@NonNull TrackRendererPlugin.Type trackType) {

        if (drmLicenseManagers.size() > 0) {
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                if (drmLicenseManager instanceof BranovexDrmSessionManager) {

                    final BranovexDrmSessionManager drmSessionManager = (BranovexDrmSessionManager) drmLicenseManager;
                    if (trackType.equals(drmSessionManager.getTrackType())) {
                        try {
                            return drmSessionManager.queryKeyStatus();
                        } catch (IllegalStateException e) {
                            return null;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Example: with only a video manager registered, the Other lookup returns null, so the video
     * key status is returned. A lookup that returns null because of IllegalStateException also
     * moves on to the next type.
     */
    public Map<String, String> queryKeyStatus() {
        // Other first, then video, then audio
        Map<String, String> query = queryKeyStatus(TrackRendererPlugin.Type.Other);
        if (query == null) {
            query = queryKeyStatus(TrackRendererPlugin.Type.Video);
            if (query == null) {
                query = queryKeyStatus(TrackRendererPlugin.Type.Audio);
            }
        }
        return query;
    }

    /**
     * Returns the remaining license duration in seconds. This method can be invoked only if the
     * requested renderer is already available, regardless of the opened status.
     *
     * @param trackType the track type of the DRM session
     * @return the remaining duration in seconds or C.TIME_UNSET if it is not available
     */
    public long getLicenseRemainingDurationSec(@NonNull TrackRendererPlugin.Type trackType) {
        if (drmLicenseManagers.size() > 0) {
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                    final BranovexDrmSessionManager drmSessionManager = (BranovexDrmSessionManager) drmLicenseManager;
                    if (trackType.equals(drmSessionManager.getTrackType())) {
                        return drmSessionManager.getRemainingDurationSec();
                    }
                }
            }
        }
        return -9223372036854775807L;
    }

    /**
     * This method can be invoked only if the requested renderer is already available, regardless of the opened status.
     *
     * @see #getLicenseRemainingDurationSec(TrackRendererPlugin.Type)
     */
    public long getLicenseRemainingDurationSec() {
        long remainingDurationSec = getLicenseRemainingDurationSec(TrackRendererPlugin.Type.Other);
        if (remainingDurationSec == -9223372036854775807L) {
            remainingDurationSec = getLicenseRemainingDurationSec(TrackRendererPlugin.Type.Video);
            if (remainingDurationSec == -9223372036854775807L) {
                remainingDurationSec = getLicenseRemainingDurationSec(TrackRendererPlugin.Type.Audio);
            }
        }
        return remainingDurationSec;
    }

    /**
     * Visual components are told on the calling thread, before any main-thread work is queued.
     */
    private void notifyVisualComponents() {
        // Notify components that the views have changed
        for (PlayerControllerPlugin.Component c : playerControllerComponents) {
            if (c instanceof PlayerControllerPlugin.VisualComponent) {
                ((PlayerControllerPlugin.VisualComponent) c).onComponentViewsChanged(this);
            }
        }
    }

    /**
     * View preparation only runs once renderers exist, since it scans the renderer list to find
     * text renderers.
     */
    private void onComponentViewsChanged() {
        notifyVisualComponents();
        if (!trackRendererContainers.isEmpty()) {
            // Since the component views might be updated from a background thread we
            // prepare the view components on the main thread
            if (isOnHandlerThread(mainHandler)) {
                preparePlayerViewComponents();
            } else {
                mainHandler.post(this::preparePlayerViewComponents);
            }
        }
    }


    @MainThread
    private void preparePlayerViewComponents() {
        SubtitlesStyleObserver subtitlesStyleObserver = null;
        for (TrackRendererPlugin.TrackRendererContainer rendererContainer : trackRendererContainers) {
            // 3 = text
            if (rendererContainer.renderer.getTrackType() == 3) {
                if (rendererContainer.renderer instanceof SubtitlesStyleObserver) {
                    // the renderer observes the style itself
                    subtitlesStyleObserver = (SubtitlesStyleObserver) rendererContainer.renderer;
                } else if (rendererContainer.viewId != null) {
                    final View componentView = getComponentView(rendererContainer.viewId);
                    // if a view component is registered that is drawing subtitles
                    // we create the subtitles style observer.
                    if (componentView instanceof SubtitleView) {
                        subtitlesStyleObserver = new ExoSubtitlesStyleObserver((SubtitleView) componentView);
                    }
                }
            }
        }

        // notify the current style observer
        this.subtitlesStyleObserver = subtitlesStyleObserver;
        applySubtitlesStyle();
    }
}
