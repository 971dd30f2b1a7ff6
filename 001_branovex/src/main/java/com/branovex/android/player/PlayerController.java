/*
 * Holds the state of a player built around an ExoPlayer instance: the player itself, track
 * selection, network, DRM, ads, analytics, subtitles and trick play. Many fields sit behind
 * AtomicReference so they can be swapped or read from other threads. The constructor wires
 * everything together: a handler for the main looper and one for the chosen player looper, a
 * listener hub bound to the player handler, a playback state machine that reports on the main
 * handler, plugin components, an HDMI plug receiver and a forwarder of video input formats to the
 * track selector. HDMI plug broadcasts become state changes posted to the player handler. These
 * changes may open a deferred configuration on connect or pause playback on disconnect. All
 * listener registration methods delegate to the same PlayerListeners hub, and plugin components
 * are looked up by their id class.
 */
package com.branovex.android.player;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdClientInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.network.BaseRequestModifier;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.state.PlaybackStateListener;
import com.branovex.android.player.state.PlaybackStateMachine;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.audio.AudioMismatchListener;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocketFactory;

/**
 * The PlayerController implements the playback logic and exposes the player APIs, such as
 * {@link NetworkConfiguration}, DRM, trick mode playback or advertisements.
 * <p>
 * It's based on ExoPlayer.
 */
public class PlayerController {

    /**
     * Renderer index constants. UNKNOWN_RENDERER is -1 so it can never collide with the
     * non-negative indices 0 to 4 used by the other renderers.
     */
    public static final int UNKNOWN_RENDERER = -1;
    public static final int VIDEO_RENDERER = 0;
    public static final int AUDIO_RENDERER = 1;
    public static final int TEXT_RENDERER = 2;
    public static final int METADATA_RENDERER = 3;
    public static final int DTS_RENDERER = 4;

    /**
     * Coarse lifecycle states of the controller. The playerState field starts at Idle.
     */
    public enum State {
        Idle,
        Preparing,
        Buffering,
        Pausing,
        Playing,
        Finished
    }

    // Ad helper

    private final class AdClientInterfaceImpl implements AdClientInterface {

        /**
         * Holds whatever listener was set last. Setting null clears it, after which
         * getClientListener returns null.
         */
        @Nullable
        private Listener clientListener;

        @Override
        public void setClientListener(@Nullable Listener listener) {
            // No checks are made and the previous listener is simply replaced.
            this.clientListener = listener;
        }

        @Nullable
        @Override
        public Listener getClientListener() {
            return clientListener;
        }
    }

    private static final String TAG = "PlayerController";

    /**
     * Protected so subclasses can read or replace the current media source.
     */
    protected MediaSource mediaSource;
    private boolean seeking;

    // Always present since we require it at ctor
    @NonNull
    private final String idHashCode;

    @NonNull
    private final Context context;
    // Used by all the whole player structure
    @NonNull
    protected final PlayerListeners playerListeners;
    // Used to handle all playback state machine
    @NonNull
    private final PlaybackStateMachine playbackStateMachine;
    /**
     * Stays null until a callback is assigned.
     */
    @Nullable
    private DisplayHelper.MediaRouterCallback mediaRouterCallback;
    @NonNull
    private State playerState = State.Idle;
    // At least since we can create it a ctor time we can assume it's not null
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    // Set from the callers, can be null
    @Nullable
    private PlayerPlugin playerPlugin;
    // Implementation of track selector to overrule decisions
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;
    // The resources that we need to clear
    @NonNull
    private final PendingResources pendingResources;
    /**
     * Plain boolean with no synchronization; it defaults to false.
     */
    private boolean loopingEnabled;
    // Our handler to fire callbacks etc
    @NonNull
    private final Handler mainHandler;
    // The handler for the player
    @NonNull
    private final Handler playerHandler;
    /**
     * The same looper that backs playerHandler; it is kept so code can compare or reuse the looper
     * directly.
     */
    @NonNull
    private final Looper playerLooper;

    // Lock that is acquired when we perform an open or release.
    @NonNull
    private final Semaphore openReleaseLock;

