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
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.analytics.AnalyticsSessionProxy;
import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdApiWrapper;
import com.branovex.android.adverts.AdClientInterface;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.adverts.ClientAdProvider;
import com.branovex.android.adverts.ServerAdProvider;
import com.branovex.android.downloader.DownloadInfo;
import com.branovex.android.drm.BranovexMediaDrm;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmHdcpListener;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStatus;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.drm.ProvisioningManager;
import com.branovex.android.network.BaseRequestModifier;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.DefaultDataSourceFactory;
import com.branovex.android.network.HttpListener;
import com.branovex.android.network.ModifierDataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.audiofocus.AudioFocusLossListener;
import com.branovex.android.player.exceptions.AdException;
import com.branovex.android.player.exceptions.BlocklistException;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.exceptions.FilterException;
import com.branovex.android.player.exceptions.TunnelingException;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.models.mpd.EventMessage;
import com.branovex.android.player.state.PlaybackState;
import com.branovex.android.player.state.PlaybackStateListener;
import com.branovex.android.player.state.PlaybackStateMachine;
import com.branovex.android.subtitles.ExoSubtitlesStyleObserver;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.android.utils.ScreenUtils;
import com.branovex.android.utils.SelectorUtils;
import com.branovex.logutils.Log;
import com.branovex.media3.common.AudioAttributes;
import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Metadata;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.PlaybackException;
import com.branovex.media3.common.PlaybackParameters;
import com.branovex.media3.common.Player;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.util.Assertions;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.AudioFocusCallback;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.ExoConfiguration;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.PlayerMessage;
import com.branovex.media3.exoplayer.Renderer;
import com.branovex.media3.exoplayer.SeekParameters;
import com.branovex.media3.exoplayer.audio.AudioMismatchListener;
import com.branovex.media3.exoplayer.dash.DashPeriodNotFoundException;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.media3.exoplayer.drm.DrmSession;
import com.branovex.media3.exoplayer.drm.KeysExpiredException;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecRenderer;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;
import com.branovex.media3.exoplayer.source.BehindLiveWindowException;
import com.branovex.media3.exoplayer.source.ClippingMediaSource;
import com.branovex.media3.exoplayer.source.ManifestFallbackException;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.MergingMediaSource;
import com.branovex.media3.exoplayer.source.SingleSampleMediaSource;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.video.VideoFrameMetadataListener;
import com.branovex.media3.ui.SubtitleView;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.utils.Codecs;
import com.branovex.utils.TimeUtils;
import com.branovex.utils.Validate;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocketFactory;

/**
 * The PlayerController implements the playback logic and exposes the player APIs, such as
 * {@link NetworkConfiguration}, DRM, trick mode playback or advertisements.
 * <p>
 * It's based on ExoPlayer.
 */