    /**
     * Package-private and nullable; it is null whenever no asynchronous load has been assigned.
     */
    @Nullable
    AsyncPlayerLoader loader;

    /**
     * Built as a CopyOnWriteArrayList in the constructor, so iteration sees a snapshot and cannot
     * throw ConcurrentModificationException while containers are added or removed.
     */
    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;

    // The view that we render things to
    @Nullable
    private volatile IPlayerView playerView;
    // The current model
    @NonNull
    private PlayerModel playerModel;
    /**
     * Built in the constructor with a callback to onEventStreamDifferences, which receives
     * differences in event streams.
     */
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
    // Can be null
    @Nullable
    private ConfigurationProvider configurationProvider;
    // Coordinates audio focus
    private final AudioFocusCoordinator audioFocusCoordinator;
    @Nullable
    private PeriodAdListener periodAdListener;
    @NonNull
    private AtomicReference<AdLoader> adLoader;
    @NonNull
    private ControllerAPIDelegate apiDelegate;
    @NonNull
    private final AdInterfaceImpl adInterfaceImpl;
    @NonNull
    private final AdClientInterfaceImpl adClientInterfaceImpl;
    @NonNull
    private final AdHelper adHelper;
    // Can be null
    @Nullable
    private DefaultMediaCodecSelector mediaCodecSelector;
    @NonNull
    private AtomicReference<DashCallbackListener> dashCallbackListener;
    @NonNull
    private AtomicReference<EventMetadataListener> eventMetadataListener;
    /**
     * Volume starts at full scale, 1.0f.
     */
    private float volume = 1.0f;
    /**
     * This initializer is overwritten in the constructor with PlayerSDK.SECONDARY_DISPLAY, so the
     * 1 here never survives construction.
     */
    private int secondaryDisplay = 1;
    @Nullable
    private Bundle secondaryDisplayPlayerConfig;
    /**
     * Starts false for each new controller.
     */
    private boolean firstTrackSelectionCompleted;
    private boolean backgrounded;
    // Sometimes we might need to disable analytics
    private boolean disableAnalytics;
    /**
     * Plain flag; it starts false.
     */
    private boolean analyticsSeekRequested;
    // Session type reported to analytics
    private int analyticsSessionType = 0;
    private boolean waitingForContentFinished;
    private boolean seekToEndRequested;
    /**
     * Boxed Boolean, so besides true and false it can also be null, which is its value until
     * something assigns it.
     */
    private Boolean playWhenReady;

    /**
     * False means normal playback; it defaults to false.
     */
    private boolean trickplayMode;

    /**
     * Defaults to the SDK-wide PlayerSDK.PLAYBACK_HD_CONTENT value.
     */
    private int hdContentFilter = PlayerSDK.PLAYBACK_HD_CONTENT;

    // HDCP handling

    private static final boolean ENABLED_HDCP_HANDLING = !PlayerSDK.FORCE_HDCP_EXCEPTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * While true, HDMI plug events are applied after PlayerSDK.HDMI_CONNECTION_DELAY_MS instead of
     * immediately, and a Connected event opens openBundleOnHdmiConnected and then clears this
     * flag.
     */
    private boolean waitingForHdmiToConnect;
    private boolean recoveringHdmi;

    /**
     * Unknown is the value until a plug broadcast is handled. Both maybeSetHdmiListener and
     * maybeUnsetHdmiListener reset the state to Unknown.
     */
    private enum HdmiState {Unknown, Connected, Disconnected}

    @NonNull
    private HdmiState hdmiState = HdmiState.Unknown;
    @Nullable
    private String lastHdcpLevel;
    /**
     * Consumed at most once: setHdmiState opens it on the first Connected state while waiting and
     * then sets it back to null.
     */
    @Nullable
    private Bundle openBundleOnHdmiConnected;

    /**
     * A plain ArrayList, so unlike the modifier lists it is not copy-on-write.
     */
    @NonNull
    protected final List<DrmLicenseManager> drmLicenseManagers;
    /**
     * HashSet, so adding a Drm that is already present has no effect.
     */
    @NonNull
    private Set<Drm> failedDrms;