@SuppressWarnings("WeakerAccess")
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
    private long lastReportedPositionMs = C.TIME_UNSET;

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

    /*
     * Acts as the player's central hub: it routes listener registration to one shared PlayerListeners
     * aggregate and holds per-player state that other threads may touch. That state includes the
     * ExoPlayer, track selector, config, data source factory, SSL factory, ad loader and effective
     * URL, mostly kept in AtomicReference holders. Network access is built in layers:
     * getModifierDataSourceFactory wraps the lazily created, cached base factory from
     * getDataSourceFactory together with the request and response modifier lists. Transfer, redirect
     * and effective URL callbacks from those factories flow back into the listener aggregate. Some
     * registration methods switch a feature on for the first listener and off after the last one. The
     * backgrounding, live start time and catch-up helpers read the current ExoPlayer timeline and
     * manifest.
     */

    /*
     * Fields wrapped in AtomicReference can be read and written from different threads without locks;
     * the plain fields, such as playerState, backgrounded and the catch-up config, have no such guard.
     */

    // Interface

    public void addMetadataListener(@NonNull MetadataListener metadataListener) {
        playerListeners.addListener(metadataListener);
    }

    public void addCustomDashEventListener(@NonNull CustomDashEventListener customDashEventListener) {
        playerListeners.addListener(customDashEventListener);
    }

    public void removeCustomDashEventListener(@NonNull CustomDashEventListener customDashEventListener) {
        playerListeners.removeListener(customDashEventListener);
    }

    /**
     * Adds a listener for event stream events and enables the event metadata listener.
     *
     * @param listener the listener to add
     */
    public void addEventStreamListener(@NonNull EventStreamListener listener) {
        // The metadata listener is enabled on every add, not only the first; removal turns it off
        // only once no event stream listener remains.
        enableEventMetadataListener();

        playerListeners.addListener(listener);
    }

    public void removeEventStreamListener(@NonNull EventStreamListener listener) {
        playerListeners.removeListener(listener);
        // The check runs after removal, so the metadata listener is disabled only when the list is
        // left empty. If the list was already empty, removing an unknown listener still triggers
        // the disable call.
        if (playerListeners.getEventStreamListeners().isEmpty()) {
            disableEventMetadataListener();
        }
    }

    /**
     * Add a listener to receive updates of all event streams.
     * @param listener The listener to add.
     */
    public void addEventStreamListListener(@NonNull EventStreamListListener listener) {
        // The check runs before adding, so an empty list means this listener is the first one and
        // the provider is enabled once, when the count goes from zero to one.
        if (playerListeners.getEventStreamListListeners().isEmpty()) {
            eventStreamListProvider.enable();
        }
        playerListeners.addListener(listener);
    }

    /**
     * Removes a listener to receive updates of all event streams.
     * @param listener The listener to remove.
     */
    public void removeEventStreamListListener(@NonNull EventStreamListListener listener) {
        playerListeners.removeListener(listener);
        // Mirrors the add path: the provider is disabled only once the list becomes empty after
        // this removal.
        if (playerListeners.getEventStreamListListeners().isEmpty()) {
            eventStreamListProvider.disable();
        }
    }

    /**
     * Adds a timeline listener.
     * @param listener The listener to add.
     */
    public void addTimelineListener(@NonNull TimelineListener listener) {
        playerListeners.addListener(listener);
    }

    public void addTimelineChangedListener(TimelineChangedListener listener) { playerListeners.addListener(listener);}

    public void addPeriodChangedListener(PeriodChangedListener listener) { playerListeners.addListener(listener);}


    public void addTrackSelectionListener(@NonNull TrackSelectionListener trackSelectionListener) {
        playerListeners.addListener(trackSelectionListener);
    }

    public void removeMetadataListener(@NonNull MetadataListener metadataListener) {
        playerListeners.removeListener(metadataListener);
    }

    public void removeTimelineListener(@NonNull TimelineListener listener) {
        playerListeners.removeListener(listener);
    }

    public void removeTimelineChangedListener(TimelineChangedListener listener) {
        playerListeners.removeListener(listener);
    }

    public void removePeriodChangedListener(@NonNull PeriodChangedListener periodChangedListener) {
        playerListeners.removeListener(periodChangedListener);
    }

    public void addPlayerControllerListener(@NonNull PlayerControllerListener listener) {
        this.playerListeners.addListener(listener);
    }

    public void removePlayerControllerListener(@NonNull PlayerControllerListener listener) {
        this.playerListeners.removeListener(listener);
    }

    /**
     * Adds a listener to receive event messages
     *
     * @param eventMessagesListener the listener that we register.
     */
    public void addEventMessagesListener(@NonNull EventMessagesListener eventMessagesListener) {
        this.playerListeners.addListener(eventMessagesListener);
    }

    /**
     * Removes a listener that listen for event messages
     *
     * @param eventMessagesListener the listener that we remove.
     */
    public void removeEventMessagesListener(@NonNull EventMessagesListener eventMessagesListener) {
        this.playerListeners.removeListener(eventMessagesListener);
    }

    public void removeTrackSelectionListener(@NonNull TrackSelectionListener listener) {
        playerListeners.removeListener(listener);
    }

    public void addVideoRendererListener(@NonNull com.branovex.android.player.VideoRendererListener videoRendererListener) {
        playerListeners.addListener(videoRendererListener);
    }

    public void removeVideoRendererListener(@NonNull com.branovex.android.player.VideoRendererListener videoRendererListener) {
        playerListeners.removeListener(videoRendererListener);
    }

    /**
     * Adds a listener to get notified about video metadata. The video metadata listener is
     * enabled on the player when the first listener is added.
     *
     * @param videoMetadataListener the listener that will receive video metadata
     */
    public void addVideoMetadataListener(@NonNull VideoMetadataListener videoMetadataListener) {
        final ExoPlayer player = getPlayer();
        // Computed before adding because the list is never empty afterwards. With no player yet,
        // nothing is enabled here, and later adds also skip enabling because the list is then
        // non-empty.
        final boolean firstListener = player != null && this.playerListeners.getVideoMetadataListeners().isEmpty();
        playerListeners.addListener(videoMetadataListener);

        if (firstListener) {
            enableVideoMetadataListener(player, true);
        }
    }

    public void removeVideoMetadataListener(@NonNull VideoMetadataListener videoMetadataListener) {
        playerListeners.removeListener(videoMetadataListener);

        final ExoPlayer player = getPlayer();
        // Computed after removal, so the video metadata listener is switched off only when this
        // was the last one and a player exists.
        final boolean lastListener = player != null && this.playerListeners.getVideoMetadataListeners().isEmpty();
        if (lastListener) {
            enableVideoMetadataListener(player, false);
        }
    }

    public void addAudioRendererListener(@NonNull AudioRendererListener audioRendererListener) {
        playerListeners.addListener(audioRendererListener);
    }

    public void removeAudioRendererListener(@NonNull AudioRendererListener audioRendererListener) {
        playerListeners.removeListener(audioRendererListener);
    }

    public void addCatchupListener(@NonNull CatchupListener catchupListener) {
        playerListeners.addListener(catchupListener);
    }

    public void removeCatchupListener(@NonNull CatchupListener catchupListener) {
        playerListeners.removeListener(catchupListener);
    }

    public void addHttpListener(@NonNull HttpListener httpListener) {
        playerListeners.addListener(httpListener);
    }

    public void removeHttpListener(@NonNull HttpListener httpListener) {
        playerListeners.removeListener(httpListener);
    }

    /**
     * Registers a listener which is notified about request uri changes.
     */
    public void addRequestModifierListener(@NonNull RequestModifier.Listener requestModifierListener) {
        playerListeners.addListener(requestModifierListener);
    }

    /**
     * Unregisters the given request modifier listener.
     */
    public void removeRequestModifierListener(@NonNull RequestModifier.Listener requestModifierListener) {
        playerListeners.removeListener(requestModifierListener);
    }

    /**
     * Registers a listener which is invoked for every effective url seen by the player.
     */
    public void addEffectiveUrlListener(@NonNull EffectiveUrlListener effectiveUrlListener) {
        playerListeners.addListener(effectiveUrlListener);
    }

    /**
     * Unregisters the given effective url listener.
     */
    public void removeEffectiveUrlListener(@NonNull EffectiveUrlListener effectiveUrlListener) {
        playerListeners.removeListener(effectiveUrlListener);
    }

    public void addRequestModifier(@NonNull RequestModifier requestModifier) {
        // This same list is passed to every ModifierDataSourceFactory that
        // getModifierDataSourceFactory creates.
        this.requestModifiers.add(requestModifier);
    }

    public void removeRequestModifier(@NonNull RequestModifier requestModifier) {
        // Follows List.remove(Object): only the first equal entry is removed, and an absent entry
        // is ignored.
        this.requestModifiers.remove(requestModifier);
    }

    public List<RequestModifier> getRequestModifiers() {
        // Callers get a read-only view; later add and remove calls show up in it, but it cannot be
        // changed through the view.
        return Collections.unmodifiableList(requestModifiers);
    }

    public void addResponseModifier(@NonNull ResponseModifier responseModifier) {
        this.responseModifiers.add(responseModifier);
    }

    public void removeResponseModifier(@NonNull ResponseModifier responseModifier) {
        this.responseModifiers.remove(responseModifier);
    }

    public List<ResponseModifier> getResponseModifiers() {
        // Read-only view over the live list, matching getRequestModifiers.
        return Collections.unmodifiableList(responseModifiers);
    }

    /**
     * Returns the ID of the secondary display.
     *
     * Defaults to <code>1</code>.
     *
     * @see android.view.Display#DEFAULT_DISPLAY
     */
    public int getSecondaryDisplay() {
        return secondaryDisplay;
    }

    /**
     * Sets the ID of the secondary display.
     *
     * @param secondaryDisplay the ID of the display to use.
     */
    public void setSecondaryDisplay(int secondaryDisplay) {
        this.secondaryDisplay = secondaryDisplay;
    }

    /**
     * Will lazily create and return the DataSourceFactory to use for playback.
     */
    @NonNull
    public DataSourceFactory getDataSourceFactory() {
        // Read once into a local; when nothing is cached, the default factory is built and stored,
        // so later calls and every modifier factory share it.
        DataSourceFactory factory = dataSourceFactory.get();
        if (factory == null) {
            factory = new DefaultDataSourceFactory(
                    getContext(),
                    new TransferListener() {
                        @Override
                        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                        }

                        @Override
                        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                            // Each transfer callback passes its source, spec and network flag
                            // unchanged to the matching listener fire method.
                            playerListeners.fireOnTransferStart(source, dataSpec, isNetwork);
                        }

                        @Override
                        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
                            playerListeners.fireOnBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
                        }

                        @Override
                        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                            playerListeners.fireOnTransferEnd(source, dataSpec, isNetwork);
                        }
                    },
                    new HttpListener() {
                        @Override
                        public void onRedirect(int requestType, int httpCode, @NonNull URL from, @NonNull URL to) {
                            // Redirects are reported with the request type, HTTP status and both
                            // URLs exactly as received.
                            playerListeners.fireOnHttpRedirect(requestType, httpCode, from, to);
                        }
                    },
                    this
            );
            // After setDataSourceFactory(null) clears this cache, the next call builds a fresh
            // default factory.
            dataSourceFactory.set(factory);
        }
        return factory;
    }

    /**
     * @param dataSourceFactory The data source factory to use for playback, if null, the default factory will be used.
     *
     */
    public void setDataSourceFactory(@Nullable DataSourceFactory dataSourceFactory) {
        // Null clears the cached factory, so the next getDataSourceFactory call lazily creates the
        // default again; a non-null value is used as-is from then on.
        this.dataSourceFactory.set(dataSourceFactory);
    }

    @Nullable
    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory.get();
    }

    /**
     * Sets a custom ssl socket factory on this player.
     * @param sslSocketFactory the custom ssl socket factory or <code>null</code>
     */
    public void setSSLSocketFactory(@Nullable SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory.set(sslSocketFactory);
    }

    @NonNull
    public BandwidthMeterWrapper getBandwidthMeterWrapper() {
        return bandwidthMeterWrapper;
    }

    /**
     * Set a SourceSelector, it is possible it is not set and will always return no changes.
     *
     * @param sourceSelector if null, it will not be used.
     *
     * @deprecated Use setInternalSourceSelectorFactory or setExternalSourceSelector.
     */
    @Deprecated
    public void setSourceSelector(@Nullable SourceSelector sourceSelector) {
        // Forwards to setExternalSourceSelector, so a later call to either setter replaces the
        // value set here.
        this.setExternalSourceSelector(sourceSelector);
    }

    /**
     * Set a external SourceSelector, it is possible it is not set and will always return no changes.
     *
     * @param externalSourceSelector if null, it will not be used.
     */
    public void setExternalSourceSelector(@Nullable ExternalSourceSelector externalSourceSelector) {
        this.externalSourceSelector = externalSourceSelector;
    }

    @Nullable
    ExternalSourceSelector getExternalSourceSelector() {
        return externalSourceSelector;
    }

    /**
     * Set a internal SourceSelectorFactory, defaults to {@link PlayerSDK#DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY}
     *
     * @param sourceSelectorFactory if null, it will reset to default
     */
    public void setInternalSourceSelectorFactory(@Nullable InternalSourceSelector.Factory sourceSelectorFactory) {
        // Null is accepted here because getInternalSourceSelectorFactory swaps in the SDK default
        // when it reads the field.
        internalSourceSelectorFactory = sourceSelectorFactory;
    }

    /**
     * @return a internal SourceSelectorFactory to create an instance of the source selector to combine with the current track selection.
     */
    @NonNull
    InternalSourceSelector.Factory getInternalSourceSelectorFactory() {
        // Can be null as the factory can be set, however we want everything to use a correct value
        if (internalSourceSelectorFactory == null) {
            // The default is written back to the field, so later reads return it without the null
            // check firing again.
            internalSourceSelectorFactory = PlayerSDK.DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY;
        }
        return internalSourceSelectorFactory;
    }

    /**
     * Set the {@link ConfigurationProvider}. It is possible not to set it and thus changes are not made.
     *
     * @param configurationProvider The configuration provider to be used, can be null.
     */
    public void setConfigurationProvider(@Nullable ConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    @Nullable
    ConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }

    boolean hasConfigurationProvider() {
        return configurationProvider != null;
    }

    /**
     * @param periodInfoProvider if you want to receive updates on the currently played period via callbacks then add a provider here
     */
    public void setPeriodInfoProvider(@Nullable PeriodInfoProvider periodInfoProvider) {
        // A non-null provider always gets a new PeriodAdListener; the previous one is removed
        // first, so a single listener stays registered.
        if (periodInfoProvider != null) {
            if (periodAdListener != null) {
                this.playerListeners.removeListener(periodAdListener);
            }
            // Ad state reaches the provider through the shared adInterfaceImpl.
            periodAdListener = new PeriodAdListener(adInterfaceImpl, periodInfoProvider) ;
            this.playerListeners.addListener(periodAdListener);
        } else {
            // Passing null removes and forgets the current listener; with none registered it does
            // nothing.
            if (periodAdListener != null) {
                this.playerListeners.removeListener(periodAdListener);
                periodAdListener = null;
            }
        }
    }

    /** Returns the adLoader for the current playback if any. */
    @Nullable
    AdLoader getAdLoader() {
        return adLoader.get();
    }

    void setAdLoader(@Nullable AdLoader adLoader) {
        // The loader is stored before adInterfaceImpl is told, so getAdLoader already returns the
        // new value while that notification runs; null is passed through as well.
        this.adLoader.set(adLoader);
        adInterfaceImpl.onLoaderSet(adLoader);
    }

    /**
     * @return the AdInterface that can be used to interact with the player.
     *
     * @see AdInterface
     */
    @NonNull
    public AdInterface getAdInterface() {
        return adInterfaceImpl;
    }

    /**
     * @return the AdClientInterface that can be used to interact with the player.
     *
     * @see AdClientInterface
     */
    @NonNull
    public AdClientInterface getAdClientInterface() {
        return adClientInterfaceImpl;
    }

    /**
     * Returns a {@link ModifierDataSourceFactory} that is based on the factory used by this player.
     *
     * @param requestType the type of the request to use for the created factory
     * @see C
     */
    @NonNull
    public DataSourceFactory getModifierDataSourceFactory(int requestType) {
        // Passes no config, so factories created through this public overload never report
        // effective URLs.
        return getModifierDataSourceFactory(requestType, null);
    }

    /**
     * Returns a {@link ModifierDataSourceFactory} that is based on the factory used by this
     * player.
     *
     * @param requestType the type of the request to use for the created factory
     * @param effectiveUrlConfig the config to be used for effective url callback. Will be ignored if null.
     * @see C
     */
    @NonNull
    DataSourceFactory getModifierDataSourceFactory(int requestType, @Nullable PlayerConfig effectiveUrlConfig) {
        RequestModifier.Listener requestModifierListener = null;
        // Only register the request modifier if we have some listeners that will use the modifications
        if (!playerListeners.getModifierListeners().isEmpty()) {
            // Method reference forwarding each request URI change straight to the listener
            // aggregate.
            requestModifierListener = playerListeners::fireOnRequestUriChanged;
        }
        EffectiveUrlListener effectiveUrlListener = null;

        // Effective URL tracking needs a config to report against, so the listener exists only
        // when one is given.
        if (effectiveUrlConfig != null) {
            effectiveUrlListener = this::onEffectiveUrlChanged;
        }

        if (effectiveUrlConfig != null) {
            // Both branches wrap the cached base factory with the same request and response
            // modifier lists and the current network configuration; only this one also carries the
            // effective URL config and callback.
            return new ModifierDataSourceFactory(getDataSourceFactory(), requestType, requestModifiers, responseModifiers, getNetworkConfiguration(), requestModifierListener, effectiveUrlConfig, effectiveUrlListener);
        } else {
            return new ModifierDataSourceFactory(getDataSourceFactory(), requestType, requestModifiers, responseModifiers, getNetworkConfiguration(), requestModifierListener);
        }
    }

    protected void onEffectiveUrlChanged(@NonNull PlayerConfig config, @NonNull Uri originalUrl, @NonNull Uri effectiveUrl) {
        // Stored before the listeners fire, so a listener that reads the controller sees the new
        // URL; when several factories report, the last call wins.
        this.effectiveUrl.set(effectiveUrl);
        playerListeners.fireOnEffectiveUrlChanged(config, originalUrl, effectiveUrl);
    }

    /**
     * This will disable reporting to analytics services.
     *
     * @param disableAnalytics set to true if you want to disable, false if you want to enable it again
     */
    public void setDisableAnalytics(boolean disableAnalytics) {
        this.disableAnalytics = disableAnalytics;
    }

    /**
     * @return true if the player is backgrounded at the moment (i.e. disabled decoder).
     */
    public boolean isBackgrounded() {
        return backgrounded;
    }

    /**
     * This can be used to put the player in its background state. In background state the player
     * will disable rendering of video and enable it again when leaving the backgrounded state.
     *
     * @param background set to true to enter the background state and false to leave it.
     */
    public void setBackgrounded(boolean background) {
        @Nullable
        ExtendedTrackSelector localTrackSelector = trackSelector.get();
        // Acts only on a real change and only with a track selector; otherwise the flag is left as
        // it was, so a later call can still enter the state once a selector exists.
        if (this.backgrounded != background && localTrackSelector != null) {
            this.backgrounded = background;
            if (background) {
                // Entering the background disables the video renderers and detaches the output
                // surface.
                setRenderersEnabled(localTrackSelector, trackRendererContainers, C.TRACK_TYPE_VIDEO, false);
                setSurface(null);

                // Listeners get a video format change carrying only the video/mp4 sample mime
                // type, stamped with the current position converted from microseconds to
                // milliseconds.
                Format format = new Format.Builder().setSampleMimeType("video/mp4").build();
                playerListeners.fireVideoFormatChanged(format, C.TRACK_TYPE_VIDEO, TimeUtils.us2ms(getPosition()), null);
            } else {
                // On leaving the background, the renderers are re-enabled at once, while the
                // duration, seek range and state refresh is posted to the player handler.
                setRenderersEnabled(localTrackSelector, trackRendererContainers, C.TRACK_TYPE_VIDEO, true);
                playerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The player is re-read inside the posted task because it may have changed
                        // or been cleared before the task runs.
                        final ExoPlayer player = PlayerController.this.player.get();
                        if (player != null) {
                            final Timeline timeline = player.getCurrentTimeline();
                            if (!timeline.isEmpty()) {
                                final Timeline.Window window = new Timeline.Window();
                                timeline.getWindow(player.getCurrentWindowIndex(), window);
                                long durationUs = window.getDurationUs();
                                // A negative duration, such as C.TIME_UNSET, means unknown, so the
                                // duration event is skipped.
                                if (durationUs >= 0) {
                                    playerListeners.fireDurationChanged(durationUs);
                                }

                                // The seek range is fired even when the duration is unknown; only
                                // the duration event is guarded above.
                                playerListeners.fireSeekRangeChanged(0, window.getDurationMs());
                            }
                        }
                        // The current state is re-announced even when there is no player or the
                        // timeline is empty.
                        playerListeners.fireStateChanged(playerState);
                    }
                });
            }
        }
    }

    @NonNull
    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Returns true if the current thread is the thread of the given handler.
     * @param handler The handler to check.
     */
    private static boolean isOnHandlerThread(@NonNull Handler handler) {
        // True only when the calling thread is the one running the handler's looper.
        return handler.getLooper().getThread() == Thread.currentThread();
    }

    /**
     * Returns the start time of a live event in microseconds or -1 if not available.
     */
    public long getLiveStartTime() {
        // -1 is returned when there is no player, the timeline is empty, or neither time source
        // gives a value.
        long liveStartTime = -1;
        final ExoPlayer localPlayer = player.get();
        if (localPlayer != null) {
            final Timeline timeline = localPlayer.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                timeline.getWindow(localPlayer.getCurrentWindowIndex(), window);
                // A set window start time in milliseconds wins; for example 1_000 ms becomes
                // 1_000_000 us. Without it, the DASH presentation time offset is used.
                if (window.windowStartTimeMs != C.TIME_UNSET) {
                    liveStartTime = TimeUtils.ms2us(window.windowStartTimeMs);
                } else {
                    liveStartTime = getPresentationTimeUs(localPlayer);
                }
            }
        }
        return liveStartTime;
    }

    /**
     * Returns the smallest presentationTimeOffsetUs over every representation of the current
     * period. For offsets of 5_000_000, 3_000_000 and 4_000_000 it returns 3_000_000. It returns
     * -1 for non-DASH manifests, an unknown or out-of-range period, or a period with no
     * representations.
     */
    private long getPresentationTimeUs(@NonNull ExoPlayer localPlayer) {
        long liveStartTime;// No window start time, fall back to presentation start time
        // Only DASH manifests carry this information
        final Object manifest = localPlayer.getCurrentManifest();
        if (!(manifest instanceof DashManifest)) {
            return -1;
        }
        final DashManifest manif = (DashManifest) manifest;
        liveStartTime = -1;

        // Use the smallest presentation time offset of all representations.
        final int periodIndex = getCurrentPeriodIndexInCurrentWindow(localPlayer);
        // Guards against an unset period index and against indexing past the manifest's period
        // list.
        if (periodIndex != C.INDEX_UNSET && periodIndex < manif.getPeriodCount()) {
            for (AdaptationSet adaptationSet : manif.getPeriod(periodIndex).adaptationSets) {
                for (Representation rep : adaptationSet.representations) {
                    // -1 marks "nothing seen yet": the first representation seeds the value and
                    // later ones can only lower it.
                    if (liveStartTime != -1) {
                        if (rep.presentationTimeOffsetUs < liveStartTime) {
                            liveStartTime = rep.presentationTimeOffsetUs;
                        }
                    } else {
                        liveStartTime = rep.presentationTimeOffsetUs;
                    }
                }
            }
        }
        return liveStartTime;
    }

    @Deprecated
    @Nullable
    public AudioFocusCallback getAudioFocusCallback() {
        // Deprecated accessor; returns the coordinator's legacy callback, which may be null.
        return this.audioFocusCoordinator.getLegacyCallback();
    }

    @Nullable
    public AudioFocusLossListener getAudioFocusLossListener() {
        return this.audioFocusCoordinator.getLossListener();
    }

    /**
     * For use with the catchup functionality.
     *
     * @param speedingCfg the configuration of catchup
     */
    void enableCatchup(TrickplayConfiguration speedingCfg) {
        // Only the first enable takes effect: while catch-up is active, new configs are ignored
        // until disableCatchup runs. The field is set before the trickplay update and the listener
        // event.
        if (catchupTrickplayConfiguration == null) {
            catchupTrickplayConfiguration = speedingCfg;
            updateTrickplayMode();
            playerListeners.fireCatchupStarted(speedingCfg.speed);
        }
    }

    /**
     * For use with the catchup functionality.
     */
    void disableCatchup() {
        // Clears the config before updating the trickplay mode and reporting the end; a second
        // call finds null and does nothing.
        if (catchupTrickplayConfiguration != null) {
            catchupTrickplayConfiguration = null;
            updateTrickplayMode();
            playerListeners.fireCatchupEnded();
        }
    }

    /**
     * For use with the catchup functionality.
     */
    void performSeekCatchup(long targetPosition, @NonNull CatchupConfiguration.Type type) {
        // The target arrives in milliseconds and is converted for setPosition; for example 2_500
        // ms becomes 2_500_000 us.
        setPosition(C.msToUs(targetPosition));
        playerListeners.fireCatchupSeek(type);
    }

    protected void onEventStreamDifferences(@NonNull PlayerConfig expectedConfig, @NonNull Collection<EventMessage> newEvents, @NonNull Collection<EventMessage> removedEvents, @NonNull Collection<EventMessage> modifiedEvents) {
        // Passes the new, removed and modified event sets to the listeners together with the
        // config they were computed for.
        playerListeners.fireTimelineEventsChanged(expectedConfig, newEvents, removedEvents, modifiedEvents);
    }

    @Nullable
    protected PlayerConfig getCurrentConfig() {
        // Returns null until a config has been stored for preparation or construction.
        return originalPlayerConfig.get();
    }

    /**
     * Place to hide experimental API changes outside from the normal interface. Note that this API
     * might be changed.
     */
    public final ExperimentalApi EXPERIMENTAL = new ExperimentalApi();

    /**
     * Holds the HLS interstitial listener; the private constructor means only PlayerController can
     * create one.
     */
    public final static class ExperimentalApi {

        private @Nullable HlsInterstitialListener interstitialListener;

        private ExperimentalApi() {

        }

        /**
         * Experimental method. Use this to set your interstitial listener.
         *
         * @param interstitialListener the listener.
         */
        public void setInterstitialListener(@Nullable HlsInterstitialListener interstitialListener) {
            // Null clears the listener; the value is only stored here and read back through
            // getHlsInterstitialListener.
            this.interstitialListener = interstitialListener;
        }
        @Nullable
        HlsInterstitialListener getHlsInterstitialListener() {
            // Package-private, so only code in this package reads the registered listener.
            return interstitialListener;
        }
    }

    /*
     * Coordinates one player instance with its track selector, adverts, analytics, trick-play,
     * subtitles and DASH event callbacks. Most collaborators sit in AtomicReference fields that stay
     * null until a player is configured, so nearly every public method checks for a missing player or
     * selector and either falls back to the stored PlayerConfig, queues the request, or does nothing.
     * Seeks and play/pause go through a swappable ControllerAPIDelegate, which updateTrickplayMode
     * replaces whenever trick-play or catch-up switches the speed-up mode. Track and filter setters
     * forward to the ExtendedTrackSelector and mirror the selection locally so getters can answer
     * without querying the player.
     */

    /**
     * Holds the resources of a player being set up, in the same AtomicReference and list shapes as
     * the controller's live fields.
     */
    private final class PendingResources {
        @NonNull
        private final AtomicReference<ExtendedTrackSelector> trackSelector =
                new AtomicReference<>();
        @NonNull
        private final AtomicReference<PlayerConfig> playerConfig = new AtomicReference<>();
        @NonNull
        private final AtomicReference<BranovexLoadControl> loadControl = new AtomicReference<>();
        @NonNull
        private final AtomicReference<ExoPlayer> player = new AtomicReference<>();
        @NonNull
        private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers =
                new ArrayList<>();

        PendingResources() {
        }

        /**
         * Releases the ExoPlayer first so nothing still uses the renderers or DRM sessions when
         * they are dropped; the DRM managers closed and cleared here belong to the enclosing
         * controller, since this is a non-static inner class.
         */
        void release() {
            final ExoPlayer releasePlayer = this.player.get();
            if (releasePlayer != null) {
                releasePlayer.release();
                this.player.set(null);
            }
            this.trackRendererContainers.clear();
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                drmLicenseManager.close();
            }
            drmLicenseManagers.clear();
            this.trackSelector.set(null);
            this.loadControl.set(null);
            this.playerConfig.set(null);
        }
    }

    @NonNull
    public Looper getPlayerLooper() {
        return playerLooper;
    }

    /**
     * Returns the position of the current window in its first period in microseconds, or -1 if
     * there is no player, the timeline is empty or the position is unset.
     */
    public long getWindowPositionInFirstPeriod() {
        long result = -1;
        ExoPlayer player = this.player.get();
        if (player != null) {
            final Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                // A fresh Window is filled for the current window index on each call, so no state
                // is shared between calls.
                timeline.getWindow(player.getCurrentWindowIndex(), window);
                // C.TIME_UNSET marks an unset time
                return window.positionInFirstPeriodUs != C.TIME_UNSET ? window.positionInFirstPeriodUs : result;
            }
        }
        return result;
    }

    /**
     * Converts the timeline-wide period index into an index within the current window, for example
     * period 5 in a window whose firstPeriodIndex is 3 gives 2; returns -1 when the period is
     * unset or either index is out of range of the timeline.
     */
    private static int getCurrentPeriodIndexInCurrentWindow(@NonNull ExoPlayer player) {
        Timeline timeline = player.getCurrentTimeline();
        int windowIndex = player.getCurrentWindowIndex();
        int periodIndex = player.getCurrentPeriodIndex();
        if (periodIndex == -1 || windowIndex >= timeline.getWindowCount()
                || periodIndex >= timeline.getPeriodCount()) {
            return -1;
        }
        Timeline.Window tempWindow = new Timeline.Window();
        timeline.getWindow(windowIndex, tempWindow);
        return periodIndex - tempWindow.firstPeriodIndex;
    }

    /**
     * Gives the current content position in microseconds.
     */
    public long getPosition() {

        @Nullable final ExoPlayer player = this.player.get();
        if (player == null) {
            final PlayerConfig config = originalPlayerConfig.get();
            return config == null ? 0 : config.positionUs;
        }
        // ExoPlayer reports milliseconds, so the value is scaled to microseconds, for example 1500
        // ms becomes 1500000.
        return ensureNonNegative(player.getContentPosition()) * 1000;
    }

    public long getPositionInPeriod() {
        @Nullable final ExoPlayer player = this.player.get();
        if (player == null) {
            final PlayerConfig config = originalPlayerConfig.get();
            return config == null ? 0 : config.positionUs;
        }
        // Scaled from milliseconds to microseconds; a negative result is clamped to 0 below.
        long result = 1000 * player.getPositionInPeriod();
        return result < 0 ? 0 : result;
    }

    /**
     * Sets the position relative to the start of the current period, in microseconds.
     */
    public void setPositionInPeriod(long newPositionUsInPeriod) {
        // Moves by the difference between target and current in-period positions, for example
        // target 5000000 with current in-period 2000000 and absolute 12000000 seeks to 15000000.
        final long delta = newPositionUsInPeriod - getPositionInPeriod();
        setPosition(getPosition() + delta);
    }

    public void setPosition(long newPositionUs) {
        setPosition(newPositionUs, PlayerSDK.SEEK_MODE);
    }

    /**
     * An active AdLoader may rewrite the requested position before the seek is carried out, and
     * the rewritten value is what gets sent on.
     */
    public void setPosition(long newPositionUs, int seekMode) {
        long nextPosition = newPositionUs;
        AdLoader loader = adLoader.get();
        if (loader != null) {
            nextPosition = loader.onSetPosition(newPositionUs);
        }
        setPosition(nextPosition, true, seekMode);
    }

    /**
     * Performs the seek: reports it to the state machine, notifies listeners and analytics, aligns
     * seek parameters with the mode, hands the move to the API delegate, and re-arms analytics
     * when seeking away from Finished.
     */
    private void setPosition(long newPositionUs,
                             boolean sendToAnalytics,
                             int seekMode) {
        State current = getPlayerState();
        ExoPlayer srcPlayer = this.player.get();
        if (srcPlayer == null) {
            // Configuration is not finished yet.
            return;
        }
        // Captured with the state read before the seek, so a seek from Finished asks the state
        // machine to defer completion until the renderer ends.
        reportPlaybackSeekAccepted(srcPlayer, Util.usToMs(newPositionUs),
                current == State.Finished, false);
        Log.i("PlayerController", "Seek to position " + newPositionUs + ", mode is " + seekMode);
        seeking = true;
        this.playerListeners.fireSeekTo(newPositionUs);
        AnalyticsSession s = analyticsSession.get();
        if (sendToAnalytics && s != null) {
            s.seekStart(newPositionUs);
            analyticsSeekRequested = true;
        }
        // Any pending wait for content end is cancelled because the seek moves the position away
        // from it.
        this.waitingForContentFinished = false;
        // Seek parameters are changed only when they differ and before the delegate seeks, so the
        // move uses the requested mode.
        if (getSeekMode(srcPlayer.getSeekParameters()) != seekMode) {
            srcPlayer.setSeekParameters(getSeekParameters(seekMode));
        }

        apiDelegate.setPosition(newPositionUs);

        // After a seek out of Finished, analytics restarts immediately if playback will continue,
        // otherwise type 1 records that it waits for play.
        if (current == State.Finished) {
            if (srcPlayer.getPlayWhenReady()) {
                analyticsSessionType = 0;
                maybeStartAnalyticsSessions();
            } else {
                // Waiting on play
                analyticsSessionType = 1;
            }
        }
    }

    /**
     * Reports an accepted logical playback seek to the playback state machine.
     */
    private void reportPlaybackSeekAccepted(@NonNull ExoPlayer player,
                                           long targetPositionMs,
                                           boolean deferCompletionUntilRendererEnded,
                                           boolean seekToEndMode) {
        // Negative duration or buffered position are both normalised to -1 before being passed to
        // the state machine.
        long durationMs = player.getContentDuration();
        if (durationMs < 0) {
            durationMs = -1;
        }
        long bufferedPositionMs = player.getContentBufferedPosition();
        if (bufferedPositionMs < 0) {
            bufferedPositionMs = -1;
        }

        playbackStateMachine.onSeekAccepted(
                ensureNonNegative(player.getContentPosition()),
                targetPositionMs,
                durationMs,
                bufferedPositionMs,
                getBufferConfiguration().backBufferDurationMs,
                deferCompletionUntilRendererEnded,
                seekToEndMode);
    }

    /**
     * Relative seek by p in the same units as getPosition, clamped to the stream bounds: at
     * 10000000 with p of -15000000 the target 0 is used; a negative duration skips the upper
     * clamp.
     */
    public void seekWith(long p) {
        final long lastPosition = getPosition();
        // ok cope with not on Demand streams.
        final long duration = getDuration();
        long newPos = p + lastPosition;
        if (newPos < 0) {
            newPos = 0;
        } else if (duration >= 0 && newPos > duration) {
            newPos = duration;
        }
        setPosition(newPos);
    }

    /**
     * Rejects a null or invalid configuration and returns false without changing state; on success
     * the new configuration is stored and the delegate and selector are updated.
     */
    public boolean setTrickplayConfiguration(@NonNull TrickplayConfiguration trickplayConfig) {
        if ((trickplayConfig == null) || !trickplayConfig.isValid()) {
            Log.w("PlayerController", "Refusing to apply invalid TrickplayConfiguration: " + trickplayConfig);
            return false;
        }
        if (trickplayConfig != null) {
            this.trickplayConfiguration = trickplayConfig;
        }
        updateTrickplayMode();
        return true;
    }

    @NonNull
    public TrickplayConfiguration getTrickplayConfiguration() {
        return trickplayConfiguration;
    }

    /**
     * Get the HlsClearKeyCache that caches the KEY uri to KEY data.
     *
     * @return the key cache, or NULL if none is set
     * @see #setHlsKeyCache(HlsClearKeyCache)
     */
    @Nullable
    public HlsClearKeyCache getHlsKeyCache() {
        return hlsKeyCache;
    }

    /**
     * Set the HlsClearKeyCache that caches the KEY uri to KEY data.
     *
     * @param hlsKeyCache the key cache
     */
    public void setHlsKeyCache(@Nullable HlsClearKeyCache hlsKeyCache) {
        this.hlsKeyCache = hlsKeyCache;
    }

    /**
     * Catch-up settings win over user trick-play settings while catch-up is active.
     */
    @NonNull
    private TrickplayConfiguration getCatchupOrTrickplayConfiguration() {
        return this.catchupTrickplayConfiguration != null ? catchupTrickplayConfiguration :
                trickplayConfiguration;
    }

    public boolean isTrickplayMode() {
        return trickplayMode;
    }

    public boolean isCatchingUp() {
        return this.catchupTrickplayConfiguration != null;
    }

    /**
     * Calls catchupManager.stopSpeeding before recomputing the delegate, so toggling trick-play
     * always leaves catch-up speeding.
     */
    public void enableTrickplayMode(boolean enable) {
        this.trickplayMode = enable;
        catchupManager.stopSpeeding();
        updateTrickplayMode();
    }

    /**
     * Picks the delegate type from the active configuration's speedupMode when trick-play or
     * catch-up is on, or DefaultAPI otherwise; a speedupMode other than SEEK or DECODER keeps the
     * current delegate. A new delegate is made only when the type changes, wrapping the previous
     * one for SEEK and DECODER.
     */
    private void updateTrickplayMode() {
        ControllerAPIDelegate newApi = null;
        TrickplayConfiguration config = getCatchupOrTrickplayConfiguration();
        if (trickplayMode || isCatchingUp()) {
            switch (config.speedupMode) {
                case SEEK:
                    if (!(apiDelegate instanceof SeekMode)) {
                        newApi = new SeekMode(apiDelegate);
                    }
                    break;
                case DECODER:
                    if (!(apiDelegate instanceof DecoderMode)) {
                        newApi = new DecoderMode(apiDelegate);
                    }
                    break;
                default:
                    break;
            }
        } else {
            if (!(apiDelegate instanceof DefaultAPI)) {
                newApi = new DefaultAPI();
            }
        }
        if (newApi != null) {
            apiDelegate.detach(this,false);
            apiDelegate = newApi;
            apiDelegate.attach(this);
        }

        // The selector receives the configuration only in explicit trick-play mode; catch-up alone
        // passes null.
        ExtendedTrackSelector selector = trackSelector.get();
        if (selector != null) {
            selector.setTrickplayConfiguration(trickplayMode ? config : null);
        }

        // Applied on every call, including after switching back to DefaultAPI, so the delegate
        // always sees the latest settings.
        apiDelegate.applyTrickPlayConfig(config);
    }

    public float getSpeed() {
        return playbackSpeed;
    }

    /**
     * Sets a MaxVideoSize filter that replaces the currently configured video filter if any.
     *
     * @param maxVideoSize the max width and max height of the decoded video or NULL to remove the filter
     */
    public void setMaxVideoSizeFilter(@Nullable Point maxVideoSize) {
        // A null size resets the video filter to PlayerSDK.VIDEO_FILTER and clears the ad filter
        // entirely.
        if (maxVideoSize == null) {
            this.setVideoFilterConfiguration(null, null);
        } else {
            // The ad filter is capped too, but only if one already exists; for Point(1280, 720)
            // both filters get maxWidth 1280 and maxHeight 720 with the viewport filter turned
            // off.
            if (adsFilterConfiguration != null) {
                adsFilterConfiguration = new VideoFilterConfiguration.Builder(adsFilterConfiguration)
                        .maxWidth(maxVideoSize.x)
                        .maxHeight(maxVideoSize.y)
                        .enableViewportFilter(false)
                        .get();
            }
            setVideoFilterConfiguration(new VideoFilterConfiguration.Builder(videoFilterConfiguration)
                            .maxWidth(maxVideoSize.x)
                            .maxHeight(maxVideoSize.y)
                            .enableViewportFilter(false)
                            .get(),
                    adsFilterConfiguration);
        }
    }

    public void setVideoFilterConfiguration(@Nullable VideoFilterConfiguration configuration,
                                            @Nullable VideoFilterConfiguration adConfiguration) {
        // The values are stored even without a selector; a null configuration falls back to
        // PlayerSDK.VIDEO_FILTER, while a null ad configuration is kept as null.
        this.videoFilterConfiguration =
                configuration == null ? PlayerSDK.VIDEO_FILTER : configuration;
        this.adsFilterConfiguration = adConfiguration;
        ExtendedTrackSelector selector = this.trackSelector.get();
        if (selector != null) {
            selector.setVideoFilter(this.videoFilterConfiguration, adConfiguration);
        }
    }

    /**
     * Goes to the selector when one exists, otherwise joins the pending list; a LinkedList keeps
     * duplicates, so adding the same filter twice queues it twice.
     */
    public void addPlayerModelFilter(@NonNull PlayerModelFilter playerModelFilter) {
        ExtendedTrackSelector selector = this.trackSelector.get();
        if (selector != null) {
            selector.addPlayerModelFilter(playerModelFilter);
        } else {
            if (pendingPlayerModelFilters == null) {
                pendingPlayerModelFilters = new LinkedList<>();
            }
            pendingPlayerModelFilters.add(playerModelFilter);
        }
    }

    public void removePlayerModelFilter(@NonNull PlayerModelFilter playerModelFilter) {
        ExtendedTrackSelector selector = this.trackSelector.get();
        if (selector != null) {
            selector.removePlayerModelFilter(playerModelFilter);
        } else if (pendingPlayerModelFilters != null) {
            this.pendingPlayerModelFilters.remove(playerModelFilter);
        }
    }

    /**
     * Sets the playback speed through the {@link TrickplayConfiguration}. Any speed other than 1
     * enables trickplay mode.
     *
     * @param newSpeed if 1 then the playback speed will be reset.
     */
    public void setSpeed(float newSpeed) {
        // Copies the current configuration with only the speed changed; if the copy fails
        // validation, the method returns with nothing changed.
        TrickplayConfiguration config =
                new TrickplayConfiguration.Builder(this.trickplayConfiguration)
                        .speed(newSpeed).get();
        if (!setTrickplayConfiguration(config)) {
            return;
        }
        // Any speed other than exactly 1.0 turns on trick-play mode, which also stops catch-up
        // speeding.
        enableTrickplayMode(newSpeed != 1.0f);
        final DashCallbackListener listener = dashCallbackListener.get();
        if (listener != null) {
            // The DASH callback listener is re-enabled when getSpeed reports 1, otherwise it
            // follows keepDashEventCallbackEnabled of the stored configuration.
            if (getSpeed() == 1.0f) {
                // We are back at speed 1, we can enable the listener
                listener.setEnabled(true);
            } else {
                listener.setEnabled(trickplayConfiguration.keepDashEventCallbackEnabled);
            }
        }
    }

    /**
     * Adds a sideloaded subtitle track.
     *
     * @param url      the url of the subtitle track.
     * @param mimeType the mime type of the subtitle file that needs to be added.
     * @param language language of the subtitle file that needs to be added.
     * @param label    label of the subtitle file that needs to be added.
     */
    public void addSubtitleTrack(@NonNull String url, @NonNull String mimeType,
                                 @Nullable String language, @Nullable String label) {
        SubtitleTrack t = new SubtitleTrack();
        t.setUrl(url);
        t.setMimeType(mimeType);
        t.setLanguage(language);
        t.setName(label);
        addSubtitleTrack(t);
    }

    /**
     * Tracks added here are flagged as sideloaded before they reach the player model.
     */
    private void addSubtitleTrack(@NonNull SubtitleTrack subtitleTrack) {
        subtitleTrack.setSideloaded(true);
        playerModel.addSubtitleTrack(subtitleTrack);
    }

    public void addThumbnailTrack(ThumbnailDataTrack thumbnailDataTrack) {
        playerModel.addThumbnailTrack(thumbnailDataTrack);
    }

    /**
     * Returns the subtitle tracks of the player model.
     *
     * @return the list of subtitle tracks
     */
    @NonNull
    public List<SubtitleTrack> getSubtitleTracks() {
        return playerModel.getSubtitleTracks();
    }

    /**
     * Returns the currently selected subtitle track, this is null if no subtitle is selected
     *
     * @return the currently selected subtitle track
     */
    @Nullable
    public SubtitleTrack getSubtitleTrack() {
        return selectedSubtitleTrack;
    }

    /**
     * Sets the given subtitle track as active. Has no effect while no track selector is available
     * or while an advert is playing.
     *
     * @param subtitleTrack the subtitle track to display or NULL to disable subtitles.
     */
    public void setSubtitleTrack(@Nullable SubtitleTrack subtitleTrack) {
        ExtendedTrackSelector selector = this.trackSelector.get();
        // Ignored during adverts or before a selector exists; the local selection changes only
        // when the override is sent.
        if (selector != null && !adInterfaceImpl.isPlaying()) {
            selector.setSubtitleTrackOverride(subtitleTrack);
            this.selectedSubtitleTrack = subtitleTrack;
        }
        // Logs whatever is selected after the call, which is the previous track when the request
        // was ignored.
        if (selectedSubtitleTrack != null) {
            Log.i("PlayerController",
                    "Subtitle :  Mime Type:" + selectedSubtitleTrack.getMimeType() + " Language:" + selectedSubtitleTrack.getLanguage() + " Label:" + selectedSubtitleTrack.getLabel());

        }
    }

    /**
     * Sets the subtitle styling
     *
     * @param subtitlesStyle the style information
     */
    public void setSubtitlesStyle(@Nullable SubtitlesStyle subtitlesStyle) {
        // Stored in a volatile field so any thread can set it; the observer is only ever notified
        // on the main handler's thread, directly when isOnHandlerThread reports that thread,
        // otherwise through a post.
        this.subtitlesStyle = subtitlesStyle;
        if (isOnHandlerThread(mainHandler)) {
            applySubtitlesStyle();
        } else {
            mainHandler.post(this::applySubtitlesStyle);
        }
    }

    @MainThread
    private void applySubtitlesStyle() {
        // Reads the volatile observer once so a concurrent change cannot swap it between the null
        // check and the call.
        SubtitlesStyleObserver styleObserver = this.subtitlesStyleObserver;
        if (styleObserver != null) {
            styleObserver.onStyleChange(subtitlesStyle);
        }
    }

    /**
     * Returns the subtitle style information if it was previously set.
     *
     * @return the style configuration object
     */
    @Nullable
    public SubtitlesStyle getSubtitlesStyle() {
        return this.subtitlesStyle;
    }

    @Nullable
    public AudioTrack getAudioTrack() {
        return selectedAudioTrack;
    }

    /**
     * Overrides the current audio track. Has no effect while no track selector is available or
     * while an advert is playing.
     *
     * @param audioTrack the new audio track.
     */
    public void setAudioTrack(@Nullable AudioTrack audioTrack) {
        ExtendedTrackSelector selector = trackSelector.get();
        // Same gating as subtitle selection: ignored during adverts or without a selector, and
        // only then is the local selection kept.
        if (selector != null && !adInterfaceImpl.isPlaying()) {
            selector.setAudioTrackOverride(audioTrack);
            this.selectedAudioTrack = audioTrack;
        }
    }

    /**
     * Returns the current list of available audio representations.
     *
     * @return audio tracks
     */
    @NonNull
    public List<AudioTrack> getAudioTracks() {
        return playerModel.getAudioTracks();
    }

    /**
     * Returns the current list of available thumbnail tracks.
     *
     * @return thumbnail tracks
     */
    @NonNull
    public List<ThumbnailDataTrack> getThumbnailTracks() {
        return playerModel.getThumbnailDataTracks();
    }

    @Nullable
    public VideoTrack getVideoTrack() {
        return this.selectedVideoTrack;
    }

    /**
     * Overrides the current video track. Has no effect while no track selector is available or
     * while an advert is playing.
     *
     * @param videoTrack the video track, or NULL
     */
    public void setVideoTrack(@Nullable VideoTrack videoTrack) {
        ExtendedTrackSelector selector = trackSelector.get();
        // Same gating as the other track setters, so getVideoTrack may still return the earlier
        // track after an ignored call.
        if (selector != null && !adInterfaceImpl.isPlaying()) {
            selector.setVideoTrackOverride(videoTrack);
            this.selectedVideoTrack = videoTrack;
        }
    }

    /**
     * Overrides the current video track with the given quality.
     *
     * @param videoTrack the video track, or NULL
     * @param quality    the quality of the video, or NULL
     */
    public void setVideoTrack(@Nullable VideoTrack videoTrack,
                              @Nullable VideoTrackQuality quality) {
        setVideoTrack(videoTrack, quality, false);
    }

    /**
     * Keeps exactly one DashCallbackListener registered as a metadata listener while DASH event
     * callbacks are enabled for DASH content, and unregisters and clears it otherwise; timeouts
     * come from the network configuration.
     */
    private void setupDashCallback(@NonNull PlayerConfig config) {
        // content type 0 is DASH
        if (config.enableDashEventCallback &&
                config.contentType == 0) {
            DashCallbackListener callbackListener = dashCallbackListener.get();
            if (callbackListener == null) {
                callbackListener = new DashCallbackListener(
                        config.networkConfiguration.dashCallbackConnectionTimeoutMs,
                        config.networkConfiguration.dashCallbackReadTimeoutMs,
                        this);
                addMetadataListener(callbackListener);
                dashCallbackListener.set(callbackListener);
            }
        } else {
            DashCallbackListener callbackListener = dashCallbackListener.get();
            if (callbackListener != null) {
                removeMetadataListener(callbackListener);
                callbackListener = null;
                dashCallbackListener.set(callbackListener);
            }
        }
    }

    /**
     * Creates and registers the listener only once; repeated calls reuse the existing one.
     */
    private void enableEventMetadataListener() {
        EventMetadataListener listener = eventMetadataListener.get();
        if (listener == null) {
            listener = new EventMetadataListener(this);
            addMetadataListener(listener);
            eventMetadataListener.set(listener);
        }
    }

    /**
     * Unregisters the listener and clears the reference so a later enable creates a fresh one.
     */
    private void disableEventMetadataListener() {
        EventMetadataListener listener = eventMetadataListener.get();
        if (listener != null) {
            removeMetadataListener(listener);
            eventMetadataListener.set(null);
        }
    }

    /*
     * Holds the state of one playback session and exposes it through getters and setters over a player
     * that may not exist yet: each getter reads the AtomicReference-held player, load control or
     * configuration and falls back to a fixed default (0, -1, null, an empty list) when it is unset.
     * Track and quality choices are written into the AbrConfiguration and the ExtendedTrackSelector,
     * and are also kept as snapshots. getPlayerConfig merges those snapshots, the current position and
     * the settings back into the opened PlayerConfig, so playback can be rebuilt where it left off.
     * open(Bundle) notifies attached components, turns the bundle into a PlayerConfig and hands off to
     * open(PlayerConfig). Analytics sessions live in the shared component list, and
     * setAnalyticsSession swaps and releases them.
     */

    /**
     * In auto mode the chosen quality's index within the track becomes the initial selection,
     * passed with false as its second argument; if the quality is absent, indexOf gives -1.
     * Otherwise the quality's format becomes the manual selection, and a null quality clears it.
     * The track override is applied and then kept in selectedVideoTrack, so getPlayerConfig can
     * restore it.
     */
    private void setVideoTrack(@Nullable VideoTrack track, @Nullable VideoTrackQuality manualQuality, boolean auto) {
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector == null) {
            return;
        }

        // Ignore for now in the case of ad playback
        if (adInterfaceImpl.isPlaying()) {
            return;
        }

        // Update ABR configuration with these new parameters
        AbrConfiguration.Builder builder = getAbrConfiguration().update();
        if (auto) {
            int initialTrackSelection = track.getQualities().indexOf(manualQuality);
            if (initialTrackSelection == -1) {
                initialTrackSelection = -1;
            }
            builder.initialTrackSelection(initialTrackSelection, false);
        } else {
            builder.manualSelection(manualQuality == null ? null : manualQuality.getFormat());
        }
        setAbrConfiguration(builder.get());
        trackSelector.setVideoTrackOverride(track);
        selectedVideoTrack = track;
    }

    /**
     * Returns the current timeline of the content which contains most of content related information.
     *
     * @return the current timeline
     */
    @NonNull
    public com.branovex.android.player.models.Timeline getTimeline() {
        // Delegates to the timeline manager, which holds all the timeline data.
        return timelineManager.getPrestoTimeline();
    }

    /**
     * Internal getter for the timeline manager
     *
     * @return the timeline manager
     */
    @NonNull
    TimelineManager getTimelineManager() {
        return timelineManager;
    }

    @NonNull
    public List<VideoTrack> getVideoTracks() {
        return playerModel.getVideoTracks();
    }

    @NonNull
    public List<VideoTrackQuality> getVideoQualities() {
        // With no current video track the result is an empty immutable list rather than null.
        VideoTrack videoTrack = getVideoTrack();
        if (videoTrack == null) {
            // Empty list
            return Collections.emptyList();
        }
        return videoTrack.getQualities();
    }

    @Nullable
    public VideoTrackQuality getVideoQuality() {
        // Read from the player model, not from the ABR configuration, so it reflects what the
        // model last recorded.
        return playerModel.getCurrentVideoQuality();
    }

    /**
     * Sets the video quality
     *
     * @param videoQuality null for automatic quality selection, the quality to select otherwise
     */
    public void setVideoQuality(@Nullable final VideoTrackQuality videoQuality) {
        // Does nothing when there is no track selector or while an ad is playing.
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector == null) {
            return;
        }
        // Ignore for now in the case of ad playback
        if (adInterfaceImpl.isPlaying()) {
            return;
        }
        // Clears the initial selection (-1) and sets the manual format, or null for automatic
        // mode. The refresh then makes the selector apply the new configuration at once; without
        // it the change would wait for the next selection.
        setAbrConfiguration(this.getAbrConfiguration().update()
                .initialTrackSelection(-1, false)
                .manualSelection(videoQuality == null ? null : videoQuality.getFormat())
                .get());
        trackSelector.refresh();
    }


    /**
     * Gets the current video selection mode
     *
     * @return -1 if the video quality will be selected automatically, -2 if a fixed quality is selected
     */
    public int getVideoQualityMode() {
        // -2 means fixed. Example: keepInitialSelection true with initialTrackSelection 2 gives
        // -2. With no kept initial selection but a manual format that matches one of the current
        // track's qualities, the result is also -2. A manual format that matches none of them, or
        // none at all, gives -1.
        AbrConfiguration abrCfg = getAbrConfiguration();
        if (abrCfg.keepInitialSelection && abrCfg.initialTrackSelection != -1) {
            return -2;
        } else if (abrCfg.manualSelection != null) {
            Format manualSelection = abrCfg.manualSelection;
            List<VideoTrackQuality> qualities = getVideoQualities();
            for (VideoTrackQuality videoTrackQuality : qualities) {
                Format vf = videoTrackQuality.getFormat();
                if (VideoTrackSelection.matches(manualSelection, vf)) {
                    return -2;
                }
            }
        }
        return -1;
    }

    @NonNull
    public AbrConfiguration getAbrConfiguration() {
        // Lazily stores a default configuration, so this never returns null, even after
        // setAbrConfiguration(null).
        AbrConfiguration abrConfiguration = this.abrConfiguration.get();
        if (abrConfiguration == null) {
            abrConfiguration = new AbrConfiguration.Builder().get();
            this.abrConfiguration.set(abrConfiguration);
        }
        return abrConfiguration;
    }

    /**
     * Returns the maximum video size of the current video filter configuration.
     */
    @NonNull
    public Point getVideoSizeFilter() {
        // Builds a new Point on each call from the filter's max width and height.
        return new Point(videoFilterConfiguration.maxWidth, videoFilterConfiguration.maxHeight);
    }

    /**
     * Returns the current {@link VideoFilterConfiguration}
     *
     * @return current VideoFilterConfiguration
     */
    @NonNull
    public VideoFilterConfiguration getVideoFilterConfiguration() {
        return videoFilterConfiguration;
    }

    /**
     * Passing null resets to the default on the next getAbrConfiguration call. Changes made here
     * are not pushed to the track selector; setVideoQuality calls refresh for that.
     */
    public void setAbrConfiguration(@Nullable AbrConfiguration abrConfiguration) {
        this.abrConfiguration.set(abrConfiguration);
    }

    void resetBandwidthEstimation() {
        // Delegates to the wrapped bandwidth meter.
        bandwidthMeterWrapper.resetEstimation();
    }


    @NonNull
    public MediaCodecSelector getMediaCodecSelector() {
        // Created on first use and reused afterwards.
        if (mediaCodecSelector == null) {
            mediaCodecSelector = new DefaultMediaCodecSelector();
        }
        return mediaCodecSelector;
    }

    /**
     * Example: a selected track gives its original group index. With no track, the result is the
     * configured index (say 1) before the first track selection completes, and -1 after it.
     */
    private int getSelectedGroupIndex(Track track, int original) {
        if (track != null) {
            return track.getOriginalGroupIndex();
        } else {
            return firstTrackSelectionCompleted ? -1 : original;
        }
    }


    /**
     * Same rule as getSelectedGroupIndex, applied to the track index inside the group.
     */
    private int getSelectedTrackIndex(Track track, int original) {
        if (track != null) {
            return track.getOriginalTrackIndex();
        } else {
            return firstTrackSelectionCompleted ? -1 : original;
        }
    }

    /**
     * Returns null until a config has been opened. Otherwise it layers the live state over the
     * opened config: position, track snapshots, autoPlay from isPlaying, volume and every
     * sub-configuration. A player rebuilt from the result resumes with the same choices.
     */
    @Nullable
    public PlayerConfig getPlayerConfig() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        if (originalPlayerConfig == null) {
            return null;
        }

        // The audio track saved before a speed change takes precedence over the currently selected
        // one.
        final AudioTrack audioTrack = selectedAudioTrackBeforeSpeedChange != null ? selectedAudioTrackBeforeSpeedChange : selectedAudioTrack;

        final VideoTrack videoTrack = selectedVideoTrack;
        // When isVideoOutputAllowed rejects the model, the originally configured video group index
        // is kept as is.
        int videoTrackGroupIndex = isVideoOutputAllowed(playerModel) ? getSelectedGroupIndex(videoTrack, originalPlayerConfig.videoTrackGroupIndex) : originalPlayerConfig.videoTrackGroupIndex;

        PlayerConfig.Builder builder = originalPlayerConfig.buildUpon()
                .positionUs(getPosition())
                .audioTrackGroupIndex(getSelectedGroupIndex(audioTrack, originalPlayerConfig.audioTrackGroupIndex))
                .audioTrackIndex(getSelectedTrackIndex(audioTrack, originalPlayerConfig.audioTrackIndex))
                .subtitlesTrackGroupIndex(getSelectedGroupIndex(selectedSubtitleTrack, originalPlayerConfig.subtitlesTrackGroupIndex))
                .subtitlesTrackIndex(getSelectedTrackIndex(selectedSubtitleTrack, originalPlayerConfig.subtitlesTrackIndex))
                .autoPlay(isPlaying())
                .volume(getVolume())
                .videoTrackGroupIndex(videoTrackGroupIndex)
                .analyticsSessionType(analyticsSessionType)
                .abrConfiguration(getAbrConfiguration())
                .bufferConfiguration(getBufferConfiguration())
                .liveConfiguration(getLiveConfiguration())
                .networkConfiguration(getNetworkConfiguration())
                .videoFilterConfiguration(getVideoFilterConfiguration())
                .enableTrickplayMode(trickplayMode)
                .trickplayConfiguration(getTrickplayConfiguration());

        // Legacy support for VIDEO_SIZE_FILTER_AUTO. If it was set to automatic don't change it.
        if (!SdkConsts.VIDEO_SIZE_FILTER_AUTO.equals(originalPlayerConfig.videoSizeFilter)) {
            // The current max size overrides the stored filter only when the original config did
            // not ask for automatic sizing.
            builder.videoSizeFilter(getVideoSizeFilter());
        }
        return builder.get();
    }

    @Nullable
    public String getOfflinePath() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        if (originalPlayerConfig == null) {
            return null;
        }
        if (originalPlayerConfig.downloadFolder == null || originalPlayerConfig.contentUrl == null) {
            return null;
        }
        String downloadPath = originalPlayerConfig.downloadFolder.startsWith("file://") ? originalPlayerConfig.downloadFolder : "file://" + originalPlayerConfig.downloadFolder;
        return originalPlayerConfig.contentUrl.startsWith(downloadPath) ? downloadPath : null;
    }

    public long getPreBufferTime() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // With no player, 0 is returned.
            return 0;
        } else {
            // The player reports its buffered position in milliseconds; multiplying by 1000 gives
            // microseconds.
            return player.getBufferedPosition() * 1000;
        }
    }

    public int getBufferSizeBytes() {
        BranovexLoadControl loadControl = this.loadControl.get();
        if (loadControl == null || loadControl.getAllocator() == null) {
            // -1 signals that there is no load control or allocator to ask.
            return -1;
        } else {
            return loadControl.getAllocator().getTotalBytesAllocated();
        }
    }

    public long getBufferSizeTime() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            return 0;
        } else {
            // The buffered position, converted to microseconds, minus the current playback
            // position.
            return (player.getBufferedPosition() * 1000) - getPosition();
        }
    }

    /**
     * In contrast to {@link #getPreBufferTime()} this method converts the buffered position in microseconds
     *
     * @return buffered position in microseconds as seen by the underlying media pipeline
     */
    public long getBufferedPosition() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // With no player, 0 is returned.
            return 0;
        } else {
            return TimeUtils.ms2us(player.getBufferedPosition());
        }
    }

    /**
     * Returns the percentage of the media in the buffer.
     */
    public int getBufferedPercentage() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // With no player, 0 is returned.
            return 0;
        } else {
            return player.getBufferedPercentage();
        }
    }

    public int getMaxBufferSizeBytes() {
        BranovexLoadControl loadControl = this.loadControl.get();
        if (loadControl == null || loadControl.getAllocator() == null) {
            // Returns -1 when there is no allocator, even though the value read is the load
            // control's target buffer size.
            return -1;
        } else {
            return loadControl.getTargetBufferSize();
        }
    }

    /**
     * Returns the current audio attributes
     *
     * @return the audio attributes
     */
    @NonNull
    public AudioAttributes getAudioAttributes() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // Falls back to the default attributes when there is no player or no audio component.
            return AudioAttributes.DEFAULT;
        } else {
            return player.getAudioComponent() == null ? AudioAttributes.DEFAULT : player.getAudioComponent().getAudioAttributes();
        }
    }

    public long getBackBufferTime() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            return 0;
        } else {
            // Back-buffered position in milliseconds, scaled to microseconds.
            return player.getBackBufferedPosition() * 1000;
        }
    }

    public boolean isPlaying() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // With no player, false is returned.
            return false;
        } else {
            // Playing unless ended (state 4) or playback is suppressed (reason other than 0)
            return player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED && player
                    .getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE;
        }
    }

    public boolean isSeeking() {
        // Returns the flag as stored; this code only reads it.
        return seeking;
    }

    public boolean isPlayWhenReady() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        // An explicit playWhenReady value wins. Otherwise the opened config's autoPlay is used,
        // and false when nothing has been opened.
        if (playWhenReady != null) {
            return playWhenReady;
        }
        return (originalPlayerConfig != null && originalPlayerConfig.autoPlay);
    }

    public long getDuration() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            return -1L;
        } else {
            // Content duration in milliseconds; any negative value, such as an unknown duration,
            // becomes -1, and otherwise it is scaled to microseconds.
            long duration = player.getContentDuration();
            // Make sure that we return sane results
            return duration < 0 ? -1L : duration * 1000;
        }
    }

    public long getSeekRangeEndUs() {
        ExoPlayer player = this.player.get();
        // Reads the duration of the current window of the player's timeline. With no player or an
        // empty timeline it returns the library's unset-time value, Long.MIN_VALUE + 1.
        if (player != null) {
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                timeline.getWindow(player.getCurrentWindowIndex(), window);
                return window.getDurationUs();
            }
        }
        return C.TIME_UNSET;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        // The value is cached first, so a volume set before the player exists is still reported by
        // getVolume and saved into getPlayerConfig.
        this.volume = volume;
        ExoPlayer player = this.player.get();
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Nullable
    public String getPath() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        // Content URL of the opened config, or null before anything is opened.
        return originalPlayerConfig == null ? null : originalPlayerConfig.contentUrl;
    }

    @Nullable
    public Uri getEffectiveUrl() {
        return effectiveUrl.get();
    }

    @NonNull
    public State getPlayerState() {
        // Coarse state only; see getPlaybackState for the state machine's view.
        return playerState;
    }

    @NonNull
    public PlaybackState getPlaybackState() {
        return playbackStateMachine.getState();
    }

    @Nullable
    public ExoPlayer getPlayer() {
        // Null until a player exists.
        return player.get();
    }

    public boolean isLoopingEnabled() {
        // Returns the stored flag.
        return loopingEnabled;
    }

    public void setLoopingEnabled(boolean loopingEnabled) {
        this.loopingEnabled = loopingEnabled;
    }

    @Nullable
    DrmLicenseManager getDrmSessionManager(TrackRendererPlugin.Type requestedType) {
        // The first manager whose type matches or is Other wins, so an Other manager earlier in
        // the list hides a type-specific one that comes later.
        for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
            TrackRendererPlugin.Type type = drmLicenseManager.getTrackType();
            if (type == requestedType || type == TrackRendererPlugin.Type.Other) {
                return drmLicenseManager;
            }
        }
        return null;
    }

    @Nullable
    public AnalyticsSession getAnalyticsSession() {
        // May be a proxy that wraps several sessions.
        return analyticsSession.get();
    }

    /**
     * Sets a new analytics session
     *
     * @param analyticsSession the new analytics session or null if it can be removed.
     */
    public void setAnalyticsSession(@Nullable AnalyticsSession analyticsSession) {
        // Old analytics components are removed from the component list and kept as release
        // candidates. The new session, or each session inside a proxy, is then added and struck
        // from the candidates, so re-passing a current session does not release it. Whatever is
        // left is released.
        if (analyticsSession != null) {
            HashSet<AnalyticsSession> analyticsSessionsToRelease = new HashSet<>();
            // Removes an existing analytics component from the list first and keeps them as possible
            // candidates for cleanup
            for (int i = playerControllerComponents.size() - 1; i >= 0; i--) {
                if (playerControllerComponents.get(i) instanceof AnalyticsSession) {
                    analyticsSessionsToRelease.add((AnalyticsSession) playerControllerComponents.get(i));
                    playerControllerComponents.remove(i);
                }
            }

            if (analyticsSession instanceof AnalyticsSessionProxy) {
                // We are adding more than one analytics component in a controlled manner by using
                // the proxy implementation
                List<AnalyticsSession> newSessions = ((AnalyticsSessionProxy) analyticsSession).getSessions();
                if (newSessions != null) {
                    for (AnalyticsSession component : ((AnalyticsSessionProxy) analyticsSession).getSessions()) {
                        playerControllerComponents.add(component);
                        // Make sure that we are not releasing this one
                        analyticsSessionsToRelease.remove(component);
                    }
                }
            } else {
                playerControllerComponents.add(analyticsSession);
                // Make sure that we are not releasing this one
                analyticsSessionsToRelease.remove(analyticsSession);
            }

            // Release all components that have been removed
            for (AnalyticsSession component : analyticsSessionsToRelease) {
                component.release();
            }
        } else {
            // We try to cleanly detach all analytics components
            for (int i = playerControllerComponents.size() - 1; i >= 0; i--) {
                PlayerControllerPlugin.Component component = playerControllerComponents.get(i);
                if (component instanceof AnalyticsSession) {
                    ((AnalyticsSession) component).detachFromController();
                }
            }
        }
        // Always allow the analytics component to be reset to null
        this.analyticsSession.set(analyticsSession);
    }

    /**
     * Allows you to add additional meta data to any bundle created. Only valid for this player
     * controller.
     *
     * @return null in case it is not set
     */
    @Nullable
    public AnalyticsMetaData getAnalyticsMetaData() {
        return analyticsMetaData;
    }

    /**
     * Stored as given; not checked for null here.
     */
    public void setAnalyticsMetaData(@NonNull AnalyticsMetaData analyticsMetaData) {
        this.analyticsMetaData = analyticsMetaData;
    }

    public void open(@NonNull Bundle bundle) {
        // Requires either a non-empty INTENT_URL or an INTENT_ADVERTS_DATA parcelable; a bundle
        // with neither throws before any component is called.
        if (bundle == null || (bundle.getString("INTENT_URL", "").isEmpty() && bundle.getParcelable("INTENT_ADVERTS_DATA") == null)) {
            throw new IllegalArgumentException("Bundle is null or no content url has been provided");
        }

        // Allows all plugins to delegate the open function to the PlayerController
        for (PlayerControllerPlugin.Component plugin : playerControllerComponents) {
            if ((plugin instanceof AnalyticsSession) && disableAnalytics) {
                continue;
            }
            try {
                plugin.onOpenBundle(this, bundle);
            } catch (Exception e) {
                Log.e("PlayerController", "Error while delegating open bundle to player controller component for " + plugin.getClass() + ": " + e.getMessage(), e);
            }
        }

        PlayerConfig playerConfig = new PlayerConfig.Builder(bundle).get();

        // Set-up secondary display
        setSecondaryDisplay(bundle.getInt("INTENT_SECONDARY_DISPLAY", getSecondaryDisplay()));

        // The content filter for HD content
        setHdPlaybackEnabled(bundle.getInt("INTENT_HD_CONTENT_FILTER", hdContentFilter));

        // Secondary display and HD filter are set first, so they are already in place when the
        // config is opened.
        open(playerConfig);
    }

    public void open(@NonNull final PlayerConfig playerConfig) {
        // Forwards with a null second argument.
        open(playerConfig, null);
    }

    private static void setDrmCrashlogInfo(PlayerConfig playerConfig) {
        // Only that configuration type is recorded. Each DRM type that resolves to null is written
        // as null, while the device security level is always written.
        if (playerConfig.drmConfiguration instanceof DrmTodayConfiguration) {
            DrmTodayConfiguration cfg = (DrmTodayConfiguration) playerConfig.drmConfiguration;
            Drm drm = cfg.resolvedDrm();
            Drm audioDrm = cfg.resolvedAudioDrm();
            Crashlog.set("CL-DRM-Type", drm == null ? null : drm.toString());
            Crashlog.set("CL-DRM-Audio-Type", audioDrm == null ? null : cfg.resolvedAudioDrm().toString());
            Crashlog.set("CL-DRM-Device-Level", cfg.getSecurityLevel().toString());
        }
    }

    /**
     * Returns a unique id of this player controller
     *
     * @return the unique id
     */
    @NonNull
    public String getIdHashCode() {
        // The value set for this controller, returned unchanged.
        return idHashCode;
    }

    /*
     * Runs one playback session at a time, taking it through open and release. open checks a config
     * and records it as the current one, resets per-session state, applies its settings, and then
     * hands off to preparePlayer. Release tears that state down again. When the config asks for it,
     * release keeps the player, track selector, load control, renderer containers and config in
     * pending resources for reuse. A semaphore stops open from running during a release, and a
     * non-null current config marks a session as open. Plugin components are told about open and
     * destroy, and analytics components are skipped when analytics is disabled.
     */

    /*
     * Per-session fields are reset in releaseInternal, and the controller-wide ones are reset in
     * destroy. A maintainer adding a field should clear it in the matching place.
     */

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
        lastReportedPositionMs = C.TIME_UNSET;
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

    /*
     * PlayerController ties one ExoPlayer instance to its track renderers, DRM license managers,
     * component views and configuration objects. Setters store values on the controller, and if a
     * player or load control already exists they push the new values into it right away. The player,
     * load control, data source factory and opened config live in AtomicReferences. A null player
     * reference means no player exists yet or it has been released, so most methods check it first.
     * Renderer changes go out by track type, and saveState writes a Bundle that openState passes back
     * to open.
     */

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
                    if (trackType != C.TRACK_TYPE_AUDIO && trackType != C.TRACK_TYPE_VIDEO) {
                        continue;
                    }
                    // Example: with audioFeedYieldEnabled true and videoFeedYieldEnabled false, a
                    // type 1 renderer gets true and a type 2 renderer gets false.
                    final boolean yieldEnabled = trackType == C.TRACK_TYPE_AUDIO ? audioFeedYieldEnabled : videoFeedYieldEnabled;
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
                // C.TIME_UNSET marks an unset time
                if (suggested != C.TIME_UNSET) {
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
                if (container.renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
                    nativeWindowMessage = player.createMessage(container.renderer).setType(Renderer.MSG_SET_VIDEO_OUTPUT).setPayload(surface).send();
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
                if (container.renderer.getTrackType() == C.TRACK_TYPE_VIDEO || container.renderer.getTrackType() == C.TRACK_TYPE_AUDIO) {
                    player.createMessage(container.renderer).setType(Renderer.MSG_SET_AUDIO_SESSION_ID).setPayload(tunnelingEnabledId).send();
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
    public void registerDrmSessionManager(@NonNull DrmLicenseManager drmSessionManager) {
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
     * Same as getLiveEdgeUs(true), so the configured safety margin is included.
     */
    public long getLiveEdgeUs() {
        return getLiveEdgeUs(true);
    }

    /**
     * If applyOffset is true, the value returned will reflect the user configured safety margin.
     */
    public long getLiveEdgeUs(boolean applyOffset) {
        // C.TIME_UNSET marks an unset time
        long liveEdge = C.TIME_UNSET;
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
            if (rendererContainer.renderer.getTrackType() == C.TRACK_TYPE_TEXT) {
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

    /*
     * Sets up one playback session once its track renderers are available. onRenderers collects the
     * renderer containers and builds or reuses a track selector, load control and ExoPlayer, taking
     * reusable ones from pendingResources. It attaches listeners, DRM key groups and the surface, then
     * either prepares the media source directly or waits for the ad loader to supply one. Track
     * selection callbacks from the selector come back into this class, which updates the selected and
     * activated tracks and fires the PlayerListeners events. The openCounter value ties DRM key groups
     * and player event listeners to the current open.
     */

    /*
     * The central class of the PlayerSDK that manages an individual playback session
     */

  /**
   * Tells each BranovexDrmSessionManager which key IDs belong to the selected model. Managers of
   * type Other get both video and audio keys. Video or Audio managers get their own type's keys
   * only when PlayerSDK.FORCE_SINGLE_DRM_SESSION is set, and otherwise get nothing here. Example:
   * an Other manager and a model with two video qualities, each with one scheme data holding key
   * IDs, leads to two addGroupWithKeys calls on the same group.
   */
  private void setKeyIdsToDrmSessionManagers(@NonNull ExtendedTrackSelector.ModelSelection selectedPlayerModel) {
    for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
      if (drmLicenseManager instanceof BranovexDrmSessionManager) {
        BranovexDrmSessionManager pluginDrmLicenseManager = (BranovexDrmSessionManager) drmLicenseManager;
        // The group id pairs the open counter with the model uid, so it differs whenever either of
        // them differs.
        Object groupIds = new Pair<>(openCounter, selectedPlayerModel.uid);
        if (pluginDrmLicenseManager.getTrackType() == TrackRendererPlugin.Type.Other ||
            (pluginDrmLicenseManager.getTrackType() == TrackRendererPlugin.Type.Video && PlayerSDK.FORCE_SINGLE_DRM_SESSION)) {
          // Add the keys to the group
          for (VideoTrack videoTrack : selectedPlayerModel.playerModel.getVideoTracks()) {
            for (VideoTrackQuality videoTrackQuality : videoTrack.getQualities()) {
              DrmInitData drmInitData = videoTrackQuality.getDrmInitData();

              if (drmInitData != null) {
                for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                  DrmInitData.SchemeData schemeData = drmInitData.get(i);
                  // Scheme data without key IDs, or with an empty array, adds no group.
                  if (schemeData.keyIds != null && schemeData.keyIds.length != 0) {
                    pluginDrmLicenseManager.addGroupWithKeys(groupIds, schemeData.keyIds);
                  }
                }
              }
            }
          }
        }

        // Same rule as for video: Other managers always, Audio managers only in forced
        // single-session mode.
        if (pluginDrmLicenseManager.getTrackType() == TrackRendererPlugin.Type.Other ||
            (pluginDrmLicenseManager.getTrackType() == TrackRendererPlugin.Type.Audio && PlayerSDK.FORCE_SINGLE_DRM_SESSION)) {
          // Add the keys to the group
          for (AudioTrack audioTrack : selectedPlayerModel.playerModel.getAudioTracks()) {
            DrmInitData drmInitData = audioTrack.getDrmInitData();
            if (drmInitData != null) {
              for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                DrmInitData.SchemeData schemeData = drmInitData.get(i);
                if (schemeData.keyIds != null && schemeData.keyIds.length != 0) {
                  pluginDrmLicenseManager.addGroupWithKeys(groupIds, schemeData.keyIds);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   *
   * @return true if at least one video is allowed to be output or no video track is found at all
   */
  private boolean isVideoOutputAllowed(@NonNull PlayerModel playerModel) {
    // A model without video tracks counts as allowed.
    if (playerModel.getVideoTracks().isEmpty()) {
      // Audio only is always allowed
      return true;
    }
    boolean outputAllowed = false;
    // Use allowed state of the track
    for (VideoTrack videoTrack : playerModel.getVideoTracks()) {
      // Trick-mode tracks never count, even if their output is allowed. Example: tracks [trick
      // allowed, normal not allowed] give false, because the loop ends with the second track's
      // result.
      outputAllowed = !videoTrack.isTrickModeTrack() && videoTrack.isOutputAllowed();
      if (outputAllowed) {
        break;
      }
    }
    return outputAllowed;
  }

  /**
   * Runs once the plugin has created the renderers. It builds the whole player pipeline in a fixed
   * order: view components, track selector, load control, track preferences and filters, the
   * player and its listeners, the surface, the ad loader, and finally the media source. Reused
   * objects from pendingResources replace newly built ones where they exist.
   */
  private synchronized void onRenderers(@NonNull final PlayerPlugin playerPlugin, @Nullable final ExtraParameters extraParameters,
                                        @NonNull List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers) {
    this.trackRendererContainers.addAll(trackRendererContainers);

    Renderer videoRenderer = null;
    // No break, so with several video renderers the last one is used; with none, null goes to the
    // track selection factory.
    for (int i = 0; i < trackRendererContainers.size(); i++) {
      if (trackRendererContainers.get(i).renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
        videoRenderer = trackRendererContainers.get(i).renderer;
      }
    }

    // View components are always prepared on the main thread, right away if already there,
    // otherwise by posting.
    if (isOnHandlerThread(mainHandler)) {
      preparePlayerViewComponents();
    } else {
      mainHandler.post(this::preparePlayerViewComponents);
    }

    final PlayerConfig config = this.originalPlayerConfig.get();
    if (config == null) {
      // No configuration available, nothing to set up
      return;
    }

    ExtendedTrackSelector trackSelector = null;
    VideoTrackSelection.Factory trackSelectionFactory = new VideoTrackSelection.Factory(this, videoRenderer);

    // If there was a trackSelector object, we reuse it
    ExtendedTrackSelector endSelector = (ExtendedTrackSelector) this.pendingResources.trackSelector.getAndSet(null);
    // No pending selector, so a new one is built with callbacks that read player state and DRM key
    // status from this controller.
    if (endSelector == null) {
      trackSelector = new ExtendedTrackSelector(getViewportSize(this.playerView),
          trackSelectionFactory,
          new ExtendedTrackSelector.PlayerInfoProvider() {
            @Override
            public int getCurrentPeriodIndexInCurrentWindow() {
              ExoPlayer player = PlayerController.this.player.get();
              // Before a player is set there is no period, so -1 is returned.
              if (player == null) {
                return -1;
              }
              return PlayerController.getCurrentPeriodIndexInCurrentWindow(player);
            }

            @NonNull
            @Override
            public KeyStatus getDrmKeyStatus(@NonNull VideoTrackQuality videoTrackQuality, @Nullable Format videoInputFormat) {
              // The first manager of type Video or Other decides the result, even when its answer
              // is Unknown after the fallback; without such a manager the status is Unknown.
              for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                  BranovexDrmSessionManager sessionManager = (BranovexDrmSessionManager) drmLicenseManager;
                  if (sessionManager.getTrackType() == TrackRendererPlugin.Type.Video || sessionManager.getTrackType() == TrackRendererPlugin.Type.Other) {
                    KeyStatus status = sessionManager.getVideoDrmKeyStatus(videoTrackQuality);
                    if (status == KeyStatus.Unknown && videoInputFormat != null) {
                      // We know about this quality, but it is unknown. This means we should check if the input format provides
                      // better insights.
                      status = sessionManager.getVideoDrmKeyStatus(videoInputFormat);
                    }
                    return status;
                  }
                }
              }
              return KeyStatus.Unknown;
            }
          }, new ExtendedTrackSelector.EventListener() {
        @Override
        public void onTrackSelectionActivated(@NonNull ExtendedTrackSelector.ModelSelection modelSelection) {
          // Ad selections change neither the stored tracks nor the state machine, and fire no
          // events.
          if (modelSelection.isAd) {
            // No need to activate an ad track here
            return;
          }
          firstTrackSelectionCompleted = true;
          // Worked out before migrateFromPlayerModel, so the comparison uses the model held before
          // this selection.
          boolean playerModelChanged = !PlayerController.this.playerModel.equals(modelSelection.playerModel);

          PlayerController.this.migrateFromPlayerModel(modelSelection.playerModel);

          // Store the new selections
          selectedVideoTrack = modelSelection.selectedVideoTrack;
          selectedAudioTrack = modelSelection.selectedAudioTrack;
          selectedSubtitleTrack = modelSelection.selectedSubtitleTrack;

          if (playerModelChanged) {
            playerListeners.firePlayerModelChanged();
          }
          // Compared with the previously activated tracks, which are updated only further down, so
          // each change event fires only when the track actually differs.
          if (!Util.areEqual(activatedVideoTrack, modelSelection.selectedVideoTrack)) {
            playerListeners.fireVideoTrackChanged(modelSelection.selectedVideoTrack);
          }
          if (!Util.areEqual(activatedAudioTrack, modelSelection.selectedAudioTrack)) {
            playerListeners.fireAudioTrackChanged(modelSelection.selectedAudioTrack);
          }
          if (!Util.areEqual(activatedSubtitleTrack, modelSelection.selectedSubtitleTrack)) {
            playerListeners.fireSubtitleTrackChanged(modelSelection.selectedSubtitleTrack);
          }
          // True only when no video track was selected and no non-trick video track allows output;
          // in that case an output-not-allowed error is fired.
          boolean videoOutputAllowed = modelSelection.selectedVideoTrack == null && !isVideoOutputAllowed(modelSelection.playerModel);
          if (videoOutputAllowed) {
            BranovexPlayerException error = createOutputNotAllowedException(null);
            playerListeners.fireError(error);
          }

          // Updated after the events, so the next activation compares against this selection.
          activatedVideoTrack = modelSelection.selectedVideoTrack;
          activatedAudioTrack = modelSelection.selectedAudioTrack;
          activatedSubtitleTrack = modelSelection.selectedSubtitleTrack;

          // The pause happens only in the output-blocked case and only when pause on HDMI
          // disconnect is configured.
          if (videoOutputAllowed && isPauseOnHdmiDisconnected()) {
            // If the video output is stopped (because of a HDMI connected that currently has a video
            // track in it that is not allowed) we pause if pause on HDMI disconnected option
            // has been specified by the user
            pause();
          }
          // The state machine is told the tracks are ready only after all selections and events
          // have been handled.
          playbackStateMachine.onTrackModelReady();
          startDispatchingPlaybackObservations();
        }

        @Override
        public void onTrackSelection(@NonNull ExtendedTrackSelector.ModelSelection modelSelection) {
          // We have selected different tracks, let the DrmSessionManagers know which keys they have to care for now
          setKeyIdsToDrmSessionManagers(modelSelection);
        }

        @Override
        public void onVideoKeyStatusChanged(List<VideoTrackQuality> qualities) {
          playerListeners.fireTrackKeyStatusChanged(qualities);
        }

        @Override
        public void onUnsupportedContent(int trackType, int filterReason) {
          // A track filtered out for a reason becomes a FilterException carrying the reason as
          // text.
          playerListeners.fireError(FilterException.create(trackType, filterReason, SdkConsts.filterReasonToString(filterReason)));
        }

        @Override
        public void onNoRendererFound(int trackType) {
          Log.w("PlayerController", "No renderer found for content type: " + SdkConsts.mediaTypeToString(trackType));
        }

        @Override
        public void onTunnelingError(@NonNull TunnelingException tunnelingException) {
          // Tunneling failures are forwarded as player errors that keep the original exception as
          // cause.
          playerListeners.fireError(new BranovexPlayerException(1, 40, tunnelingException.reasonString(), tunnelingException));
        }

        @Override
        public void onVideoBlocklistError(@NonNull BlocklistException failure) {
          playerListeners.fireError(new BranovexPlayerException(1, 41, "Video blocklist error", failure));
        }
      }, config);
    } else {
      // There was already a track selector, we carry over the PlayerConfig to it
      trackSelector = endSelector;
      // A reused selector keeps its state but takes the current config.
      trackSelector.setPlayerConfig(config);
    }
    this.trackSelector.set(trackSelector);
    // Runs for both new and reused selectors, so the viewport always matches the current view.
    trackSelector.setViewportSize(getViewportSize(this.playerView));


    // Reuse a LoadControl object if there is one
    BranovexLoadControl endControl = (BranovexLoadControl) this.pendingResources.loadControl.getAndSet(null);
    this.loadControl.set(endControl);

    // Preselections, the HD limit, the initial video track, filters and codec preferences are set
    // before the player uses the selector.
    setDownloaderPreselectedTracks(trackSelector, config);
    setVideoHdEnabled(trackSelector, isHdPlaybackEnabled());
    setInitialVideoTrack(trackSelector, config);
    setVideoFilterConfiguration(videoFilterConfiguration, adsFilterConfiguration);
    setVideoCodec(trackSelector, getMediaCodecSelector(), config);
    // Set preference audio track ID
    setAudioPreferredTrack(trackSelector, config);
    // Set preference subtitle track ID
    setSubtitlePreferredTrack(trackSelector, config);

    // Filters are added only after the tracks have been set
    trackSelector.addPlayerModelFilters(pendingPlayerModelFilters);
    // Cleared so a later onRenderers call does not add the same filters twice.
    pendingPlayerModelFilters = null;


    applyExoConfiguration();

    final ExoPlayer player;
    // A reused player skips the builder, so the current buffer configuration is pushed to its load
    // control directly.
    if (pendingResources.player.get() != null) {
      player = (ExoPlayer) pendingResources.player.getAndSet(null);
      getLoadControl().updateBufferConfiguration(this.getBufferConfiguration());
    } else {
      ExoPlayer.Builder exoBuilder = new ExoPlayer.Builder(context)
          .setRenderersFactory((eventHandler, videoRendererEventListener, audioRendererEventListener, textRendererOutput, metadataRendererOutput) -> {
            Renderer[] renderers = new Renderer[PlayerController.this.trackRendererContainers.size()];
            int index = 0;
            for (TrackRendererPlugin.TrackRendererContainer trackRendererContainer : PlayerController.this.trackRendererContainers) {
              renderers[index++] = trackRendererContainer.renderer;
            }
            return renderers;
          })
          .setTrackSelector(trackSelector)
          .setLoadControl(getLoadControl())
          .setBandwidthMeter(bandwidthMeterWrapper)
          .setLooper(playerLooper)
          .setThrowsWhenUsingWrongThread(PlayerSDK.THROWS_WHEN_USING_WRONG_THREAD_DEBUG)
          .setReleaseTimeoutMs(PlayerSDK.PLAYER_RELEASE_TIMEOUT_MS);
      player = exoBuilder.build();
    }


    player.setUseStandaloneMediaClock(config.useStandaloneMediaClock);

    // Holding the lock while setting the player and attaching listeners means code that syncs on
    // the same reference never sees the new player without its listeners.
    synchronized (PlayerController.this.player) {
      PlayerController.this.player.set(player);

      // Create the player listener for the new player instance
      exoPlayerEventListener = new ExoPlayerEventListener(openCounter);
      player.addListener(exoPlayerEventListener);
      player.addMediaPeriodListener(exoPlayerMediaPeriodListener);
      applyAudioFocusConfiguration();
    }
    updateRendererBufferConfiguration();
    setTrickplayConfiguration(getTrickplayConfiguration());
    Log.d("PlayerController", "Setting FrameRate Strategy to " + videoChangeFrameRateStrategy);
    player.setVideoChangeFrameRateStrategy(videoChangeFrameRateStrategy);
    player.setSeekParameters(getSeekParameters(PlayerSDK.SEEK_MODE));
    // Add our listeners to the track selector
    addDrmEventListener(trackSelector);
    addVideoRendererListener(trackSelector);
    // A surface set before any player existed is applied now and then dropped.
    if (pendingSurface != null) {
      setSurface(pendingSurface);
      pendingSurface = null;
    }
    // On API 21 and later a new audio session id is generated for tunneling.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setTunnelingSessionId(C.generateAudioSessionIdV21(PlayerSDK.getContext()));
    }

    // Video metadata reporting is only turned on when someone listens for it.
    if (!playerListeners.getVideoMetadataListeners().isEmpty()) {
      enableVideoMetadataListener(player, true);
    }

    openReleaseLock.release();
    // Apply the volume on the new player instance
    if (volume != 1f) {
      // Only apply when volume has another value than 1f
      setVolume(volume);
    }

    // An existing ad loader is pointed at this controller; otherwise the config may create one.
    AdLoader adLoader = PlayerController.this.adLoader.get();
    if (adLoader != null) {
      adLoader.setPlayerController(this);
    }
    if (adLoader == null) {
      // Trigger the ad creation
      adLoader = createAdLoader(config);
      if (adLoader != null) {
        PlayerController.this.setAdLoader(adLoader);
        // Call after setAdLoader()
        adLoader.setPlayerController(this);
      } else if (config.adRequest != null || config.adSchedule != null) {
        BranovexPlayerException se =
                new BranovexPlayerException(
                        2,
                        31,
                        "Ad request is not supported", null, null);
        onFatalPlayerException(se);
        return;
      }
    }

    // The surface and ad container are prepared on the main thread; the posted task checks that
    // the same view is still current.
    final IPlayerView currentPlayerView = playerView;
    if (currentPlayerView != null) {
      if (isOnHandlerThread(mainHandler)) {
        preparePlayerViewSurface(currentPlayerView);
        preparePlayerViewAdContainer(currentPlayerView);
      } else {
        final IPlayerView playerView = currentPlayerView;
        mainHandler.post(() -> {
          if (PlayerController.this.playerView == playerView) {
            preparePlayerViewSurface(playerView);
            preparePlayerViewAdContainer(playerView);
          }
        });
      }
    }

    // SingleControllerPlaylist instances never wait for the ad hook.
    boolean requiresMediaSourceHook = adLoader != null && adLoader.requiresMediaSourceHook() && !(this instanceof SingleControllerPlaylist);
    if (!requiresMediaSourceHook) {
      // We are not waiting for the ad call, so the media source can be created right away
      this.mediaSource = createMediaSource(playerPlugin);
      this.prepareMediaSource(player, mediaSource);
      // Initial seek if instructed
      if (config.positionUs > 0) {
        if (timelineManager.getProvider() != null) {
          Log.w("PlayerController", "Ignoring configuration positionUs since an InitialPositionProvider is set");
        } else {
          player.seekTo(TimeUtils.us2ms(config.positionUs));
        }
      }
      // Playback stays paused when the open was caused by an HDMI state change and pause on HDMI
      // disconnect is set.
      boolean startPaused = config.pauseOnHdmiDisconnected && extraParameters != null && extraParameters.hdmiStateChanged;
      if (this.isPlayWhenReady() && !startPaused) {
        this.play();
      }
    } else {
      /* If the ad creation is pending we do not create the media source in this thread
       * instead we wait either for the success or for failure
       */
      try {
        final PlayerConfig finalConfig = config;
        // Media source creation is left to the ad loader; preparing, seeking and starting happen
        // in its callbacks.
        adLoader.createMediaSource(this.createAdsId(finalConfig), finalConfig, playerPlugin, new AdLoader.Listener() {
          @Override
          public void onMediaSource(@NonNull MediaSource mediaSource) {
            final ExoPlayer player = PlayerController.this.player.get();
            // The player may have been cleared before the callback runs, which is reported as a
            // fatal error.
            if (player != null) {
              PlayerController.this.prepareMediaSource(player, mediaSource);
              // Initial seek if instructed
              if (finalConfig.positionUs > 0) {
                player.seekTo(TimeUtils.us2ms(finalConfig.positionUs));
              }
              if (PlayerController.this.isPlayWhenReady()) {
                PlayerController.this.play();
              }
            } else {
              BranovexPlayerException se =
                  new BranovexPlayerException(
                      2,
                      31,
                      "Error player is null", null, null);
              onFatalPlayerException(se);
            }
          }

          @Override
          public void onError(@NonNull Exception e) {
            BranovexPlayerException se =
                new BranovexPlayerException(
                    2,
                    31,
                    "Error creating media source", e, null);
            onFatalPlayerException(se);
          }
        });
      } catch (Exception e) {
        // A synchronous failure inside createMediaSource is handled like an asynchronous onError.
        BranovexPlayerException se =
            new BranovexPlayerException(
                2,
                31,
                "Error creating media source", e, null);
        onFatalPlayerException(se);
      }

    }
  }

    /*
     * Wraps an ExoPlayer instance and keeps the player, track selector, ad loader and opened config in
     * atomic references, so other threads can read them and find them empty. Config values are turned
     * into track selector settings such as downloaded-track preselection, audio and subtitle
     * overrides, codec filters and disabled renderers. Audio focus changes go through an
     * AudioFocusCoordinator and are re-applied on the player looper. View changes are made on the main
     * thread, while load errors are handled on the player handler. When a display rejects
     * secondary-display output, the state is saved to a Bundle, playback is paused, and it is reopened
     * once the display is allowed again.
     */

    /**
     * Always returns a Uri and never null. When there is no ad request, no request bundle, or no
     * TAG_URL_KEY entry, Uri.EMPTY is returned so callers get a stable id without an ad tag.
     */
    @NonNull
    private Object createAdsId(@NonNull PlayerConfig playerConfig) {
        String tagUrl = null;
        if (playerConfig.adRequest != null && playerConfig.adRequest.request != null) {
            tagUrl = playerConfig.adRequest.request.getString("TAG_URL_KEY");
        }
        if (tagUrl != null) {
            return Uri.parse(tagUrl);
        } else {
            return Uri.EMPTY;
        }
    }

    /**
     * Maps the integer seek mode to the shared SeekParameters constants: 1 gives PREVIOUS_SYNC, 2
     * gives NEXT_SYNC and 3 gives CLOSEST_SYNC. Every other value, including 0 and negatives,
     * gives EXACT.
     */
    @NonNull
    private SeekParameters getSeekParameters(int seekMode) {
        switch (seekMode) {
            case 1:
                return SeekParameters.PREVIOUS_SYNC;
            case 2:
                return SeekParameters.NEXT_SYNC;
            case 3:
                return SeekParameters.CLOSEST_SYNC;
            default:
                return SeekParameters.EXACT;
        }
    }

    /**
     * Inverse of getSeekParameters that compares by reference, so only the shared constants map
     * back. Any other instance, even one with equal tolerances, yields 0, and
     * getSeekMode(getSeekParameters(7)) is 0.
     */
    private int getSeekMode(@NonNull SeekParameters seekParameters) {
        int seekMode = 0;
        if (seekParameters == SeekParameters.PREVIOUS_SYNC) {
            seekMode = 1;
        } else if (seekParameters == SeekParameters.NEXT_SYNC) {
            seekMode = 2;
        } else if (seekParameters == SeekParameters.CLOSEST_SYNC) {
            seekMode = 3;
        }
        return seekMode;
    }

    /**
     * Writes static ExoConfiguration fields, so the values hold for every player in the process,
     * not only this controller. Four flags mirror PlayerSDK, and the last two are always forced to
     * true.
     */
    private void applyExoConfiguration() {

        /*
         * ExoPlayer config
         */
        ExoConfiguration.FORCE_TEXT_FATAL_EXCEPTION = PlayerSDK.FORCE_TEXT_FATAL_EXCEPTION;
        ExoConfiguration.ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION = PlayerSDK.ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION;

        ExoConfiguration.FORCE_VIDEO_CODEC_KEEP_PRIMARY_DRM_SESSION = PlayerSDK.FORCE_VIDEO_CODEC_KEEP_PRIMARY_DRM_SESSION;
        ExoConfiguration.DISCARD_VIDEO_CODEC_DRM_SESSION_ON_RELEASE = PlayerSDK.DISCARD_VIDEO_CODEC_DRM_SESSION_ON_RELEASE;
        ExoConfiguration.FORCE_AUDIO_CODEC_KEEP_PRIMARY_DRM_SESSION = PlayerSDK.FORCE_AUDIO_CODEC_KEEP_PRIMARY_DRM_SESSION;
        ExoConfiguration.DISCARD_AUDIO_CODEC_DRM_SESSION_ON_RELEASE = PlayerSDK.DISCARD_AUDIO_CODEC_DRM_SESSION_ON_RELEASE;

        ExoConfiguration.ENABLE_DYNAMIC_RENDERING_INTERVAL = true;
        ExoConfiguration.ENABLE_US_TO_MS_ROUNDING = true;
    }

    /**
     * Prefers the current config and falls back to the opened one; if both are null, null is
     * passed on and the coordinator receives no config.
     */
    private void applyAudioFocusConfiguration() {
        PlayerConfig config = getCurrentConfig();
        if (config == null) {
            config = originalPlayerConfig.get();
        }
        applyAudioFocusConfiguration(config);
    }

    final void applyAudioFocusConfiguration(@Nullable PlayerConfig config) {
        audioFocusCoordinator.apply(player.get(), config);
    }

    private void updateAudioFocusConfiguration() {
        // When called off the player looper, the work is posted to playerHandler and runs later, so
        // the setting is not yet applied when the public caller returns.
        if (playerLooper != Looper.myLooper()) {
            playerHandler.post(this::applyAudioFocusConfiguration);
            return;
        }
        applyAudioFocusConfiguration();
    }

    /**
     * Disables the audio focus handling.
     *
     * @see #resetAudioFocus()
     * @see #setAudioFocusLossListener(AudioFocusLossListener)
     */
    public void disableAudioFocus() {
        // Repeated calls with an unchanged state make the coordinator return false, so nothing is
        // re-applied or posted.
        if (audioFocusCoordinator.setRuntimeDisabled(true)) {
            updateAudioFocusConfiguration();
        }
    }

    /**
     * Resets the audio focus handling. Requires that disableAudioFocus has been called before.
     *
     * @see #disableAudioFocus()
     */
    public void resetAudioFocus() {
        // Only has an effect when disableAudioFocus switched the runtime flag on; otherwise the
        // coordinator reports no change and this returns quietly.
        if (audioFocusCoordinator.setRuntimeDisabled(false)) {
            updateAudioFocusConfiguration();
        }
    }

    /**
     * Follows the same change-gated pattern as disableAudioFocus, with the active flag in place of
     * the runtime-disabled flag.
     */
    public void setAudioFocusActive(boolean isActive) {
        if (audioFocusCoordinator.setActive(isActive)) {
            updateAudioFocusConfiguration();
        }
    }

    /**
     * Always builds from the opened config, not the current one, passing true as the second
     * argument.
     */
    @NonNull
    protected MediaSource createMediaSource(@NonNull PlayerPlugin playerPlugin) {
        return createContentMediaSource(originalPlayerConfig.get(), true, playerPlugin);
    }

    protected void prepareMediaSource(@NonNull ExoPlayer player, @NonNull MediaSource mediaSource) {
        player.prepare(mediaSource);
    }

    /**
     * Only thumbnail tracks marked sideloaded are copied into the new model; all others are
     * dropped when the field is replaced.
     */
    private void migrateFromPlayerModel(@NonNull PlayerModel newPlayerModel) {
        for (ThumbnailDataTrack tt : playerModel.getThumbnailDataTracks()) {
            if (tt.isSideloaded()) {
                newPlayerModel.addThumbnailTrack(tt);
            }
        }
        playerModel = newPlayerModel;
    }

    /**
     * Returns false when no config has been opened, so a controller without content never pauses
     * on HDMI disconnect.
     */
    private boolean isPauseOnHdmiDisconnected() {
        PlayerConfig config = originalPlayerConfig.get();
        if (config != null) {
            return config.pauseOnHdmiDisconnected;
        }
        return false;
    }

    /**
     * Preselection comes from the stored DownloadInfo for the content URL. For contentType 3 an
     * empty int[0] of video tracks becomes null, so no quality is preselected rather than none
     * being selectable; other content types pass empty arrays through unchanged. Subtitle
     * selections are never normalized, and sideloaded subtitles are read from the current
     * playerModel, so this must run after the model is set.
     */
    private void setDownloaderPreselectedTracks(@NonNull ExtendedTrackSelector selector, @NonNull PlayerConfig playerConfig) {
        DownloadInfo info = DownloadInfo.load(playerConfig.contentUrl);
        int[] videoTracks = info.videoTracks;
        List<TrackIndexOverride> audioTracks = info.getAudioTracks();

        // For this content type an empty selection is treated as no preselection
        if (playerConfig.contentType == 3) {
            if (videoTracks != null && videoTracks.length == 0) {
                videoTracks = null;
            }
            if (audioTracks != null && audioTracks.size() == 0) {
                audioTracks = null;
            }
        }
        selector.setPreselectedVideoQualities(videoTracks);
        selector.setPreselectedAudio(audioTracks);
        selector.setPreselectedSubtitle(info.getSubtitleTracks());
        selector.setPreselectedSideloadedTracks(playerModel.getSideloadedSubtitleTracks());
    }

    private void setVideoHdEnabled(@NonNull ExtendedTrackSelector selector, boolean isHdPlaybackEnabled) {
        selector.setVideoHdEnabled(isHdPlaybackEnabled);
    }

    private void setInitialVideoTrack(@NonNull ExtendedTrackSelector selector, @NonNull PlayerConfig playerConfig) {
        selector.setInitialVideoTrackGroupIndex(playerConfig.videoTrackGroupIndex);
    }

    /**
     * The codec filter and preferred codec infos reach the codec selector only when it is a
     * DefaultMediaCodecSelector; the track selector always gets the video filter.
     */
    private void setVideoCodec(@NonNull ExtendedTrackSelector selector, @NonNull MediaCodecSelector mediaCodecSelector, @NonNull PlayerConfig playerConfig) {
        if (mediaCodecSelector instanceof DefaultMediaCodecSelector) {
            DefaultMediaCodecSelector defaultMediaCodecSelector = (DefaultMediaCodecSelector) mediaCodecSelector;
            defaultMediaCodecSelector.setVideoCodecFilter(playerConfig.videoCodecFilter);
            defaultMediaCodecSelector.setPreferredCodecInfos(playerConfig.preferredCodecInfos);
        }
        selector.setVideoCodecFilter(playerConfig.videoCodecFilter);
    }

    /**
     * A group index of -2 means choosing by preferred language. A value of 0 or above sets an
     * explicit group and track override, and -1 clears the override. Any other negative leaves the
     * existing override untouched. The audio codec filter is applied in every case.
     */
    private void setAudioPreferredTrack(@NonNull ExtendedTrackSelector selector, @NonNull PlayerConfig playerConfig) {
        if (playerConfig.audioTrackGroupIndex != -2) {
            if (playerConfig.audioTrackGroupIndex >= 0) {
                selector.setAudioTrackIndexOverride(new TrackIndexOverride(playerConfig.audioTrackGroupIndex, playerConfig.audioTrackIndex));
            } else if (playerConfig.audioTrackGroupIndex == -1) {
                selector.setAudioTrackIndexOverride(null);
            }
        } else {
            selector.setPreferredAudioLanguage(playerConfig.preferredAudioLanguage);
        }

        selector.setAudioCodecFilter(playerConfig.audioCodecFilter);
    }

    private void setSubtitlePreferredTrack(@NonNull ExtendedTrackSelector selector, @NonNull PlayerConfig playerConfig) {
        // A value of -2 means language-based choice, used only when a language is set; otherwise
        // the override is cleared. A value of 0 or more sets a group and track override, and any
        // other negative clears it.
        if (playerConfig.subtitlesTrackGroupIndex != -2) {

            if (playerConfig.subtitlesTrackGroupIndex >= 0) {
                selector.setSubtitleTrackIndexOverride(new TrackIndexOverride(playerConfig.subtitlesTrackGroupIndex, playerConfig.subtitlesTrackIndex));
            } else {
                selector.setSubtitleTrackIndexOverride(null);
            }

        } else if (playerConfig.preferredTextLanguage != null) {
            selector.setPreferredSubtitleLanguage(playerConfig.preferredTextLanguage);
        } else {
            selector.setSubtitleTrackIndexOverride(null);
        }
    }

    /**
     * Each call passes a full list for one track type. When enabled is true, null is passed; when
     * it is false, the list holds the index of every container whose renderer has that type. For
     * example, with renderer types [2, 1, 1] and trackType 1, the list is [1, 2].
     */
    private void setRenderersEnabled(@NonNull ExtendedTrackSelector selector,
                                     @NonNull List<TrackRendererPlugin.TrackRendererContainer> rendererContainers,
                                     int trackType, boolean enabled) {
        List<Integer> disabledRenderers = null;

        if (!enabled) {
            disabledRenderers = new ArrayList<>();

            for (int renderIndex = 0; renderIndex < rendererContainers.size(); ++renderIndex) {
                TrackRendererPlugin.TrackRendererContainer container = rendererContainers.get(renderIndex);
                Renderer renderer = container.renderer;
                if (renderer.getTrackType() == trackType) {
                    disabledRenderers.add(renderIndex);
                }
            }
        }

        selector.setDisabledRendererIndices(disabledRenderers);
    }

    /**
     * Sets the view the player renders into.
     *
     * @param view the new player view
     */
    @MainThread
    public void setPlayerView(@Nullable IPlayerView view) {
        // Setting the same view again returns early, so the ad container and surface are not
        // re-attached and listeners are not notified.
        if (playerView == view) {
            return;
        }

        // Detach the ad container from the view hierarchy
        if (playerView != null) {
            AdLoader adLoader = this.adLoader.get();
            ViewGroup adContainer = adLoader != null ? adLoader.getAdContainer() : null;
            // Removes the container only when its parent is the old view's root, so a container
            // already moved into another hierarchy stays where it is.
            if (adContainer != null && adContainer.getParent() == playerView.getRootView()) {
                playerView.getRootView().removeView(adContainer);
            }
        }

        playerView = view;

        if (playerView != null) {
            // Without a track selector, the viewport size is not pushed here; the view is still
            // stored and prepared.
            ExtendedTrackSelector trackSelector = this.trackSelector.get();
            if (trackSelector != null) {
                // Update the viewport size to final size if we can render it in a view
                trackSelector.setViewportSize(getViewportSize(playerView));
            }

            // Attach the ad container to the view hierarchy
            preparePlayerViewAdContainer(playerView);
            // Runs after the ad container is attached, and only when a player exists, so a view
            // set before a player is created gets its surface later from elsewhere.
            preparePlayerViewSurface(playerView);
        }

        // Notify other components about the player view change.
        notifyVisualComponents();
    }

    @MainThread
    private void preparePlayerViewAdContainer(@NonNull IPlayerView view) {
        AdLoader adLoader = this.adLoader.get();
        ViewGroup adContainer = adLoader != null ? adLoader.getAdContainer() : null;
        // Adding is skipped when the container already has a parent, because Android's addView
        // throws for a child that is still attached elsewhere.
        if (adContainer != null && adContainer.getParent() == null) {
            view.getRootView().addView(adContainer);
        }
    }

    @NonNull
    private Point getViewportSize(@Nullable IPlayerView view) {
        // Uses the view root's context when a view is given, so window size follows the window the
        // view sits in; otherwise it uses the controller's context.
        return ScreenUtils.getWindowSize(view != null ? view.getRootView().getContext() : context);
    }

    @MainThread
    private void preparePlayerViewSurface(@NonNull IPlayerView view) {
        // Prepare the surface if a player exists
        if (player.get() != null) {
            view.prepareSurface();
        }
    }

    /**
     * @return the player view or {@code null} if not attached to a view yet.
     */
    @Nullable
    public IPlayerView getPlayerView() {
        return playerView;
    }

    /**
     * @param l a callback that is called when the player requests or loses audio focus
     */
    @Deprecated
    public void setAudioFocusCallback(@Nullable AudioFocusCallback l) {
        // The current player, possibly null, goes to the coordinator together with the callback.
        audioFocusCoordinator.setLegacyCallback(player.get(), l);
    }

    /**
     * @param l a callback that is called when the player loses audio focus or if the focus changes
     */
    public void setAudioFocusLossListener(@Nullable AudioFocusLossListener l) {
        // Like the legacy callback, this hands over the current player reference, which may be
        // null before a player exists.
        audioFocusCoordinator.setLossListener(player.get(), l);
    }

    /**
     * Moves all listeners registered at this {@link PlayerController} to other {@link PlayerController}.
     * This method is mostly intended to be used when swapping two {@link PlayerController}s to make
     * sure all listeners are properly moved to the other player.
     *
     * @param newPlayerController to move the listeners to
     */
    public void movePlayerListeners(@Nullable PlayerController newPlayerController) {
        // A null target does nothing, and the listeners stay registered here. Otherwise each
        // listener kind is removed from this registry and added to the target one by one. The
        // final clear() drops anything left, so this controller ends with no listeners.
        if (newPlayerController != null) {
            final PlayerListeners oldListeners = getPlayerListeners();
            final PlayerListeners newListeners = newPlayerController.getPlayerListeners();
            for (PlayerListener listener : oldListeners.getPlayerListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (StreamingEventListener listener : oldListeners.getStreamingEventListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (DrmEventListener listener : oldListeners.getDrmEventListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (MetadataListener listener : oldListeners.getMetadataListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (PlayerControllerListener listener : oldListeners.getPlayerControllerListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (AdInterface.Listener listener : oldListeners.getAdsListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (TrackSelectionListener listener : oldListeners.getTrackSelectionListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (FormatChangeListener listener : oldListeners.getFormatChangeListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (LoadControlListener listener : oldListeners.getLoadControlListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (TransferListener listener : oldListeners.getTransferListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (com.branovex.android.player.VideoRendererListener listener : oldListeners.getVideoRendererListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (CatchupListener listener : oldListeners.getCatchupListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (HttpListener listener : oldListeners.getHttpListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (RequestModifier.Listener listener : oldListeners.getModifierListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (EffectiveUrlListener listener : oldListeners.getEffectiveUrlListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            oldListeners.clear();
        }
    }

    /**
     * The track selector learns of the new downstream format before the model is updated, and the
     * VideoTrackQuality that the model returns is passed on to listeners with the format.
     */
    void videoFormatChange(@NonNull Format format,
                           int trigger, long mediaTimeMs) {

        Log.d("PlayerController", "Video format change triggered: " + SdkConsts.selectionReasonToString(trigger) + ". " + "New format:" + format.codecs + " " + format.width + "x" + format.height + " " + format.bitrate + ", at mediaTimeMs = " + mediaTimeMs);
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null) {
            trackSelector.onDownstreamVideoFormatChanged(format);
        }

        VideoTrackQuality quality = playerModel.setVideoFormat(format);
        playerListeners.fireVideoFormatChanged(format, trigger, mediaTimeMs, quality);
    }

    void audioFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {
        Log.i("PlayerController", "Audio format changed triggered: " + SdkConsts.selectionReasonToString(trigger) + " New format:"
                + format.codecs + " Language: " + format.language + " Bitrate:" + (format.bitrate));
        playerListeners.fireAudioFormatChanged(format, trigger, mediaTimeMs);
    }

    void subtitleFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {
        Log.i("PlayerController", "Subtitle format changed triggered: "
                + SdkConsts.selectionReasonToString(trigger)
                + " Language: " + format.language);
        playerListeners.fireSubtitleFormatChanged(format, trigger, mediaTimeMs);
    }


    /**
     * Reports only exhausted failures. For example, attempt 3 of 3 with an exception, not
     * canceled, and trackType and dataType both 2, fires one warning-level error. Attempt 2 of 3
     * fires nothing, since retries remain. Nothing is fired when no config is opened or the state
     * is Idle. When PlayerSDK.FORCE_TEXT_FATAL_EXCEPTION is set, the method returns before any of
     * this.
     */
    void onStreamingLoadError(final int trackType, final int dataType, final int currentAttempt, final int maxAttempts, final boolean wasCanceled, @Nullable final DownloadException exception) {
        if (PlayerSDK.FORCE_TEXT_FATAL_EXCEPTION) {
            return;
        }

        // Hops to the player handler so the state and config reads and the listener call happen on
        // that thread; the captured arguments are replayed unchanged.
        if (playerHandler.getLooper() != Looper.myLooper()) {
            playerHandler.post(() -> onStreamingLoadError(trackType, dataType, currentAttempt, maxAttempts, wasCanceled, exception));
            return;
        }

        if (!wasCanceled && exception != null && trackType == 2 && dataType == 2) {
            if (currentAttempt < maxAttempts) {
                // Retries are still pending, nothing to report yet
            } else {
                PlayerConfig currentPlayerConfig = originalPlayerConfig.get();
                if (currentPlayerConfig != null && playerState != State.Idle) {
                    playerListeners.fireError(BranovexPlayerException.createWarning(exception));
                }
            }
        }
    }

    /**
     * Rejection saves state once, hides the view on the main thread, pauses and fires a display
     * change marked false, then raises either a fatal exception or an informational error. The
     * second constructor argument is 17 in both branches, and the first is 2 on the fatal path and
     * 1 otherwise. Acceptance fires the change marked true, shows the view again and reopens from
     * the saved Bundle if one exists.
     */
    void onDisplayInfoChanged(@NonNull DisplayInfo displayInfo) {
        Log.i("PlayerController", "Display information changed: " + displayInfo.toString());

        final PlayerConfig originalConfig = originalPlayerConfig.get();

        // check if it is allowed to play on secondary display
        final boolean isAllowed = DisplayHelper.secondaryDisplayAllowed(displayInfo, getSecondaryDisplay(),
                originalConfig != null ? originalConfig.drmConfiguration : null);
        if (!isAllowed) {
            Log.w("PlayerController", "Secondary display not permitted");

            // Saving only on the first rejection keeps later rejections from overwriting the
            // stored state with the already paused one.
            if (secondaryDisplayPlayerConfig == null) {
                Log.d("PlayerController", "Saving secondary display state");
                // Save current player state and stop
                secondaryDisplayPlayerConfig = new Bundle();
                saveState(secondaryDisplayPlayerConfig);
            }

            final IPlayerView view = this.playerView;
            if (view != null) {
                // View visibility must change on the main thread, so off-thread callers post the
                // change and it takes effect after this method returns.
                if (isOnHandlerThread(mainHandler)) {
                    view.setVisible(false);
                } else {
                    mainHandler.post(() -> view.setVisible(false));
                }
            }

            pause();

            playerListeners.fireDisplayChanged(displayInfo, false);

            final String message = "Secondary display not permitted";
            if (PlayerSDK.FATAL_ERROR_ON_SECONDARY_DISPLAY_NOT_ALLOWED) {
                onFatalPlayerException(new BranovexPlayerException(2, 17, message));
            } else {
                // Ensure an error event is received even if it's just informational
                playerListeners.fireError(new BranovexPlayerException(1, 17, message));
            }
        } else {
            playerListeners.fireDisplayChanged(displayInfo, true);

            final IPlayerView view = this.playerView;
            if (view != null) {
                if (isOnHandlerThread(mainHandler)) {
                    view.setVisible(true);
                } else {
                    mainHandler.post(() -> view.setVisible(true));
                }
            }

            if (secondaryDisplayPlayerConfig != null) {
                try {
                    Log.i("PlayerController", "Display state changed, resuming playback");
                    release();
                    open(secondaryDisplayPlayerConfig);
                    // Cleared only after open succeeds; if open throws, the Bundle is kept and the
                    // next permitted display event tries again.
                    secondaryDisplayPlayerConfig = null;
                } catch (Exception e) {
                    Log.e("PlayerController", "Error while resuming playback: " + e.getMessage(), e);
                }
            }
        }
    }

    /*
     * Coordinates a media player session: it builds the media source for a configuration, moves the
     * controller through a checked state machine and reports playback and ad progress to listeners and
     * analytics. preparePlayer picks the first plugin that supports the content, may start analytics,
     * and hands loading to AsyncPlayerLoader. The plugin's source is then wrapped with sideloaded
     * subtitles and optional clipping. Each state change goes through maybeChangePlayerState, which
     * runs a pre-change hook (view registration, seek-end analytics, period reset, position reporting)
     * before storing the state, then notifies listeners. Position updates are polled on playerHandler
     * while content or an ad is playing, and repeated values are skipped.
     */

    /**
     * Logs the previous and new level, writing "Undefined" for null, then keeps the new value for
     * the next comparison.
     */
    private void updateHdcpLevel(@Nullable String hdcpLevel) {
        Log.d(TAG, "HDCP updated from " + ((lastHdcpLevel != null) ? lastHdcpLevel : "Undefined") + " to " + ((hdcpLevel!=null)?hdcpLevel:"Undefined"));
        lastHdcpLevel = hdcpLevel;
    }

    /**
     * Adds subtitle-type entries from the configuration first, then those stored in the
     * DownloadInfo loaded for the content URL; all other track types are ignored, and a null
     * downloaded list adds nothing.
     */
    private void loadSideloadedSubtitles(@NonNull PlayerConfig playerConfig) {
        for (SideloadedTrack t : playerConfig.sideloadedTracks) {
            if (t.trackType == SideloadedTrack.Type.SUBTITLE) {
                addSubtitleTrack(t.url, t.mimeType, t.language, t.label);
            }
        }

        // Inject downloaded sideloaded subtitle tracks
        DownloadInfo downloadInfo = DownloadInfo.load(playerConfig.contentUrl);
        List<Track> downloadedSideloadedTracks = downloadInfo.getSideloadedTracks();
        if (downloadedSideloadedTracks != null) {
            for (Track t : downloadedSideloadedTracks) {
                if (t instanceof SubtitleTrack) {
                    addSubtitleTrack((SubtitleTrack)t);
                }
            }
        }
    }

    @NonNull
    private List<MediaSource> getSideloadedSubtitleMediaSources(@NonNull List<SubtitleTrack> tracks) {
        List<MediaSource> sources = new ArrayList<>();
        for (SubtitleTrack track : tracks) {
            SingleSampleMediaSource.Factory f = new SingleSampleMediaSource.Factory(getModifierDataSourceFactory(1));

            MediaItem.SubtitleConfiguration subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.getUrl()))
                    .setId(track.getId()).setMimeType(track.getMimeType())
                    .setLanguage(track.getLanguage())
                    .setMetadata(new Metadata(new Metadata.Entry[]{new TextTrackMetadata(track.getUrl(), track.getName())}))
                    .build();

            MediaSource ss = f.createMediaSource(subtitleConfiguration, C.TIME_UNSET);
            sources.add(ss);
        }
        return sources;
    }

    /**
     * Swaps the bundle's subtitle entries for the current ones and keeps all other sideloaded
     * types. Example: a bundle with [audio A, subtitle S1] and a current list [S2] ends as [audio
     * A, S2]. An empty current list leaves the bundle untouched, including its old subtitle
     * entries.
     */
    private void saveSideloadedSubtitleTracks(@NonNull Bundle bundle, @NonNull List<SubtitleTrack> sideloadedSubtitles) {
        if (sideloadedSubtitles.size() > 0) {
            ArrayList<SideloadedTrack> tracks = bundle.getParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST");
            if (tracks == null) {
                tracks = new ArrayList<>();
            } else {
                for (Iterator<SideloadedTrack> iterator = tracks.iterator(); iterator.hasNext();) {
                    SideloadedTrack t = iterator.next();
                    if (t.trackType == SideloadedTrack.Type.SUBTITLE) {
                        iterator.remove();
                    }
                }
            }
            for (SubtitleTrack s : sideloadedSubtitles) {
                tracks.add(new SideloadedTrack.SubtitleBuilder()
                        .url(s.getUrl())
                        .mimeType(s.getMimeType())
                        .language(s.getLanguage())
                        .label(s.getName())
                        .get());
            }
            bundle.putParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST", tracks);
        }
    }

    /**
     * Creates the content media source for the given configuration, resolved with the current
     * live configuration.
     *
     * @param playerConfig a player configuration to create a ExoPlayer backend media source.
     * @param attachInitialPositionProvider a flag passed to the plugin when creating the media source.
     * @param playerPlugin a plugin to be used when creating a media source.
     * @return a {@link MediaSource} to be used by ExoPlayer backend based on {@code playerConfig}.
     */
    @NonNull
    public MediaSource createContentMediaSource(@NonNull PlayerConfig playerConfig,
                                                boolean attachInitialPositionProvider, @NonNull PlayerPlugin playerPlugin) {
        // The live configuration is resolved before building, so the plugin sees the controller's
        // current live settings and not those stored in the passed configuration.
        PlayerConfig c = resolvePlayerConfig(playerConfig).get();
        return createContentMediaSourceInternal(c, attachInitialPositionProvider, playerPlugin);
    }

    /**
     * Copies the configuration and overrides only its live configuration; subclasses can override
     * this to change what gets resolved.
     */
    @NonNull
    protected PlayerConfig.Builder resolvePlayerConfig(@NonNull PlayerConfig playerConfig) {
        return new PlayerConfig.Builder(playerConfig)
                .liveConfiguration(getLiveConfiguration());
    }

    @NonNull
    protected MediaSource createContentMediaSourceInternal(@NonNull PlayerConfig config,
                                                           boolean attachInitialPositionProvider, @NonNull PlayerPlugin playerPlugin) {
        MediaSource contentSource = playerPlugin.createMediaSource(config, attachInitialPositionProvider, this);

        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            // Called with the unwrapped source, so the ad loader never sees the subtitle or
            // clipping wrappers.
            adLoader.onContentMediaSource(config, contentSource);
        }

        List<MediaSource> sources = getSideloadedSubtitleMediaSources(playerModel.getSideloadedSubtitleTracks());
        if (!sources.isEmpty()) {
            // With two sideloaded subtitles this yields a MergingMediaSource of three sources:
            // content, subtitle 1, subtitle 2.
            sources.add(0, contentSource);
            contentSource = new MergingMediaSource(sources.toArray(new MediaSource[sources.size()]));
        }

        // Clipping applies when either bound is set; the missing side falls back to 0 or
        // TIME_END_OF_SOURCE. Example: only an end of 30,000,000 clips from 0 to 30,000,000.
        if (config.clippingStartUs != C.TIME_UNSET
                || config.clippingEndUs != C.TIME_UNSET) {
            long startMs, endMs;
            startMs = (config.clippingStartUs == C.TIME_UNSET) ? 0 : config.clippingStartUs;
            endMs = (config.clippingEndUs == C.TIME_UNSET) ? C.TIME_END_OF_SOURCE : config.clippingEndUs;

            Log.d(TAG, "Applying ClippingMediaSource, from " + startMs + " until " + endMs);
            contentSource = new ClippingMediaSource(contentSource, startMs, endMs);
        }

        return contentSource;
    }

    @Nullable
    private AdLoader createAdLoader(@NonNull PlayerConfig playerConfig) {
        if (playerConfig.adRequest != null
                || playerConfig.adSchedule != null) {
            for (ClientAdProvider adLoaderFactory : Adverts.getClientProviders()) {
                // Receives adRequest even when only adSchedule was set, so a provider may get null
                // here.
                AdLoader adLoader = adLoaderFactory.createAdLoader(playerConfig.adRequest);
                if (adLoader != null) {
                    return adLoader;
                }
            }
        } else {
            for (ServerAdProvider adLoaderFactory : Adverts.getServerProviders()) {
                AdLoader adLoader = adLoaderFactory.createAdLoader(playerConfig);
                if (adLoader != null) {
                    return adLoader;
                }
            }
        }
        return null;
    }

    @Nullable
    protected PlayerPlugin getPlayerPlugin(@NonNull PlayerConfig playerConfig) {
        for (PlayerPlugin plugin : PlayerSDK.getPlayerPlugins()) {
            if (plugin.isFormatSupported(playerConfig.contentType, playerConfig.drmConfiguration)) {
                return plugin;
            }
        }
        return null;
    }

    @SuppressLint("WrongConstant")
    protected void preparePlayer(@Nullable ExtraParameters parameters) {
        PlayerConfig playbackState = originalPlayerConfig.get();
        if (playbackState == null) {
            openReleaseLock.release();
            Log.w(TAG, "No playback state available, unable to prepare player!");
            return;
        }
        Log.d(TAG, "Initializing player backend for: " + (playbackState.contentUrl));
        BufferConfiguration bc = getBufferConfiguration();
        // The buffer and live configurations are read only for logging here.
        Log.d(TAG, bc+"");

        LiveConfiguration lc = getLiveConfiguration();
        Log.d(TAG, lc+"");

        PlayerPlugin playerPlugin = getPlayerPlugin(playbackState);
        if (playerPlugin != null) {
            // Analytics start before the asynchronous load, and only while analyticsSessionType is
            // 0.
            if (analyticsSessionType == 0) {
                maybeStartAnalyticsSessions();
            }

            openReleaseLock.release();
            loader = new AsyncPlayerLoader(playerLooper, playerPlugin, parameters);
            loader.execute();
        } else {
            openReleaseLock.release();
            // A missing plugin ends the attempt with a fatal player exception and no loader is
            // created.
            onFatalPlayerException(new BranovexPlayerException(2,
                    11,
                    "No playback plugin is found", null));
        }
    }

    /**
     * Starting needs both meta-data and a registered session. A session without meta-data is
     * logged and recorded in the crash log, and with no session nothing happens.
     */
    private void maybeStartAnalyticsSessions() {
        AnalyticsMetaData analyticsMetaData = getAnalyticsMetaData();
        AnalyticsSession session = analyticsSession.get();
        if (analyticsMetaData != null && session != null) {
            session.start(this, analyticsMetaData);
        } else {
            if (session != null) {
                String message = "Analytics plugin registered, but not meta-data specified! Unable to initialize Analytics session!";
                Log.w(TAG, message);
                Crashlog.log(TAG, message);
            }
        }
    }

    /**
     * Setting the same state again is a no-op, and an invalid target is logged and dropped. The
     * request hook runs while playerState still holds the old value, and listeners are notified
     * only after the new value is stored.
     */
    private void maybeChangePlayerState(@NonNull State nextState) {
        if (playerState == nextState) {
            return;
        }

        if (isValidPlayerStateTransition(playerState, nextState)) {
            onPlayerStateChangeRequested(playerState, nextState);

            Log.d(TAG, "Playback state changed. Last: " + playerState + " New: " + nextState);

            playerState = nextState;

            // Ignore the seeking flag when not in the buffering state
            seeking &= nextState == State.Buffering;

            onPlayerStateChangeCompleted(nextState);
        } else {
            Log.w(TAG, "Invalid playback state transition. Last: " + playerState + " New: " + nextState);
        }
    }

    /**
     * Only Idle can go to Preparing, and Preparing cannot jump straight to Playing. Example: Idle
     * to Playing is rejected and logged by the caller.
     */
    private boolean isValidPlayerStateTransition(@NonNull State currentState, @NonNull State newState) {
        switch (currentState) {
            case Idle: return newState == State.Preparing;
            case Preparing: return newState == State.Idle
                    || newState == State.Buffering
                    || newState == State.Pausing
                    || newState == State.Finished;
            case Buffering: return newState == State.Idle
                    || newState == State.Pausing
                    || newState == State.Playing
                    || newState == State.Finished;
            case Pausing: return newState == State.Idle
                    || newState == State.Buffering
                    || newState == State.Playing
                    || newState == State.Finished;
            case Playing: return newState == State.Idle
                    || newState == State.Buffering
                    || newState == State.Pausing
                    || newState == State.Finished;
            case Finished: return newState == State.Idle
                    || newState == State.Buffering
                    || newState == State.Pausing
                    || newState == State.Playing;
            default: return false;
        }
    }

    /**
     * Runs before the new state is stored, so each check compares the old state with the requested
     * one.
     */
    private void onPlayerStateChangeRequested(@NonNull State currentState, @NonNull State newState) {
        // The first move from Buffering into Playing or Pausing registers the view once. If no
        // configuration is stored the flag stays false and a later transition tries again.
        if (currentState == State.Buffering
                && (newState == State.Playing
                    || newState == State.Pausing)
                && !isViewDataReported) {
            PlayerConfig playerConfig = originalPlayerConfig.get();
            if (playerConfig != null) {
                isViewDataReported = true;
                ViewLoader.register(this, playerConfig, getControllerRegisterViewType());
                Log.d(TAG, "View loader started");
            } else {
                Log.e(TAG, "Cannot start view loader with invalid playback state");
            }
        }

        maybeReportContentPosition(newState);

        AnalyticsSession session = analyticsSession.get();
        // A seek requested for analytics ends once playback settles into Playing or Pausing, and
        // the flag clears so seekEnd is reported once.
        if ((newState == State.Playing || newState == State.Pausing)
                && analyticsSeekRequested
                && session != null) {
            analyticsSeekRequested = false;
            session.seekEnd();
        }

        // Ending playback clears the current period and sends null for both period types, but only
        // when timeline listeners are registered.
        if (newState == State.Finished) {
            if (!playerListeners.getTimelineListeners().isEmpty()) {
                currentPeriodIndex = C.INDEX_UNSET;
                playerListeners.firePeriodChanged((Timeline.Period)null);
                playerListeners.firePeriodChanged((com.branovex.android.player.models.Timeline.Period)null);
            }
        }

        // HDMI recovery stays active through other states and clears on the first Pausing or
        // Playing.
        if (recoveringHdmi) {
            recoveringHdmi = newState != State.Pausing
                    && newState != State.Playing;
        }
    }

    /**
     * Passed to ViewLoader.register; subclasses may override it to register a different view type.
     */
    protected int getControllerRegisterViewType() {
        return 1;
    }

    /**
     * Listeners see Finished before any looping seek runs, and the crash log then records the new
     * state name.
     */
    private void onPlayerStateChangeCompleted(@NonNull State newState) {
        playerListeners.fireStateChanged(newState);

        checkLoopingAfterStateChange(newState);

        Crashlog.set("CL-Playback-State", newState.toString());
    }

    /**
     * Playing cancels any pending poll, reports now and schedules the next one; Pausing and
     * Finished report once; other states report nothing. Negative content positions are reported
     * as 0.
     */
    private void maybeReportContentPosition(@NonNull State newState) {
        ExoPlayer p = player.get();
        long position = (p != null) ? ensureNonNegative(p.getContentPosition()) : 0;
        switch (newState) {
            case Pausing:
            case Finished: {
                maybeFirePlaybackPositionChanged(position);
                break;
            }
            case Playing: {
                // Keep reporting the position periodically while playing
                playerHandler.removeCallbacks(updateProgressAction);
                maybeFirePlaybackPositionChanged(position);

                playerHandler.postDelayed(updateProgressAction, PlayerSDK.PLAYBACK_POSITION_PERIOD_MS);
                break;
            }
            default:
                break;
        }
    }

    private static long ensureNonNegative(long value) {
        return (value < 0) ? 0 : value;
    }

    /**
     * Skips repeated values. Example: polls at 5000, 5000 and 6000 fire 5000 and then 6000.
     */
    private void maybeFirePlaybackPositionChanged(long positionMs) {
        if (lastReportedPositionMs == C.TIME_UNSET
                || lastReportedPositionMs != positionMs) {
            lastReportedPositionMs = positionMs;
            playerListeners.firePlaybackPositionChanged(positionMs);
        }
    }

    public long getBitrateEstimate() {
        return bandwidthMeterWrapper.getBitrateEstimate();
    }

    /**
     * With looping on, reaching Finished seeks back to 0 using the SDK's seek mode.
     */
    private void checkLoopingAfterStateChange(State playerState) {
        if (playerState == State.Finished && isLoopingEnabled()) {
            setPosition(0, false, PlayerSDK.SEEK_MODE);
        }
    }

    @NonNull
    private static State translateExoPlayerState(int exoPlaybackState, boolean playWhenReady) {
        switch (exoPlaybackState) {
            case ExoPlayer.STATE_IDLE:
                return State.Idle;
            case ExoPlayer.STATE_BUFFERING:
                return State.Buffering;
            case ExoPlayer.STATE_READY:
                if (playWhenReady) {
                    return State.Playing;
                } else {
                    return State.Pausing;
                }
            case ExoPlayer.STATE_ENDED:
                return State.Finished;
            default:
                Log.e(TAG, "Unknown ExoPlayer state: " + exoPlaybackState);
                return State.Idle;
        }
    }

    /**
     * Tracks at most one current ad; a null ad means none is playing.
     */
    private final class AdHelper {
        @Nullable private Ad ad;
        /**
         * Minus one means no ad position has been reported for the current ad.
         */
        private long lastPositionMs = -1L;

        /**
         * Makes sure adWillStart fires once per ad, and is reset when that ad completes.
         */
        private boolean adWillStartReported = false;

        /**
         * A result of -1, or a missing player or ad loader, stops the polling. Otherwise a changed
         * position is fired and AdHelper's own updateProgressAction is posted again, since that
         * field hides the controller's one in here.
         */
        private void maybeReportAdsPosition() {
            Ad ad = this.ad;
            if (ad == null) {
                return;
            }

            ExoPlayer p = player.get();
            AdLoader adLoader = PlayerController.this.adLoader.get();
            long position = (p != null && adLoader != null) ? adLoader.getAdPositionMs(ad, p) : -1;
            if (position != -1) {
                if (position != lastPositionMs) {
                    lastPositionMs = position;
                    playerListeners.fireOnAdSetPlaybackPosition(position);
                }
                playerHandler.postDelayed(updateProgressAction, PlayerSDK.PLAYBACK_POSITION_PERIOD_MS);
            }
        }

        private boolean adStarted() {
            return ad != null;
        }

        private void adWillStart(Ad ad) {
            if (!adWillStartReported) {
                adWillStartReported = true;
                AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                if (analyticsSession != null) {
                    analyticsSession.adWillStart(ad);
                }
                playerListeners.fireOnAdWillStart(ad);
            }
        }

        /**
         * Ignored while another ad is current. A null argument resets lastPositionMs and fires
         * nothing.
         */
        private void adStarted(@Nullable Ad ad) {
            if (!adStarted()) {
                this.ad = ad;
                lastPositionMs = -1L;

                if (ad != null) {
                    AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                    if (analyticsSession != null) {
                        analyticsSession.adStart(ad);
                    }

                    playerListeners.fireOnAdStarted(ad);

                    maybeReportAdsPosition();
                }
            }
        }

        /**
         * Stops ad polling and sends the final ad position before clearing the ad. Content
         * position reporting then resumes unless the ad's position is 2.
         */
        private void adCompleted() {
            if (adStarted()) {
                playerHandler.removeCallbacks(updateProgressAction);
                AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                if (analyticsSession != null) {
                    analyticsSession.adStop();
                }

                boolean isPostroll = false;
                if (ad != null) {
                    isPostroll = ad.position == 2;
                    maybeReportAdsPosition();
                    ad = null;
                    adWillStartReported = false;
                }
                lastPositionMs = -1;

                playerListeners.fireOnAdCompleted();

                if (!isPostroll) {
                    // Resume reporting the content position after the ad
                    maybeReportContentPosition(getPlayerState());
                }
            }
        }

        /**
         * Fires even when no ad was started. The error goes both to ad listeners and to the
         * general error listeners.
         */
        private void adError(@Nullable Ad ad, @NonNull BranovexPlayerException error) {
            AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
            if (analyticsSession != null) {
                analyticsSession.adError(ad, error);
            }
            playerListeners.fireOnAdError(ad, error);
            playerListeners.fireError(error);
        }

        /**
         * Ignored when no ad is current.
         */
        private void adSkipped() {
            if (adStarted()) {
                AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                if (analyticsSession != null) {
                    analyticsSession.adSkipped();
                }
                playerListeners.fireOnAdSkipped();
            }
        }

        /**
         * Ignored when no ad is current.
         */
        public void adPaused() {
            if (adStarted()) {
                AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                if (analyticsSession != null) {
                    analyticsSession.adPause();
                }
                playerListeners.fireOnAdPaused();
            }
        }

        /**
         * Always replaces the current ad with the resumed one. A different ad is only logged, not
         * refused.
         */
        public void adResumed(@NonNull Ad ad) {
            if (this.ad != null && this.ad != ad) {
                Log.w(TAG, "Resumed a different ad: " + ad);
            }
            AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
            if (analyticsSession != null) {
                analyticsSession.adResume(ad);
            }

            // Update the current ad to the resumed one
            this.ad = ad;

            playerListeners.fireOnAdResumed(ad);
        }

        /**
         * Ignored when no ad is current; a null click-through URL is passed on unchanged.
         */
        public void adClicked(@Nullable String clickthroughUrl) {
            if (adStarted()) {
                AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                if (analyticsSession != null) {
                    analyticsSession.adClick(clickthroughUrl);
                }
                playerListeners.fireOnAdClicked(clickthroughUrl);
            }
        }

        @NonNull
        private final Runnable updateProgressAction = new Runnable() {
            @Override
            public void run() {
                maybeReportAdsPosition();
            }
        };
    }

    /*
     * Coordinates an ExoPlayer instance with its track selector, DRM license managers, ad loader and
     * listener hub, holding each shared collaborator in an AtomicReference that is read fresh on every
     * call. Playback commands go through ControllerAPIDelegate implementations: DefaultAPI for normal
     * playback and DecoderMode for speed changes, which may turn audio off and keeps the prior audio
     * selection so it can be restored. Timeline and error callbacks from the player land in
     * onTimelineChangedInternal and onPlayerErrorInternal. These turn raw player events into listener
     * notifications, or into a single fatal BranovexPlayerException with a category and code.
     */

    /**
     * Fires period change events only when the playlist changed or the period index moved. For
     * example, with currentPeriodIndex 0 and a player now in period 1, the index is stored as 1
     * and events fire. No Period objects are built unless timeline or period listeners exist.
     */
    void maybeChangePeriod(@Player.TimelineChangeReason int reason) {
        Player player = this.player.get();
        if (player != null) {
            int periodIndex = player.getCurrentPeriodIndex();
            if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED || periodIndex != currentPeriodIndex) {
                currentPeriodIndex = periodIndex;
                if (!playerListeners.getTimelineListeners().isEmpty() || !playerListeners.getPeriodChangedListeners().isEmpty()) {
                    Timeline timeline = player.getCurrentTimeline();
                    // Both the player's timeline and the controller's own timeline must be
                    // non-empty, because each is asked for the same period index.
                    if (!getTimeline().isEmpty() && !timeline.isEmpty()) {
                        Timeline.Period period = new Timeline.Period();
                        // Fired twice per change: first with the ExoPlayer Period filled with ids
                        // (setIds true), then with the period from the controller's timeline, so
                        // both listener types get their own shape.
                        playerListeners.firePeriodChanged(timeline.getPeriod(player.getCurrentPeriodIndex(), period, true));
                        playerListeners.firePeriodChanged(getTimeline().getPeriod(player.getCurrentPeriodIndex()));
                    }
                }
            }
        }
    }

    /**
     * Exact float comparison, so listeners are told only when the stored speed really changes;
     * repeated calls with the same value are silent.
     */
    private void setPlaybackSpeed(float playbackSpeed) {
        if (this.playbackSpeed != playbackSpeed) {
            Log.d("PlayerController", "Setting playback speed: " + playbackSpeed);
            this.playbackSpeed = playbackSpeed;
            this.playerListeners.fireSpeedChanged(playbackSpeed);
        }
    }

    /**
     * Pitch is fixed at 1.0 when a config exists, and the config's enableAdSpeedUp and
     * restoreSpeed flags are passed through; without a config only the speed is set.
     */
    @NonNull
    private PlaybackParameters getPlaybackParameters(float speed) {
        PlayerConfig config = this.originalPlayerConfig.get();
        if (config == null) {
            return new PlaybackParameters(speed);
        } else {
            //noinspection deprecation
            return new PlaybackParameters(speed, 1.0f, config.enableAdSpeedUp, config.restoreSpeed);
        }
    }

    private class DefaultAPI implements ControllerAPIDelegate {
        @Override
        public void pause() {
            // Flags are updated before the player null check, so the intent survives even when no
            // player exists yet.
            playWhenReady = false;
            waitingForContentFinished = false;
            // Locks on the AtomicReference object, matching play(), so a pause and a play never
            // interleave their setPlayWhenReady calls.
            synchronized (player) {
                ExoPlayer p = player.get();
                if (p == null) {
                    return;
                }
                Log.i("PlayerController", "Pause");

                p.setPlayWhenReady(playWhenReady);
            }
        }

        @Override
        public void play() {
            playWhenReady = true;
            waitingForContentFinished = false;

            // A session parked in state 1 is reset to 0 before maybeStartAnalyticsSessions runs,
            // so the resume happens once per pause.
            if (analyticsSessionType == 1) {
                analyticsSessionType = 0;
                maybeStartAnalyticsSessions();
            }

            synchronized (player) {
                ExoPlayer p = player.get();
                if (p == null) {
                    return;
                }
                Log.i("PlayerController", "Play");

                p.setPlayWhenReady(playWhenReady);
            }
        }

        /**
         * Takes microseconds and converts to the milliseconds ExoPlayer seeks in, e.g. 2,500,000
         * us becomes 2,500 ms; TIME_UNSET is passed through without conversion.
         */
        @Override
        public void setPosition(long position) {
            ExoPlayer p = player.get();
            if (p != null) {
                if (position == C.TIME_UNSET) {
                    p.seekTo(C.TIME_UNSET);
                } else {
                    p.seekTo(C.usToMs(position));
                }
            }
        }

        /**
         * Ignores the configuration: any trickplay speed is undone by setting 1.0 on the player
         * and reporting speed 1 to listeners.
         */
        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfig) {
            ExoPlayer p = PlayerController.this.player.get();
            if (p != null) {
                p.setPlaybackParameters(getPlaybackParameters(1.0f));
            }
            setPlaybackSpeed(1);
        }

        @Override
        public void attach(@NonNull PlayerController controller) {
            // Re-enables audio renderers if a speed change had switched them off.
            restoreTracksBeforeSpeedChange();
        }

        @Override
        public void detach(@NonNull PlayerController controller, boolean isChangingMode) {
            // Snapshots the current audio selection, even if null, so a later attach knows whether
            // audio needs restoring.
            selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
        }

        @Override
        public void saveState(Bundle outState) {
        }
    }

    /**
     * Base for speed modes: each holds its own DefaultAPI for plain commands and records the video
     * and audio group indices active when it was attached.
     */
    private abstract class TrickplayMode implements ControllerAPIDelegate {
        @NonNull
        protected final DefaultAPI defaultAPI;
        private int previousVideoTrackGroupIndex;

        private int previousAudioTrackGroupIndex;

        TrickplayMode(@Nullable ControllerAPIDelegate current) {
            defaultAPI = new DefaultAPI();
        }

        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfig) {
        }

        /**
         * Toggles every audio renderer through the track selector; nothing happens when no
         * selector is attached.
         */
        protected void setAudioEnabled(boolean enabled) {
            ExtendedTrackSelector trackSelector = PlayerController.this.trackSelector.get();
            if (trackSelector != null) {
                setRenderersEnabled(trackSelector, trackRendererContainers, C.TRACK_TYPE_AUDIO, enabled);
            }
        }

        /**
         * Config indices are the fallback; a currently selected track overrides them with its
         * original group index, so e.g. a config audio index of 0 and a selected track from group
         * 2 saves 2.
         */
        @Override
        @CallSuper
        public void attach(@NonNull PlayerController controller) {
            // Save video track before (probably) disabling video
            previousVideoTrackGroupIndex = originalPlayerConfig.get().videoTrackGroupIndex;
            final VideoTrack vt = getVideoTrack();
            if (vt != null) {
                previousVideoTrackGroupIndex = vt.getOriginalGroupIndex();
            }

            // Save audio track before (probably) disabling audio
            previousAudioTrackGroupIndex = originalPlayerConfig.get().audioTrackGroupIndex;
            final AudioTrack at = getAudioTrack();
            if (at != null) {
                previousAudioTrackGroupIndex = at.getOriginalGroupIndex();
            }
        }

        /**
         * Subclasses overriding this must call it so the saved group indices reach the bundle.
         */
        @Override
        @CallSuper
        public void saveState(Bundle outState) {
            outState.putInt("INTENT_VIDEO_TRACK_GROUP_IDX", previousVideoTrackGroupIndex);
            outState.putInt("INTENT_AUDIO_TRACK_GROUP_IDX", previousAudioTrackGroupIndex);
        }
    }

    /**
     * Only acts when audio was turned off for a speed change; clearing the field afterwards makes
     * a second call a no-op.
     */
    private void restoreTracksBeforeSpeedChange() {
        ExtendedTrackSelector trackSelector = PlayerController.this.trackSelector.get();
        if (trackSelector == null) {
            return;
        }

        //Re-enable tracks
        if (selectedAudioTrackBeforeSpeedChange != null) {
            setRenderersEnabled(trackSelector, trackRendererContainers, C.TRACK_TYPE_AUDIO, true);
            selectedAudioTrackBeforeSpeedChange = null;
        }
    }

    /**
     * Trickplay that changes playback speed on the player itself; play, pause and seek go
     * unchanged through the DefaultAPI.
     */
    private final class DecoderMode extends TrickplayMode {

        /**
         * Zero can never pass the positive speed check, so the first valid speed is always
         * applied.
         */
        private float appliedSpeed = 0;


        DecoderMode(@Nullable ControllerAPIDelegate current) {
            super(current);
        }

        @Override
        public void pause() {
            this.defaultAPI.pause();
        }

        @Override
        public void play() {
            this.defaultAPI.play();
        }

        @Override
        public void setPosition(long position) {
            this.defaultAPI.setPosition(position);
        }

        /**
         * Rejects zero or negative speeds and skips a speed equal to the last one applied. For
         * example, setting 2.0 twice only applies the first time. Nothing is applied or recorded
         * while the player or track selector is missing.
         */
        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration config) {
            super.applyTrickPlayConfig(config);
            float speed = config.speed;
            if (speed <= 0) {
                Log.w("PlayerController", "Cannot set a speed to " + speed);
                return;
            }
            if (speed == appliedSpeed) {
                return;
            }
            ExoPlayer p = PlayerController.this.player.get();
            ExtendedTrackSelector trackSelector = PlayerController.this.trackSelector.get();
            if (p == null || trackSelector == null) {
                return;
            }

            // Without keepAudioEnabled, a selected audio track is remembered and audio is switched
            // off. With it, audio that an earlier call had switched off is switched back on.
            if (!config.keepAudioEnabled) {
                if (selectedAudioTrack != null) {
                    selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
                    setAudioEnabled(false);
                }
            } else {
                if (selectedAudioTrackBeforeSpeedChange != null) {
                    selectedAudioTrackBeforeSpeedChange = null;
                    setAudioEnabled(true);
                }
            }

            Log.d("PlayerController", "Playback-Speed set to " + speed);
            p.setPlaybackParameters(getPlaybackParameters(speed));

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                // Nudge the position so the new speed takes effect on this API level
                waitingForContentFinished = false;
                // Seeks one millisecond past the current content position, run through
                // ensureNonNegative, and clears the content-finished flag first.
                p.seekTo(ensureNonNegative(p.getContentPosition()) + 1);
            }
            // Listeners and appliedSpeed are updated only after the player accepted the new
            // parameters.
            setPlaybackSpeed(speed);
            appliedSpeed = speed;
        }

        @Override
        public void detach(@NonNull PlayerController controller, boolean isChangingMode) {
        }
    }

    /**
     * Ad facade exposed to clients: listener and scheduling calls go to the controller, and
     * lifecycle events are forwarded to adHelper.
     */
    private final class AdInterfaceImpl implements AdInterface {

        @NonNull
        AdApiWrapper adApiWrapper = new AdApiWrapper();

        void onLoaderSet(@Nullable AdLoader loader) {
            if (loader == null) {
                adApiWrapper.setDelegate(null);
            } else {
                adApiWrapper.setDelegate(loader.getAdApi());
            }
        }

        @Override
        public void addAdListener(@NonNull Listener listener) {
            playerListeners.addListener(listener);
        }

        @Override
        public void removeAdListener(@NonNull Listener listener) {
            playerListeners.removeListener(listener);
        }

        /**
         * Reports an ad as playing only when an ad loader is set and the player itself says it is
         * in an ad.
         */
        @Override
        public boolean isPlaying() {
            ExoPlayer player = PlayerController.this.player.get();
            AdLoader adLoader = PlayerController.this.adLoader.get();
            return adLoader != null && player != null && player.isPlayingAd();
        }

        /**
         * Converts the player's millisecond position to microseconds and clamps negatives to 0,
         * e.g. 1,500 ms gives 1,500,000 us; returns 0 outside ads or without a player.
         */
        @Override
        public long getPosition() {
            ExoPlayer player = PlayerController.this.player.get();
            if (player != null && player.isPlayingAd()) {
                long positionUs = player.getCurrentPosition() * 1000;
                //noinspection ConstantConditions
                return positionUs < 0 ? 0 : positionUs;
            }
            return 0;
        }

        @Override
        public void adWillStart(@NonNull Ad ad) {
            adHelper.adWillStart(ad);
        }

        @Override
        public void adStarted(@NonNull Ad ad) {
            adHelper.adStarted(ad);
        }

        @Override
        public void adCompleted() {
            adHelper.adCompleted();
        }

        @Override
        public void adClicked(@Nullable String url) {
            adHelper.adClicked(url);
        }

        @Override
        public void adError(@Nullable Ad ad, @NonNull BranovexPlayerException error) {
            adHelper.adError(ad, error);
        }

        @Override
        public void adPaused() {
            adHelper.adPaused();
        }

        @Override
        public void adResumed(@NonNull Ad ad) {
            adHelper.adResumed(ad);
        }

        @Override
        public void adSkipped() {
            adHelper.adSkipped();
        }

        /**
         * Null requests fail the assertion; requests made during an ad or with no loader are
         * logged and dropped rather than queued.
         */
        @Override
        public void scheduleAd(@NonNull AdRequest adRequest) {
            Assertions.checkNotNull(adRequest, "Cannot schedule a null adRequest");
            if (isPlaying()) {
                Log.w("PlayerController", "Already playing an ad. Ignoring ad scheduling request.");
                return;
            }
            AdLoader adLoader = PlayerController.this.adLoader.get();
            if (adLoader == null) {
                Log.w("PlayerController", "No AdLoader available. Ignoring ad scheduling request.");
                return;
            }

            adLoader.scheduleAd(adRequest);
        }

        @Override
        public AdApi getAdApi() {
            return adApiWrapper;
        }
    }

    /**
     * License acquisition failures always become a fatal error with category 2 and code 15,
     * keeping the origin as the cause.
     */
    private void onPlayerException(@NonNull DrmTodayException exception, @NonNull Throwable originException) {
        onFatalPlayerException(new BranovexPlayerException(2, 15, "An error occurred during license acquisition", originException, null));
    }

    /**
     * A null listener is built when disabling, so sending it clears any listener previously
     * installed on the video renderers.
     */
    private void enableVideoMetadataListener(@NonNull ExoPlayer player, boolean enable) {
        VideoFrameMetadataListener listener = null;
        if (enable) {
            listener = new VideoFrameMetadataListener() {
                @Override public void onVideoFrameAboutToBeRendered(long presentationTimeUs,
                                                                    long releaseTimeNs, Format format, @Nullable MediaFormat mediaFormat) {
                    playerListeners.fireOnVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat);
                }};
        }

        // Only video renderers receive the message; audio and other renderers are left untouched.
        for (TrackRendererPlugin.TrackRendererContainer rendererContainer : trackRendererContainers) {
            if (rendererContainer.renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
                // Message type 7 sets the video frame metadata listener on the renderer
                player.createMessage(rendererContainer.renderer)
                        .setType(Renderer.MSG_SET_VIDEO_FRAME_METADATA_LISTENER)
                        .setPayload(listener)
                        .send();
            }
        }
    }

    /**
     * Timeline handler: listener events fire only for source updates, while duration, seek range
     * and catchup updates run for every non-empty timeline with a player present.
     */
    protected void onTimelineChangedInternal(Timeline timeline, @Player.TimelineChangeReason int reason) {
        ExoPlayer player = this.player.get();
        timelineManager.onExoTimelineChanged(timeline);
        if (player != null && !timeline.isEmpty()) {
            if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                // Refreshing the period index here keeps maybeChangePeriod from reporting this
                // same period again as a change.
                currentPeriodIndex = player.getCurrentPeriodIndex();
                Object manifest = player.getCurrentManifest();
                if (manifest instanceof DashManifest) {
                    // DASH manifests have their thumbnails extracted into the player model before
                    // listeners see the new timeline.
                    ExtendedTrackSelector.extractDashThumbnails((DashManifest) manifest, timeline, playerModel);
                }
                if (!playerListeners.getTimelineListeners().isEmpty()) {
                    playerListeners.fireTimelineChanged(timeline, manifest);
                    Timeline.Period period = new Timeline.Period();
                    playerListeners.firePeriodChanged(timeline.getPeriod(currentPeriodIndex, period, true));
                }
                if (!playerListeners.getTimelineChangedListeners().isEmpty()) {
                    playerListeners.fireTimelineChanged(getTimeline());
                }
                if (!playerListeners.getPeriodChangedListeners().isEmpty()) {
                    playerListeners.firePeriodChanged(getTimeline().getPeriod(currentPeriodIndex));
                }
            }

            Timeline.Window window = new Timeline.Window();
            // Duration comes from the player's current window; negative values, such as
            // TIME_UNSET, are not reported, but the seek range is still fired from 0 to the
            // window's millisecond duration.
            long duration = timeline.getWindow(player.getCurrentWindowIndex(), window).getDurationUs();
            if (duration >= 0) {
                playerListeners.fireDurationChanged(duration);
            }
            playerListeners.fireSeekRangeChanged(0L, window.getDurationMs());
            catchupManager.manifestUpdated();
        }
    }

    /**
     * Maps a playback error to one typed handler. A DRM session error held by the first
     * BranovexDrmSessionManager that reports one replaces the exception's cause as root cause.
     */
    protected void onPlayerErrorInternal(PlaybackException e) {
        Throwable rootCause = e.getCause();
        for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
            if (!(drmLicenseManager instanceof BranovexDrmSessionManager)) {
                continue;
            }
            BranovexDrmSessionManager branovexDrmSessionManager = (BranovexDrmSessionManager) drmLicenseManager;
            DrmSession.DrmSessionException drmSessionException = branovexDrmSessionManager.getError();
            if (drmSessionException != null) {
                rootCause = drmSessionException;
                break;
            }
        }
        // Checks run in a fixed order and the first matching type wins, so a root cause matching
        // several types goes to the earliest check; e.g. an HttpDataSourceException with no DRM
        // session error reaches the HTTP handler.
        if (rootCause != null) {
            ParserException parserException = Validate.instanceOf(rootCause, ParserException.class);
            if (parserException != null) {
                onPlayerException(parserException, rootCause);
                return;
            }
            DrmTodayException drmTodayException = Validate.instanceOf(rootCause, DrmTodayException.class);
            if (drmTodayException != null) {
                onPlayerException(drmTodayException, rootCause);
                return;
            }
            MediaCodec.CryptoException cryptoException = Validate.instanceOf(rootCause, MediaCodec.CryptoException.class);
            // Crypto failures also carry the track type read from the original exception, so the
            // handler knows which renderer failed.
            if (cryptoException != null) {
                //noinspection ResourceType
                onPlayerException(cryptoException, rootCause, getTrackType(e));
                return;
            }
            DrmSession.DrmSessionException rootDrmSessionException = Validate.instanceOf(rootCause, DrmSession.DrmSessionException.class);
            if (rootDrmSessionException != null) {
                onPlayerException(rootDrmSessionException, rootCause);
                return;
            }
            KeysExpiredException keysExpiredException = Validate.instanceOf(rootCause, KeysExpiredException.class);
            if (keysExpiredException != null) {
                onPlayerException(keysExpiredException, rootCause);
                return;
            }
            ManifestFallbackException fallbackException = Validate.instanceOf(rootCause, ManifestFallbackException.class);
            if (fallbackException != null) {
                onPlayerException(fallbackException, rootCause);
                return;
            }
            BehindLiveWindowException liveWindowException = Validate.instanceOf(rootCause, BehindLiveWindowException.class);
            if (liveWindowException != null) {
                onPlayerException(liveWindowException, rootCause);
                return;
            }
            HttpDataSource.HttpDataSourceException httpDataSourceException = Validate.instanceOf(rootCause, HttpDataSource.HttpDataSourceException.class);
            if (httpDataSourceException != null) {
                onPlayerException(httpDataSourceException, rootCause);
                return;
            }
            DashPeriodNotFoundException dashPeriodNotFoundException = Validate.instanceOf(rootCause, DashPeriodNotFoundException.class);
            if (dashPeriodNotFoundException != null) {
                onPlayerException(dashPeriodNotFoundException, rootCause);
                return;
            }
            // An unrecognised root cause whose message is exactly "License Expired" is reported
            // with code 18 instead of the generic error.
            if ("License Expired".equals(rootCause.getMessage())) {
                onFatalPlayerException(new BranovexPlayerException(2, 18, "The current license key expired", rootCause));
                return;
            }
        }
        // Fallback for a null root cause or one matching none of the types above: the whole
        // PlaybackException is wrapped with code 11.
        onFatalPlayerException(new BranovexPlayerException(2, 11, "An error occurred during playback", e));
    }

    /*
     * Turns player engine callbacks into this controller's own State, ad-loader and analytics
     * notifications, DRM configuration updates and optional license prefetch. It also maps DRM,
     * manifest and live-window exceptions to fatal player exceptions with fixed codes.
     * ExoPlayerEventListener receives engine events, feeds a PlaybackObservationAdapter and forwards
     * each event to a matching *Internal method; ExoPlayerMediaPeriodListener forwards prepared
     * periods the same way. SeekMode is a trickplay delegate that keeps the player paused and moves it
     * forward with a chain of seeks, paced by elapsed time, speed and a frame-rate cap. The current
     * player sits in a shared AtomicReference that also serves as a lock, and several flags such as
     * waitingForContentFinished are read by both the listener and the controller.
     */

    /**
     * The raw engine state goes to the analytics session and the ad loader before any handling
     * here, so they see every state, including the ones hidden below while waiting for the content
     * to finish.
     */
    protected void onPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        AnalyticsSession session = analyticsSession.get();
        if (session != null) {
            session.onExoPlayerStateChanged(playWhenReady, playbackState);
        }
        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            adLoader.onPlayerStateChanged(playWhenReady, playbackState);
        }

        ExoPlayer exoPlayer = player.get();
        if (exoPlayer != null) {
            // An ad reaching STATE_ENDED starts a wait for the content to finish. Clearing
            // seekToEndRequested lets the seek below run once for this wait.
            if (exoPlayer.isPlayingAd() && playbackState == Player.STATE_ENDED) {
                waitingForContentFinished = true;
                seekToEndRequested = false;
            }
            if (waitingForContentFinished && !exoPlayer.isPlayingAd()) {
                if (!seekToEndRequested) {
                    // The seek lands one millisecond before the content end, for example 59999 for
                    // a content duration of 60000 ms. The content then finishes by itself and
                    // reports STATE_ENDED, which ends the wait.
                    long contentDuration = exoPlayer.getContentDuration();
                    long seekPosition = contentDuration - 1;
                    // The seek is reported, and the flag set, before seekTo is called. A state
                    // callback caused by the seek then does not report or issue a second seek.
                    reportPlaybackSeekAccepted(exoPlayer, seekPosition, false, true);
                    seekToEndRequested = true;
                    exoPlayer.seekTo(seekPosition);
                }
                // IDLE also ends the wait, so a stopped or failed player does not keep suppressing
                // state changes forever.
                if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                    waitingForContentFinished = false;
                }
            }
        }
        // While the wait is active, the translated state is not published. Listeners do not see
        // the buffering and ready transitions caused by the seek to the end.
        if (!waitingForContentFinished) {
            State newState = translateExoPlayerState(playbackState, playWhenReady);
            maybeChangePlayerState(newState);
        }
    }

    protected void onPositionDiscontinuityInternal(int reason) {
        maybeChangePeriod(reason);
        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            adLoader.onPositionDiscontinuity(reason);
        }
    }

    protected void onPlaybackParametersChangedInternal(PlaybackParameters playbackParameters) {
        // While SeekMode is the delegate, it sets the speed itself from the trickplay
        // configuration. Copying the engine's parameters here would overwrite the trickplay speed.
        if (!(apiDelegate instanceof SeekMode)) {
            setPlaybackSpeed(playbackParameters.speed);
        }
    }

    protected void onFullyBufferedInternal() {
        playerListeners.fireOnFullyBuffered();
    }

    /**
     * Only switches between Pausing and Playing. Any other current state, such as Buffering, is
     * left to onPlayerStateChangedInternal, even when isPlaying changes.
     */
    protected void onIsPlayingChangedInternal(boolean isPlaying) {
        boolean playerPaused = this.playerState == State.Pausing;
        boolean playerPlaying = this.playerState == State.Playing;

        if (playerPaused && isPlaying) {
            maybeChangePlayerState(State.Playing);
        }

        if (playerPlaying && !isPlaying) {
            maybeChangePlayerState(State.Pausing);
        }
    }

    protected void onPeriodPreparedInternal(
            @NonNull Object mediaPeriod,
            @NonNull ExoTrackSelection[] selections
    ) {
        // With no player config or no DRM configuration, the session managers are not updated.
        // Prefetch below still runs and passes a null configuration to fetchLicence.
        PlayerConfig playerConfig = getPlayerConfigInternal(mediaPeriod);
        DrmConfiguration drmConfiguration = playerConfig != null ? playerConfig.drmConfiguration : null;

        if (drmConfiguration != null) {
            // Update configs
            for (DrmLicenseManager manager : this.drmLicenseManagers) {
                if (manager instanceof BranovexDrmSessionManager) {
                    ((BranovexDrmSessionManager) manager).updateConfig(drmConfiguration);
                }
            }
        }

        // Prefetch only runs when the global flag is set. Null selections, formats without DRM
        // init data and formats that are neither audio nor video are skipped. A format is also
        // skipped when getCryptoType returns 1, or when no license manager exists for its renderer
        // type.
        if (PlayerSDK.FORCE_DRM_LICENSE_PREFETCH) {
            for (int i = 0; i < selections.length; i++) {
                ExoTrackSelection selection = selections[i];
                if (selection != null) {
                    Format format = selection.getSelectedFormat();
                    if (format != null && format.drmInitData != null) {
                        TrackRendererPlugin.Type type = null;
                        if (MimeTypes.isAudio(format.sampleMimeType)) {
                            type = TrackRendererPlugin.Type.Audio;
                        } else if (MimeTypes.isVideo(format.sampleMimeType)) {
                            type = TrackRendererPlugin.Type.Video;
                        }
                        if (type != null) {
                            DrmLicenseManager manager = getDrmSessionManager(type);
                            if (manager != null) {
                                if (manager.getCryptoType(format) != 1) {
                                    manager.fetchLicence(format, drmConfiguration);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The base version ignores mediaPeriod and always returns the one stored config. Subclasses
     * can override it to pick a config per period.
     */
    @Nullable
    protected PlayerConfig getPlayerConfigInternal(@NonNull Object mediaPeriod) {
        return originalPlayerConfig.get();
    }

    /**
     * Trickplay by repeated seeking. attach pauses the player. Each Pausing state then sets
     * pauseReceived, and each first rendered frame sets renderedFirstFrame, or a timeout does.
     * When both are set, seekRunnable moves the position by elapsed milliseconds times seekSpeed.
     * That seek leads to a new pause and frame, so the loop continues until pause or detach
     * removes the listeners.
     */
    private final class SeekMode extends TrickplayMode {
        @NonNull
        private final Handler handler = new Handler();

        private StateChangedListener stateChangedListener;
        private VideoRendererListener videoRendererListener;
        private boolean resumePlayback;
        private boolean firstPause;
        private float seekSpeed;
        /**
         * Smallest time between two seeks, taken from maxSeekFps. Together with lastTimeNs it
         * decides whether seekRunnable seeks now or reposts itself.
         */
        private long minSeekPeriodNs;
        private long lastTimeNs;
        /**
         * pauseReceived and renderedFirstFrame must both be set before the next seek is posted.
         * Both are cleared when it is.
         */
        private boolean pauseReceived;
        private boolean renderedFirstFrame;
        private long playerPositionMs;

        private long seekModeFrameRenderedTimeoutMs;

        SeekMode(@Nullable ControllerAPIDelegate previousAPI) {
            super(previousAPI);
        }

        /**
         * Removing the listeners also cancels pending seek and timeout runnables. The player stays
         * paused because attach paused it.
         */
        @Override
        public void pause() {
            this.resumePlayback = false;
            maybeRemoveListener();
        }

        @Override
        public void play() {
            // A non-null listener means the seek loop is already running. A repeated play() only
            // sets the flag and does not start a second loop.
            boolean wasPlaying = stateChangedListener != null;
            this.resumePlayback = true;
            maybeAddListener();
            if (!wasPlaying) {
                startSeeking();
            }
        }

        /**
         * Microseconds are converted to milliseconds, for example 5,000,000 us becomes 5000 ms.
         * C.TIME_UNSET is passed through unchanged. Resetting lastTimeNs makes the next automatic
         * step count its elapsed time from this manual seek. With no player, nothing is stored.
         */
        @Override
        public void setPosition(long positionUs) {
            final ExoPlayer p = player.get();
            if (p != null) {
                if (positionUs == C.TIME_UNSET) {
                    this.playerPositionMs = C.TIME_UNSET;
                } else {
                    this.playerPositionMs = C.usToMs(positionUs);
                }
                p.seekTo(this.playerPositionMs);
                lastTimeNs = System.nanoTime();
            }
        }

        @Override
        public void attach(@NonNull PlayerController playerController) {
            super.attach(playerController);
            // Playback resumes later if the player was playing or was set to play when ready. The
            // listeners are added before defaultAPI.pause(), so the Pausing state caused by that
            // pause is observed and starts the loop.
            this.resumePlayback = (getPlayerState() == State.Playing) || isPlayWhenReady();
            this.firstPause = true;
            maybeAddListener();
            this.defaultAPI.pause();
        }

        /**
         * Listeners are only added while resumePlayback is true and none are present, so repeated
         * calls never register twice. The rendering interval is shortened while seeking and set
         * back to a longer value when the listeners are removed.
         */
        private void maybeAddListener() {
            final ExoPlayer p = player.get();
            if (resumePlayback && stateChangedListener == null && p != null) {
                stateChangedListener = new StateChangedListener();
                videoRendererListener = new VideoRendererListener();
                addVideoRendererListener(videoRendererListener);
                addPlayerListener(stateChangedListener);
                p.setRenderingInterval(10);
            }
        }

        @Override
        public void detach(@NonNull PlayerController playerController, boolean destroyed) {
            maybeRemoveListener();
            if (!destroyed) {
                if (resumePlayback) {
                    this.defaultAPI.play();
                    resumePlayback = false;
                }
                firstPause = true;
            }
        }

        @Override
        public void saveState(Bundle targetBundle) {
            super.saveState(targetBundle);
            targetBundle.putBoolean("INTENT_START_PLAYING", this.resumePlayback);
        }

        private void maybeRemoveListener() {
            // Pending runnables are cancelled before the listeners are dropped, so no seek or
            // forced-frame callback fires after seek mode stops.
            handler.removeCallbacks(seekRunnable);
            handler.removeCallbacks(forceRenderedFirstFrameRunnable);
            if (stateChangedListener != null) {
                PlayerController.this.removePlayerListener(stateChangedListener);
                stateChangedListener = null;
            }
            if (videoRendererListener != null) {
                PlayerController.this.removeVideoRendererListener(videoRendererListener);
                videoRendererListener = null;
            }
            final ExoPlayer p = player.get();
            if (p != null) {
                p.setRenderingInterval(1000);
            }
        }

        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration) {
            // Make sure the listeners are still added.
            maybeAddListener();
            super.applyTrickPlayConfig(trickplayConfiguration);
            // Unless the configuration keeps audio, the current audio track is remembered and
            // audio is disabled. Audio is enabled again only if a track was remembered earlier,
            // and the memory is then cleared.
            if (!trickplayConfiguration.keepAudioEnabled) {
                if (selectedAudioTrack != null) {
                    selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
                    setAudioEnabled(false);
                }
            } else {
                if (selectedAudioTrackBeforeSpeedChange != null) {
                    selectedAudioTrackBeforeSpeedChange = null;
                    setAudioEnabled(true);
                }
            }
            this.seekSpeed = trickplayConfiguration.speed;
            // For example, a maxSeekFps of 10 gives 1e9 / 10 = 100,000,000 ns, so at most one seek
            // every 100 ms.
            this.minSeekPeriodNs = (long) (1e9 / trickplayConfiguration.maxSeekFps);
            this.seekModeFrameRenderedTimeoutMs = trickplayConfiguration.seekModeFrameRenderedTimeoutMs;
            PlayerController.this.setPlaybackSpeed(this.seekSpeed);
        }

        /**
         * The first rendered frame after a seek shows that the seek landed, which is half of the
         * condition for scheduling the next seek.
         */
        private final class VideoRendererListener extends AbstractVideoRendererListener {
            @Override
            public void onRenderedFirstFrame(@NonNull Object surface) {
                renderedFirstFrame = true;
                maybeScheduleNextSeek();
            }
        }

        @NonNull
        private final Runnable seekRunnable = new Runnable() {
            @Override
            public void run() {
                final ExoPlayer p = player.get();
                if (p != null && getPlayerState() == State.Pausing) {
                    long currentTimeNs = System.nanoTime();
                    long periodNs = currentTimeNs - lastTimeNs;
                    if (periodNs < minSeekPeriodNs) {
                        long ms = TimeUtils.ns2ms(minSeekPeriodNs - periodNs);
                        handler.postDelayed(this, ms);
                        return;
                    } else {
                        lastTimeNs = currentTimeNs;
                    }
                    long millis = TimeUtils.ns2ms(periodNs);
                    // The cast cuts toward zero. A zero delta, or a negative delta at position 0,
                    // issues no seek.
                    long delta = (long) (millis * seekSpeed);
                    playerPositionMs = p.getCurrentPosition();
                    if (delta != 0 && (playerPositionMs != 0 || delta > 0)) {
                        // Stop once the end of the current window is reached
                        long duration = p.getDuration();
                        // At or past the window end, this run returns without seeking.
                        if (duration != C.TIME_UNSET && p.getCurrentPosition() >= duration) {
                            return;
                        }
                        playerPositionMs += delta;
                        // Do not seek in the negative range
                        if (playerPositionMs < 0) {
                            playerPositionMs = 0;
                        }
                        p.seekTo(playerPositionMs);
                    }
                }
            }
        };

        @NonNull
        private final Runnable forceRenderedFirstFrameRunnable = new Runnable() {
            @Override
            public void run() {
                renderedFirstFrame = true;
                maybeScheduleNextSeek();
            }
        };

        /**
         * Whichever of pause and rendered frame arrives second posts seekRunnable and cancels the
         * timeout. If the pause comes first, the timeout is posted, using
         * seekModeFrameRenderedTimeoutMs from the trickplay configuration.
         */
        void maybeScheduleNextSeek() {
            if (pauseReceived) {
                if (renderedFirstFrame) {
                    renderedFirstFrame = false;
                    pauseReceived = false;
                    handler.removeCallbacks(forceRenderedFirstFrameRunnable);
                    handler.post(seekRunnable);
                } else {
                    // The first-frame notification may not arrive (e.g. when switching quality),
                    // so force the next seek after a timeout
                    handler.postDelayed(forceRenderedFirstFrameRunnable, seekModeFrameRenderedTimeoutMs);

                }
            }
        }

        /**
         * The Pausing state that follows each seek is what drives the next step of the loop.
         */
        private final class StateChangedListener extends AbstractPlayerListener {
            @Override
            public void onStateChanged(@NonNull PlayerController.State state) {
                if (state == State.Pausing) {
                    startSeeking();
                }
            }
        }

        private void startSeeking() {
            // Nothing happens unless the player is READY with playWhenReady off. The loop only
            // moves on from a settled, paused position.
            final ExoPlayer p = player.get();
            // Only seek while the player is ready and paused
            if (p != null && p.getPlaybackState() == Player.STATE_READY && !p.getPlayWhenReady()) {
                if (firstPause) {
                    // We always get an initial pause event when starting the player. This is why
                    // we need to seek by a "tiny" offset to trigger the seek/resume mode.
                    firstPause = false;
                    playerPositionMs = p.getCurrentPosition();
                    lastTimeNs = System.nanoTime();
                    // lastTimeNs is recorded here so the first timed step measures elapsed time
                    // from this small seek.
                    p.seekTo(playerPositionMs + 100);
                } else {
                    pauseReceived = true;
                    maybeScheduleNextSeek();
                }
            }
        }
    }

    /**
     * Each onPlayerException overload wraps a known failure in a BranovexPlayerException with
     * fixed numeric arguments and a message, then passes it to onFatalPlayerException.
     */
    private void onPlayerException(@NonNull ParserException e, @NonNull Throwable cause) {
        onFatalPlayerException(
                new BranovexPlayerException(
                        2, 30, "An error occurred while parsing the Manifest", cause, null
                )
        );
    }

    private void onPlayerException(@NonNull DrmSession.DrmSessionException e, @NonNull Throwable cause) {
        // The cause is tested in a fixed order: expired keys, then provisioning, then media DRM.
        // Each result is null-checked, so a cause of another type falls through to the next test
        // and finally to the generic license error.
        KeysExpiredException keysExpiredException = Validate.instanceOf(e.getCause(), KeysExpiredException.class);
        if (keysExpiredException != null) {
            onPlayerException(keysExpiredException, keysExpiredException);
            return;
        }
        ProvisioningManager.ProvisionException provisionException = Validate.instanceOf(e.getCause(), ProvisioningManager.ProvisionException.class);
        if (provisionException != null) {
            onFatalPlayerException(
                    new BranovexPlayerException(
                            2, 32, "Error during provisioning: " + provisionException.getMessage(), provisionException, null
                    )
            );
            return;
        }
        BranovexMediaDrm.BranovexMediaDrmException mediaDrmException = Validate.instanceOf(e.getCause(), BranovexMediaDrm.BranovexMediaDrmException.class);
        if (mediaDrmException != null) {
            // Handle custom MediaDrm exceptions
            if (onPlayerException(mediaDrmException)) {
                return;
            }
        }
        onFatalPlayerException(new BranovexPlayerException(
                        2, 25, "An error occurred during license acquisition", cause, null
                )
        );
    }

    private void onPlayerException(@NonNull KeysExpiredException e, @NonNull Throwable cause) {
        onFatalPlayerException(
                new BranovexPlayerException(
                        2, 18, "The current license key expired", cause, null
                )
        );
    }

    private void onPlayerException(@NonNull BehindLiveWindowException e, @NonNull Throwable cause) {
        // Here the exception's own cause is passed on, not the cause argument.
        onFatalPlayerException(
                new BranovexPlayerException(
                        2, 22, "Playback position behind live window", e.getCause(), null
                )
        );
    }

    /**
     * Forwards engine callbacks to the controller's *Internal methods and feeds playback
     * observations to the state machine adapter. Callbacks whose listener body is empty are
     * ignored.
     */
    private final class ExoPlayerEventListener implements Player.Listener {
        @NonNull
        private final PlaybackObservationAdapter playbackObservationAdapter;

        ExoPlayerEventListener(int playerSessionHash) {
            this.playbackObservationAdapter = new PlaybackObservationAdapter(
                    playerSessionHash,
                    playbackStateMachine
            );
        }

        void startDispatchingPlaybackObservations(@NonNull Player exoPlayer) {
            // A player that has already been replaced in the shared reference is ignored, so an
            // old instance cannot start dispatching.
            if (exoPlayer != player.get()) {
                return;
            }
            playbackObservationAdapter.startDispatchingObservations(
                    exoPlayer,
                    waitingForContentFinished
            );
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            onPlaybackParametersChangedInternal(playbackParameters);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The adapter sees the raw state before the controller translates it and may hold it
            // back while waiting for the content to finish.
            playbackObservationAdapter.onPlaybackStateChanged(playbackState);
            onPlayerStateChangedInternal(playWhenReady, playbackState);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // The controller's playWhenReady is only updated for change reason 2. Other reasons
            // leave it unchanged.
            if (reason == 2) {
                PlayerController.this.playWhenReady = playWhenReady;
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            onTimelineChangedInternal(timeline, reason);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            onPlayerErrorInternal(error);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            onPositionDiscontinuityInternal(reason);
        }

        @Override
        public void onFullyBuffered() {
            onFullyBufferedInternal();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            playbackObservationAdapter.onIsPlayingChanged(isPlaying);
            onIsPlayingChangedInternal(isPlaying);
        }

        @Override
        public void onEvents(@NonNull Player exoPlayer, @NonNull Player.Events events) {
            // Events from a player that is no longer current are dropped. The wait flag is passed
            // so the adapter knows whether state changes are being held back.
            if (exoPlayer != player.get()) {
                return;
            }
            playbackObservationAdapter.onEvents(exoPlayer, waitingForContentFinished);
        }
    }

    /**
     * For renderer errors, the type comes from the failing format's sample MIME type, for example
     * a video MIME type gives C.TRACK_TYPE_VIDEO. For source errors wrapping a
     * RendererStreamException, the type comes from that exception. Every other case, including a
     * missing format or MIME type, gives -1.
     */
    private int getTrackType(@NonNull PlaybackException exception) {
        if (exception instanceof ExoPlaybackException) {
            ExoPlaybackException e = ((ExoPlaybackException) exception);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                return e.rendererFormat == null || e.rendererFormat.sampleMimeType == null ? -1 : MimeTypes.getTrackType(e.rendererFormat.sampleMimeType);
            } else if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                IOException ioException = e.getSourceException();
                if (ioException instanceof BaseRenderer.RendererStreamException) {
                    // Get the track type of the transient renderer
                    return ((BaseRenderer.RendererStreamException) ioException).trackType;
                }
            }
        }
        return -1;
    }

    private void startDispatchingPlaybackObservations() {
        final ExoPlayer exoPlayer;
        final ExoPlayerEventListener playerEventListener;
        // The player and listener are read as a pair under the lock, then the call is made outside
        // it. The listener checks the player again, in case it was replaced after the lock was
        // released.
        synchronized (player) {
            exoPlayer = player.get();
            playerEventListener = this.exoPlayerEventListener;
        }
        if (exoPlayer != null && playerEventListener != null) {
            playerEventListener.startDispatchingPlaybackObservations(exoPlayer);
        }
    }

    /*
     * Turns playback failures of an ExoPlayer-based controller into recovery or fatal reports, and
     * opens the player asynchronously. Each onPlayerException overload picks a path by exception type:
     * HTTP errors during an ad become ad errors, DRM failures retry with a fallback DRM, manifest
     * failures may restart with a config from externalSourceSelector, and crypto errors after an HDCP
     * change save state and release the player. Everything else goes through onFatalPlayerException,
     * which runs on the player handler's looper. AsyncPlayerLoader waits for SDK initialization on a
     * worker thread, then takes openReleaseLock on the callback looper, reuses or builds renderer
     * containers, registers a media router callback, moves to Preparing and hands the renderers to
     * onRenderers.
     */

    //region Drm

    /**
     * During an ad the error is not fatal: the player seeks to its default position and the ad
     * interface gets code 36 for adHelper.ad. Outside ads, e.getCause() and not the cause argument
     * picks the code: 37 for an unknown host, 38 for a socket timeout, otherwise a
     * DownloadException built from cause.
     */
    private void onPlayerException(@NonNull final HttpDataSource.HttpDataSourceException e, @NonNull Throwable cause) {
        if (player.get().isPlayingAd()) {
            player.get().seekToDefaultPosition();
            AdException error = new AdException(AdException.Type.AD_PLAYER_ERROR, "An error happened during ads", e);
            adInterfaceImpl.adError(adHelper.ad, new BranovexPlayerException(1, 36, error.getMessage(), error));
        } else {
            if(e.getCause() instanceof UnknownHostException) {
                onFatalPlayerException(BranovexPlayerException.createFatal(e, 37));
            } else if (e.getCause() instanceof SocketTimeoutException) {
                onFatalPlayerException(BranovexPlayerException.createFatal(e, 38));
            } else {
                onFatalPlayerException(BranovexPlayerException.createFatal(DownloadException.create(cause)));
            }
        }
    }

    /**
     * No recovery is tried; a missing DASH period always ends playback.
     */
    private void onPlayerException(@NonNull final DashPeriodNotFoundException e, @NonNull Throwable cause) {
        onFatalPlayerException(BranovexPlayerException.createFatal(e));
    }

    /**
     * Synchronized so HDCP fields are read and changed by one caller at a time. If recovery starts
     * and saveState succeeds, it fires a non-fatal code 35 error and releases the player, keeping
     * resources or the view surface only when the config asks for it, with false for both when the
     * config is null. If saveState fails, it records the new level and falls through to the fatal
     * report.
     */
    private synchronized void onPlayerException(@NonNull final MediaCodec.CryptoException e, @NonNull Throwable cause, @TrackType int trackType) {
        if (ENABLED_HDCP_HANDLING) {
            Log.d("PlayerController", "Crypto exception error code = " + e.getErrorCode());
            String hdcpLevelNow = null;
            hdcpLevelNow = getHdcpLevel();
            Log.d("PlayerController", "HDCP level was " + lastHdcpLevel + " now " + hdcpLevelNow + ", HDMI state = " + hdmiState
                    + ", recovering = " + recoveringHdmi);
            // Example: lastHdcpLevel is null and a session manager now reports a level, so
            // areEqual is false and recovery starts; with equal levels, recovery starts only if
            // recoveringHdmi is already set.
            if (!Util.areEqual(hdcpLevelNow, lastHdcpLevel) || recoveringHdmi) {
                //HDCP Exception and it really seems to be no fix for this other then to by reinit everything
                openBundleOnHdmiConnected = new Bundle();
                if (saveState(openBundleOnHdmiConnected)) {
                    waitingForHdmiToConnect = true;
                    recoveringHdmi = true;
                    playerListeners.fireError(createOutputNotAllowedException(e));
                    PlayerConfig playerConfig = originalPlayerConfig.get();
                    releaseInternal(playerConfig != null? playerConfig.preservePlayerResources: false,
                            playerConfig != null? playerConfig.preservePlayerViewSurface: false);
                    return;
                } else {
                    openBundleOnHdmiConnected = null;
                    updateHdcpLevel(hdcpLevelNow);
                }
            }
        }

        // Audio tracks give fatal code 4 and all other track types give 6; the detail string adds
        // the crypto error code to the message.
        int fatalError;
        String message;
        if(trackType == C.TRACK_TYPE_AUDIO) {
            fatalError = 4;
            message = "Error decrypting audio data";
        } else {
            fatalError = 6;
            message = "Error decrypting video data";
        }
        onFatalPlayerException(new BranovexPlayerException(2, fatalError,
                message, e, e.getMessage() + " " + e.getErrorCode()));
    }

    @NonNull
    private BranovexPlayerException createOutputNotAllowedException(@Nullable Throwable e) {
        return new BranovexPlayerException(1,
                35, "HDCP Connection Error", e);
    }

    @Nullable
    private String getHdcpLevel() {
        String hdcpLevelNow = null;
        if (drmLicenseManagers.size() > 0) {
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                    hdcpLevelNow = ((BranovexDrmSessionManager)drmLicenseManager).getHdcpLevel();
                    break;
                }
            }
        }
        return hdcpLevelNow;
    }

    /**
     * Returns true only when it has reopened the player with another DRM; false tells the caller
     * no fallback applied. Only DrmTodayConfiguration configs qualify, and only when the DRM is
     * BestAvailable or an earlier fallback already filled failedDrms.
     */
    private boolean onPlayerException(@NonNull final BranovexMediaDrm.BranovexMediaDrmException e) {
        if (!PlayerSDK.ENABLE_DRM_FALLBACK) {
            Log.d("PlayerController", "DRM fallback is disabled");
            return false;
        }
        PlayerConfig playerConfig = getPlayerConfig();
        if (playerConfig == null ||
                !(playerConfig.drmConfiguration instanceof DrmTodayConfiguration) ||
                (playerConfig.drmConfiguration.drm != Drm.BestAvailable && failedDrms.isEmpty())){
            return false;
        } else {
            Drm oldDrm = playerConfig.drmConfiguration.resolvedDrm();
            Drm oldDrmAudio = playerConfig.drmConfiguration.resolvedAudioDrm();
            if (oldDrm == null) {
                Log.d("PlayerController", "DRM can not be resolved");
                return false;
            }
            // The resolved video DRM is marked failed before selection, so a set repeats no DRM
            // and fallback ends with false once nothing remains.
            failedDrms.add(oldDrm);
            // select a new subset of drms ignoring all that failed
            Drm newDrm = DrmUtils.selectBestDrmExcluded(failedDrms);
            if (newDrm == null) {
                Log.d("PlayerController", "DRM fallback not available");
                return false;
            }
            //only update the drm and audioDrm parameters
            DrmConfiguration freshDrmConfig = playerConfig.drmConfiguration;
            if (configurationProvider != null) {
                DrmConfiguration refreshedConfig = configurationProvider.getDrmConfiguration(playerConfig.drmConfiguration);
                if(refreshedConfig != null) {
                    freshDrmConfig = refreshedConfig;
                }
            }
            // The audio DRM is chosen for the new video DRM, also skipping failed ones; the
            // builder copies the config and replaces only drm and audioDrm.
            Drm newAudioDrm = DrmUtils.selectAudioDrm(newDrm, Drm.BestAvailable, failedDrms);
            Log.d("PlayerController", "DRM fallback video: " + oldDrm + " to " + newDrm + ", audio: " + oldDrmAudio + " to " + newAudioDrm);
            DrmTodayConfiguration newDrmConfig = new DrmTodayConfiguration.Builder((DrmTodayConfiguration) freshDrmConfig)
                    .drm(newDrm).audioDrm(newAudioDrm).get();
            playerConfig = new PlayerConfig.Builder(playerConfig).drmConfiguration(newDrmConfig).get();
            //force re-initialization
            release();
            // Pending resources are dropped as well, because the loader would otherwise weigh
            // reusing pending renderer containers built for the old DRM.
            pendingResources.release();

            open(playerConfig);
            return true;
        }
    }

    private void onPlayerException(@NonNull final ManifestFallbackException e, @NonNull Throwable cause) {
        // Restart is tried only for Parsing or Restarting failures that name a manifest URL, with
        // a selector and a current config present; every other case ends in fatal code 7.
        PlayerConfig apply = null;
        if ((e.type == ManifestFallbackException.Type.Parsing || e.type == ManifestFallbackException.Type.Restarting) && e.manifestUrl != null
                && externalSourceSelector != null) {
            PlayerConfig currentConfig = getPlayerConfig();
            if (currentConfig != null) {

                apply = externalSourceSelector.onRestart(e.manifestUrl, currentConfig);
            }
        }

        if (apply != null) {
            Log.w("PlayerController", "Trying to recover by restarting the playback with manifest: " + e.manifestUrl);
            // The restart config keeps position, volume, manual video quality and chosen languages
            // from the running session.
            apply = maybeUpdateFallbackPlayerConfig(apply);
            //force re-initialization
            release();
            pendingResources.release();
            open(apply);
        } else {
            onFatalPlayerException(new BranovexPlayerException(2, 7,
                    e.getMessage(), e, e.getMessage()));
        }
    }

    /**
     * Order matters: the state machine and fatal listeners learn of the error before release, and
     * listeners get the same exception through fireError only after cleanup.
     */
    void onFatalPlayerException(@NonNull final BranovexPlayerException exception) {
        if (playerHandler.getLooper() != Looper.myLooper()) {
            playerHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFatalPlayerException(exception);
                }
            });
            return;
        }
        playbackStateMachine.onFatalError();
        playerListeners.fireFatalErrorOccurred(exception);
        //clean up player resources
        //call release listeners
        release();
        pendingResources.release();
        //report the original error to listeners
        playerListeners.fireError(exception);
    }
    //region helper methods and classes


    private final class AsyncPlayerLoader {
        /**
         * Asked for renderer containers only when no pending containers can be reused.
         */
        @NonNull
        private final PlayerPlugin plugin;
        @Nullable
        private final ExtraParameters extraParameters;
        /**
         * Single-threaded so the background step runs off the callback looper; it is shut down
         * after the result callback has run.
         */
        @NonNull
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        @NonNull
        private final Handler callbackHandler;
        /**
         * Checked only after openReleaseLock is acquired, so a release during loading stops the
         * open without touching player state.
         */
        private boolean released;

        AsyncPlayerLoader(@NonNull Looper callbackLooper, @NonNull PlayerPlugin plugin, @Nullable ExtraParameters extraParameters) {
            this.callbackHandler = new Handler(callbackLooper);
            this.plugin = plugin;
            this.extraParameters = extraParameters;
        }

        /**
         * Only sets the flag; background work still completes, and onPostExecute then returns
         * early.
         */
        void release() {
            released = true;
        }

        /**
         * The result crosses threads as a value: the worker computes it, and the callback handler
         * posts it to onPostExecute.
         */
        void execute() {
            executor.execute(() -> {
                Throwable result = doInBackground();
                callbackHandler.post(() -> {
                    try {
                        onPostExecute(result);
                    } finally {
                        executor.shutdown();
                    }
                });
            });
        }

        /**
         * Returns the failure rather than throwing it, so the callback looper can report it as
         * fatal code 8; the DRM query and crash log info run only when the config has a DRM
         * configuration.
         */
        private Throwable doInBackground() {
            try {
                PlayerSDK.waitForInitialization();
                if(originalPlayerConfig.get().drmConfiguration != null) {
                    // query the supported DRMs in the background
                    DrmUtils.getSupportedDRM();

                    setDrmCrashlogInfo(originalPlayerConfig.get());
                }
                return null;
            } catch (Throwable t) {
                return t;
            }
        }

        /**
         * Every early exit leaves openReleaseLock unheld, releasing it before any fatal report;
         * the success path still holds it when it calls onRenderers.
         */
        private void onPostExecute(@Nullable Throwable error)  {
            try {
                openReleaseLock.acquire();
            } catch (InterruptedException e) {
                onFatalPlayerException(new BranovexPlayerException(2,
                        0, "Exception during opening player: " + e.getMessage(), e, null));
                return;
            }
            if (released) {
                Log.d("PlayerController", "Stop opening released player");
                openReleaseLock.release();
                return;
            }
            if (error != null) {
                //we will be in released state
                openReleaseLock.release();
                onFatalPlayerException(new BranovexPlayerException(2, 8, "Error while initializing the SDK", error, null));
                return;
            }
            PlayerConfig playerConfig = originalPlayerConfig.get();
            if (playerConfig == null) {
                //we will be in released state
                openReleaseLock.release();
                onFatalPlayerException(new BranovexPlayerException(2, 8, "No PlayerConfig available, unable to start playback", null, null));
                return;
            }
            // Pending containers are reused when both configs lack DRM, when only the pending
            // config had DRM, or when both use the same drm and audioDrm. Example: no pending DRM
            // but a new one with DRM makes it release the pending resources and build new
            // containers.
            List<TrackRendererPlugin.TrackRendererContainer> renderers = null;
            if (!pendingResources.trackRendererContainers.isEmpty()) {
                PlayerConfig pendingPlayerConfig = pendingResources.playerConfig.get();
                if (pendingPlayerConfig != null && ((pendingPlayerConfig.drmConfiguration == null && playerConfig.drmConfiguration == null)
                        || (pendingPlayerConfig.drmConfiguration != null && playerConfig.drmConfiguration == null)
                        || (pendingPlayerConfig.drmConfiguration != null && playerConfig.drmConfiguration != null &&
                            pendingPlayerConfig.drmConfiguration.drm == playerConfig.drmConfiguration.drm &&
                            pendingPlayerConfig.drmConfiguration.audioDrm == playerConfig.drmConfiguration.audioDrm))) {
                    // The list is copied and then cleared, so ownership passes to this open and
                    // pendingResources no longer hold the containers.
                    renderers = new ArrayList<>(pendingResources.trackRendererContainers);
                    pendingResources.trackRendererContainers.clear();
                } else {
                    pendingResources.release();
                }
            }
            if (renderers == null) {
                //no reusable renderer containers, create new ones
                try {
                    DrmConfiguration rendererDrmConfig = onCreateRendererContainers(playerConfig);
                    renderers = plugin.createRendererContainers(PlayerController.this, rendererDrmConfig);
                } catch (BranovexPlayerException e) {
                    Log.e("PlayerController", "Error while creating renderers: " + e.getMessage());
                    //we will be in released state
                    openReleaseLock.release();
                    onFatalPlayerException(e);
                    return;
                }
            }

            //region check we are allowed to change display config
            DisplayHelper.MediaRouterCallback callback = mediaRouterCallback;
            int displayConfig = getSecondaryDisplay();
            // Example: a value of 9 has bit 8 set, so addCallback is false and no callback is
            // added; 1 leaves it clear.
            boolean addCallback = (displayConfig & 8) != 8;
            if (addCallback && callback == null) {
                //open up the open-lock, as we are going to block on mediarouter initializaton (as there might not be any primary there yet)
                openReleaseLock.release();
                callback = DisplayHelper.createCallback(getContext().getApplicationContext(), PlayerController.this);
                try {
                    DisplayHelper.addCallback(context.getApplicationContext(), callback);
                } catch (Exception e) {
                    //we will be in released state
                    onFatalPlayerException(new BranovexPlayerException(2, 8,
                            "Exception trying to add MediaRouter callback: " + e.getMessage(), e, null));
                    return;
                }
                try {
                    openReleaseLock.acquire();
                } catch (InterruptedException e) {
                    onFatalPlayerException(new BranovexPlayerException(2,
                            0, "Exception during opening player: " + e.getMessage(), e, null));
                    return;
                }
                // Checked again because a release may have run while the lock was free.
                if (released) {
                    Log.d("PlayerController", "Stop opening released player");
                    openReleaseLock.release();
                    return;
                }
                // Stored only after the re-check, so a released loader leaves mediaRouterCallback
                // unset.
                mediaRouterCallback = callback;
            }
            //endregion

            //region recreate player
            maybeChangePlayerState(State.Preparing);
            onRenderers(plugin, extraParameters, renderers);
            //endregion
        }

    }

    @Nullable
    protected DrmConfiguration onCreateRendererContainers(@NonNull PlayerConfig playerConfig) {
        return playerConfig.drmConfiguration;
    }

    @NonNull
    private PlayerConfig maybeUpdateFallbackPlayerConfig(@NonNull PlayerConfig playerConfig) {
        PlayerConfig oldPlayerConfig = getPlayerConfig();
        if (oldPlayerConfig == null) {
            Log.e("PlayerController", "Can't apply current playback settings");
            return playerConfig;
        } else {
            PlayerConfig.Builder builder = new PlayerConfig.Builder(playerConfig);
            builder.positionUs(oldPlayerConfig.positionUs);
            builder.volume(oldPlayerConfig.volume);

            //keep a manually selected video quality
            if (getVideoQualityMode() == -2) {
                VideoTrackQuality videoTrackQuality = getVideoQuality();
                if (videoTrackQuality != null) {
                    AbrConfiguration abrConfiguration = getAbrConfiguration().update().manualSelection(videoTrackQuality.getFormat()).get();
                    builder.abrConfiguration(abrConfiguration);
                }
            }
            if (selectedAudioTrack != null) {
                String languageAudio = selectedAudioTrack.getLanguage();
                if (languageAudio != null) {
                    builder.preferredAudioLanguage(languageAudio);
                }
            }
            if (selectedSubtitleTrack != null) {
                String languageSubtitle =  selectedSubtitleTrack.getLanguage();
                if (languageSubtitle != null) {
                    builder.preferredTextLanguage(languageSubtitle);
                }
            }
            return builder.get();
        }
    }

    // ----------------- debug -------------------

    /**
     * Use this only in non-time-critical context such as on the UI thread when a touch is triggered; used for testing/debugging
     */
    public boolean waitForMessages() {
        ExoPlayer player = this.player.get();
        if (player != null && trackRendererContainers.size() > 0) {
            for (TrackRendererPlugin.TrackRendererContainer container: trackRendererContainers) {
                PlayerMessage message = player.createMessage(container.renderer);
                try {
                    message.setType(10000).send().blockUntilDelivered();
                } catch (InterruptedException e) {
                    Log.e("PlayerController", "Interrupted while waiting for messages to be delivered");
                }
            }
            return true;
        } else {
            return false;
        }
    }
    // ----------------- debug -------------------



    // ----------------- renderer -------------------
    protected AudioMismatchListener getAudioMismatchListener() {
        return audioMismatchListener;
    }

    @Nullable
    protected AudioTrackBufferSizeProvider getAudioTrackBufferSizeProvider() {
        return audioTrackBufferSizeProvider;
    }

    //endregion

    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackType {
    }

}