    // Analytics
    @NonNull
    private AtomicReference<AnalyticsSession> analyticsSession;
    /**
     * Nullable; no metadata is present until one is assigned.
     */
    @Nullable
    private AnalyticsMetaData analyticsMetaData;

    // Subtitles
    @Nullable
    private volatile SubtitlesStyle subtitlesStyle;
    /**
     * Volatile, like subtitlesStyle, so a write from one thread is visible to readers on other
     * threads without locking.
     */
    @Nullable
    private volatile SubtitlesStyleObserver subtitlesStyleObserver;

    // Counts the number of times open was called
    private int openCounter;

    // Tracking of selected and activated tracks
    @Nullable
    private VideoTrack selectedVideoTrack;
    /**
     * Selected tracks record what was chosen, while activated tracks record what is in use, so the
     * two pairs can differ during a switch.
     */
    @Nullable
    private VideoTrack activatedVideoTrack;
    @Nullable
    private AudioTrack selectedAudioTrack;
    @Nullable
    private AudioTrack activatedAudioTrack;

    // Used to transfer the selected before switching from normal to fast-forward playback during trick play
    @Nullable
    private AudioTrack selectedAudioTrackBeforeSpeedChange;
    /**
     * Null means no subtitle track is selected.
     */
    @Nullable
    private SubtitleTrack selectedSubtitleTrack;
    @Nullable
    private SubtitleTrack activatedSubtitleTrack;
    // Playback speed
    private float playbackSpeed = 1.0f;
    /**
     * 1.0f means no catch-up adjustment of the playback speed.
     */
    private float catchupSpeed = 1.0f;
    /**
     * -1 means no period index has been recorded yet.
     */
    private int currentPeriodIndex = -1;

    // Buffer
    @NonNull
    private final BufferConfiguration bufferConfiguration = new BufferConfiguration();

    @Nullable
    private LiveConfiguration presetLiveConfiguration;

    // Network
    @NonNull
    private NetworkConfiguration networkConfiguration = SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION;

    // Trickplay
    @NonNull
    private TrickplayConfiguration trickplayConfiguration = new TrickplayConfiguration();

    /**
     * Built in the constructor with this controller and playerHandler.
     */
    @NonNull
    private final CatchupManager catchupManager;

    /**
     * A single reused Runnable instance. Each run reports the content position for the player
     * state at that moment.
     */
    @NonNull
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            maybeReportContentPosition(getPlayerState());
        }
    };

    /**
     * Filled once in the constructor, in plugin order, and only with components that were created
     * without throwing and were not null.
     */
    private final List<PlayerControllerPlugin.Component> playerControllerComponents;

    // Stores the original config

    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;

    /**
     * Starts empty; get returns null until a URL is set.
     */
    @NonNull
    private final AtomicReference<Uri> effectiveUrl;

    // Audio track buffer size provider

    @Nullable
    private AudioTrackBufferSizeProvider audioTrackBufferSizeProvider;

    /**
     * Built in the constructor with a reference to this controller.
     */
    private EventStreamListProvider eventStreamListProvider;

    // Load control

    @NonNull
    private final AtomicReference<BranovexLoadControl> loadControl;

    // ABR

    @NonNull
    private final AtomicReference<AbrConfiguration> abrConfiguration;

    // Video filter

    @NonNull
    private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;

    /**
     * Null when no separate filter applies to ads.
     */
    @Nullable
    private VideoFilterConfiguration adsFilterConfiguration;

    // Model filter

    @Nullable
    private List<PlayerModelFilter> pendingPlayerModelFilters;

    // Network / Data source

    @NonNull
    private final List<RequestModifier> requestModifiers;

    /**
     * A CopyOnWriteArrayList, like requestModifiers, so modifiers can be added while others
     * iterate.
     */
    @NonNull
    private final List<ResponseModifier> responseModifiers;

    /**
     * Null when no base modifier is set.
     */
    @Nullable
    private BaseRequestModifier baseRequestModifier;

    // Change the frame rate strategy of the video

    private int videoChangeFrameRateStrategy = 0;

    // Last reported content position, unset until a position is reported
    private long lastReportedPositionMs = -9223372036854775807L;

    // Variables to handle rendering if surface detached or not yet available

    @Nullable
    private Surface pendingSurface;
    /**
     * Views indexed by an int key; it starts empty.
     */
    private SparseArray<View> componentViews;
    private Surface surface;
    @Nullable
    private BroadcastReceiver broadcastReceiver;
    /**
     * Starts false for each new controller.
     */
    private boolean isViewDataReported = false;

    @Nullable
    private TrickplayConfiguration catchupTrickplayConfiguration;

    /**
     * Null until a cache is assigned.
     */
    @Nullable
    private HlsClearKeyCache hlsKeyCache;

    @Nullable
    private CmcdConfigurationFactory cmcdConfigurationFactory;

    /**
     * Returns null until setCmcdConfigurationFactory has been called.
     */
    public CmcdConfigurationFactory getCmcdConfigurationFactory() {
        return cmcdConfigurationFactory;
    }

    /**
     * Stores the factory as given; null is accepted and clears it.
     */
    public void setCmcdConfigurationFactory(CmcdConfigurationFactory factory) {
        this.cmcdConfigurationFactory = factory;
    }

    /**
     * Forwards both audio timestamp mismatch callbacks to playerListeners with the arguments
     * unchanged and in the same order.
     */
    private class AudioMismatchListenerImpl implements AudioMismatchListener {

        @Override
        public void onPositionFramesMismatch(
                long audioTimestampPositionFrames,
                long audioTimestampSystemTimeUs,
                long systemTimeUs,
                long playbackPositionUs) {
            // Argument order must match the fire method's parameters, since all four are longs and
            // a swap would still compile.
            playerListeners.firePositionFramesMismatch(
                    audioTimestampPositionFrames,
                    audioTimestampSystemTimeUs,
                    systemTimeUs,
                    playbackPositionUs);
        }

        @Override
        public void onSystemTimeUsMismatch(
                long audioTimestampPositionFrames,
                long audioTimestampSystemTimeUs,
                long systemTimeUs,
                long playbackPositionUs) {
            playerListeners.fireSystemTimeUsMismatch(
                    audioTimestampPositionFrames,
                    audioTimestampSystemTimeUs,
                    systemTimeUs,
                    playbackPositionUs);
        }
    }

    /**
     * Created once in the constructor.
     */
    private AudioMismatchListener audioMismatchListener;

    /**
     * Adapts ExoPlayer's period-prepared callback to the controller by passing the period and its
     * track selections to onPeriodPreparedInternal.
     */
    private final class ExoPlayerMediaPeriodListener implements ExoPlayer.MediaPeriodListener {

        @Override
        public void onPeriodPrepared(
                @NonNull MediaPeriod mediaPeriod, @NonNull ExoTrackSelection[] selections) {
            onPeriodPreparedInternal(mediaPeriod, selections);
        }
    }

    /**
     * One instance per controller, created at field initialization, before the constructor body
     * runs.
     */
    @NonNull
    private final ExoPlayerMediaPeriodListener exoPlayerMediaPeriodListener =
            new ExoPlayerMediaPeriodListener();

    /**
     * Null until an event listener is assigned.
     */
    @Nullable
    private ExoPlayerEventListener exoPlayerEventListener;

    /**
     * Extra flags passed to open. openOnHdmiConnected sets hdmiStateChanged to true to mark an
     * open triggered by HDMI connecting.
     */
    protected static final class ExtraParameters {
        protected final boolean hdmiStateChanged;

        protected ExtraParameters(boolean hdmiStateChanged) {
            this.hdmiStateChanged = hdmiStateChanged;
        }
    }

    /**
     * Instantiates a new player controller using the current looper, or the main looper if the
     * current thread has none.
     *
     * @param context - the current context.
     */
    public PlayerController(@NonNull Context context) {
        // Delegates to the two-argument constructor, so both constructors share one initialization
        // path.
        this(context, Util.getCurrentOrMainLooper());
    }

    /**
     * Instantiates a new player controller.
     *
     * @param context      - the current context.
     * @param playerLooper - the looper to use for player operations.
     */
    public PlayerController(@NonNull Context context, @NonNull final Looper playerLooper) {
        this.audioFocusCoordinator = new AudioFocusCoordinator();
        // Hex of the identity hash; for example, an identity hash of 255 gives "ff". It stays
        // constant for this instance even if hashCode is overridden.
        this.idHashCode = Integer.toHexString(System.identityHashCode(this));
        // Keeps the application context rather than the caller's context. The receiver registered
        // later is therefore tied to the application and not to an Activity.
        this.context = context.getApplicationContext();
        // Always bound to the main looper, whatever playerLooper is, while playerHandler follows
        // playerLooper.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.playerHandler = new Handler(playerLooper);
        this.playerLooper = playerLooper;
        // A single permit, so at most one open or release can hold the lock at any time.
        this.openReleaseLock = new Semaphore(1);
        // The mainHandler is used for the playback state machine - to dispatch the stateMachineListener
        // to the playback state observers.
        this.playerListeners = new PlayerListeners(playerHandler);
        // The state machine calls playerListeners through a method reference, so playerListeners
        // must already be built, as it is on the previous statement.
        this.playbackStateMachine =
                new PlaybackStateMachine(mainHandler, playerListeners::notifyPlaybackStateChanged);
        this.trackSelector = new AtomicReference<>();
        this.trackRendererContainers = new CopyOnWriteArrayList<>();
        this.playerModel = new PlayerModel();
        this.pendingResources = new PendingResources();
        this.timelineManager = new TimelineManager(null, this::onEventStreamDifferences);
        this.dataSourceFactory = new AtomicReference<>();
        this.sslSocketFactory = new AtomicReference<>();
        this.adLoader = new AtomicReference<>();
        this.dashCallbackListener = new AtomicReference<>();
        this.eventMetadataListener = new AtomicReference<>();
        this.analyticsSession = new AtomicReference<>();
        this.loadControl = new AtomicReference<>();
        this.abrConfiguration = new AtomicReference<>();
        this.player = new AtomicReference<>();
        this.originalPlayerConfig = new AtomicReference<>();
        this.effectiveUrl = new AtomicReference<>();

        // Replaces the field initializer of 1 with the SDK-wide setting.
        this.secondaryDisplay = PlayerSDK.SECONDARY_DISPLAY;

        this.drmLicenseManagers = new ArrayList<>();
        this.failedDrms = new HashSet<>();
        this.playerControllerComponents = new ArrayList<>();
        // Request and response modifiers are copy-on-write lists, unlike the DRM and component
        // lists above.
        this.requestModifiers = new CopyOnWriteArrayList<>();
        this.responseModifiers = new CopyOnWriteArrayList<>();
        adInterfaceImpl = new AdInterfaceImpl();
        adHelper = new AdHelper();
        adClientInterfaceImpl = new AdClientInterfaceImpl();
        componentViews = new SparseArray<>();
        // DefaultAPI is the delegate in place after construction; pause, play, seek and trick play
        // calls go through apiDelegate.
        apiDelegate = new DefaultAPI();

        // Both helpers run their work against playerHandler, the player looper's handler.
        bandwidthMeterWrapper = new BandwidthMeterWrapper(playerHandler);
        catchupManager = new CatchupManager(this, playerHandler);

        audioMismatchListener = new AudioMismatchListenerImpl();

        eventStreamListProvider = new EventStreamListProvider(this);

        // Each registered plugin gets a chance to build a component for this controller. A null
        // result is logged at info level and skipped. An exception is logged as an error and
        // skipped, so one failing plugin stops neither construction nor the remaining plugins.
        final List<PlayerControllerPlugin> plugins = PlayerSDK.getPlayerControllerPlugins();
        for (final PlayerControllerPlugin plugin : plugins) {
            try {
                final PlayerControllerPlugin.Component component = plugin.create(this);
                if (component == null) {
                    Log.i(TAG, "Component is null: " + plugin.getClass().getName());
                    continue;
                }
                playerControllerComponents.add(component);
            } catch (Exception ex) {
                Log.e(
                        TAG,
                        "Error while creating player controller component for "
                                + plugin.getClass()
                                + ": "
                                + ex.getMessage(),
                        ex);
            }
        }

        // Registers the HDMI receiver once per controller, guarded by broadcastReceiver being
        // null.
        maybeSetHdmiListener();
        // Forward video input format changes to the track selector
        this.playerListeners.addListener(new AbstractVideoRendererListener() {
            @Override
            public void onVideoInputFormatChanged(Format inputFormat) {
                // The selector is read when the event fires. Before a track selector is set, the
                // reference is null and the format change is dropped.
                ExtendedTrackSelector ts = PlayerController.this.trackSelector.get();
                if (ts != null) {
                    ts.onInputVideoFormatChanged(inputFormat);
                }
            }
        });
    }

    /**
     * Returns a read-only view: callers cannot modify the list, but they do see the components the
     * controller holds.
     */
    protected List<PlayerControllerPlugin.Component> getPlayerControllerComponents() {
        return Collections.unmodifiableList(playerControllerComponents);
    }

    // HDCP handling

    private void maybeSetHdmiListener() {
        // Resets the state even when a receiver is already registered, so the next broadcast
        // starts from Unknown.
        hdmiState = HdmiState.Unknown;
        if (ENABLED_HDCP_HANDLING && broadcastReceiver == null) {
            broadcastReceiver =
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (Build.VERSION.SDK_INT >= 21) {
                                if (AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(intent.getAction())) {
                                    // -1 is the default when the extra is missing, and such
                                    // broadcasts are ignored.
                                    int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                                    if (state != -1) {
                                        // Only 1 counts as connected; any other value, for example
                                        // 0, maps to Disconnected.
                                        final HdmiState hdmiState =
                                                (state == 1) ? HdmiState.Connected : HdmiState.Disconnected;
                                        // The state change runs on the player looper rather than
                                        // on the broadcast thread. The delay is chosen when the
                                        // broadcast arrives: HDMI_CONNECTION_DELAY_MS while
                                        // waiting for HDMI, otherwise 0.
                                        playerHandler.postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setHdmiState(hdmiState);
                                                    }
                                                },
                                                // Delay only while waiting for HDMI to connect
                                                waitingForHdmiToConnect ? PlayerSDK.HDMI_CONNECTION_DELAY_MS : 0L);
                                    }
                                }
                            }
                        }
                    };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            // Registered on the application context stored in the field, which the receiver uses
            // for the rest of this controller's life.
            context.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    private void maybeUnsetHdmiListener() {
        // Unregisters only what was registered and then nulls the field, so a second call does
        // nothing instead of letting unregisterReceiver throw IllegalArgumentException.
        if (ENABLED_HDCP_HANDLING && broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        hdmiState = HdmiState.Unknown;
    }

    /**
     * Synchronized, and it compares against the previous hdmiState before overwriting it at the
     * end. A Disconnected state pauses playback only after Connected and only if the original
     * config asks for it; a Disconnected state after Unknown does nothing. A Connected state opens
     * the pending bundle only while waitingForHdmiToConnect.
     */
    private synchronized void setHdmiState(@NonNull HdmiState newState) {
        Log.d(TAG, "HDMI state changed from " + hdmiState + " to " + newState);
        if (newState == HdmiState.Connected) {
            if (waitingForHdmiToConnect) {
                if (openBundleOnHdmiConnected != null) {
                    // Opens before clearing the bundle, and passes the current
                    // configurationProvider field, which may be null.
                    openOnHdmiConnected(openBundleOnHdmiConnected, configurationProvider);
                    openBundleOnHdmiConnected = null;
                }
                waitingForHdmiToConnect = false;
            }
        } else if (newState == HdmiState.Disconnected) {
            if (hdmiState == HdmiState.Connected) {
                // Null before any open stored a config, in which case nothing is paused.
                PlayerConfig playerConfig = originalPlayerConfig.get();
                if (playerConfig != null && playerConfig.pauseOnHdmiDisconnected) {
                    Log.d(TAG, "Pausing on HDMI disconnected");
                    pause();
                }
            }
        }
        // Assigned last so that the checks above see the old state.
        hdmiState = newState;
    }

    /**
     * Opens the player with the {@link PlayerConfig} represented by the {@code bundle}. Called
     * when HDMI gets connected while waiting for it.
     *
     * @param bundle                the bundle that is parsed into the {@link PlayerConfig}.
     * @param configurationProvider optional provider that may return an updated {@link PlayerConfig}.
     */
    protected void openOnHdmiConnected(
            @NonNull Bundle bundle,
            @Nullable ConfigurationProvider configurationProvider) {
        // Parses the bundle first. A provider may replace the config, but a null answer keeps the
        // parsed one.
        PlayerConfig playerConfig = new PlayerConfig.Builder(bundle).get();
        if (configurationProvider != null) {
            PlayerConfig newConfig = configurationProvider.getPlayerConfig(playerConfig);
            if (newConfig != null) {
                Log.d(TAG, "Updated config before open");
                playerConfig = newConfig;
            }
        }
        Log.d(TAG, "Open playback on HDMI connected");
        open(playerConfig, new ExtraParameters(true));
    }

    // Component API

    /**
     * Gets a Component that was build into the player controller by a plugin.
     *
     * @param idClass the component id
     * @param <C>     the component class
     * @return the component that was assigned to this id or <code>null</code> if none is registered.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <C> C getComponent(final Class<C> idClass) {
        // Linear search in plugin order; the first component whose id equals idClass is returned,
        // and null is returned when none matches.
        for (final PlayerControllerPlugin.Component component : playerControllerComponents) {
            if (component.id().equals(idClass)) {
                return (C) component;
            }
        }

        return null;
    }

    // Set the frame rate changing strategy to be used

    public void setChangeFramerateStrategy(int videoChangeFrameRateStrategy) {
        // Stores the value as given with no range check.
        this.videoChangeFrameRateStrategy = videoChangeFrameRateStrategy;
    }

    /**
     * Every add and remove method below goes to the same playerListeners hub; only the listener
     * type differs.
     */
    public void addPlayerListener(@NonNull final PlayerListener listener) {
        playerListeners.addListener(listener);
    }

    public void removePlayerListener(@NonNull final PlayerListener listener) {
        playerListeners.removeListener(listener);
    }

    public void addPlaybackStateListener(@NonNull final PlaybackStateListener listener) {
        playerListeners.addListener(listener);
    }

    public void removePlaybackStateListener(@NonNull final PlaybackStateListener listener) {
        playerListeners.removeListener(listener);
    }

    public void addLoadControlListener(@NonNull final LoadControlListener listener) {
        playerListeners.addListener(listener);
    }

    public void removeLoadControlListener(@NonNull final LoadControlListener listener) {
        playerListeners.removeListener(listener);
    }

    public void addDrmEventListener(@NonNull final DrmEventListener listener) {
        playerListeners.addListener(listener);
    }

    public void removeDrmEventListener(@NonNull final DrmEventListener listener) {
        playerListeners.removeListener(listener);
    }

    public void addStreamingEventListener(@NonNull final StreamingEventListener listener) {
        playerListeners.addListener(listener);
    }

    public void removeStreamingEventListener(@NonNull final StreamingEventListener listener) {
        playerListeners.removeListener(listener);
    }

    public void addFormatChangeListener(@NonNull final FormatChangeListener listener) {
        playerListeners.addListener(listener);
    }

    public void removeFormatChangeListener(@NonNull final FormatChangeListener listener) {
        playerListeners.removeListener(listener);
    }

    /**
     * Operations whose behavior can vary by mode. The constructor installs DefaultAPI, and attach
     * and detach receive the controller they act on, with detach told whether playback ends.
     */
    private interface ControllerAPIDelegate {
        void pause();

        void play();

        void setPosition(long position);

        void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration);

        void attach(@NonNull final PlayerController controller);

        void detach(@NonNull final PlayerController controller, boolean endPlayback);

        void saveState(final Bundle state);

    }

}
