/*
 * Holds the process-wide player configuration and plugin registries, and runs the one-time
 * asynchronous startup. init stores the application context and default helpers, takes the single
 * permit of a fair semaphore and starts InitializerThread. That thread loads the native libraries,
 * checks the license, starts a background DRM probe and then posts postLicenseLoading to the main
 * looper. postLicenseLoading applies device blacklists, installs a default cookie handler, marks
 * the SDK initialized, releases the permit and then calls init on every registered Plugin. Any
 * failure goes through onInitError, which clears the context and keeps the error so
 * waitForInitialization and getContext can report it and init can be tried again.
 */
package com.branovex.android;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.branovex.LicenseLoader;
import com.branovex.ManifestLicenseLoader;
import com.branovex.SimpleLicenseLoader;
import com.branovex.analytics.Crashlog;
import com.branovex.android.adverts.HlsInterstitialPlugin;
import com.branovex.android.downloader.Downloadable;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManagerComponent;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.drm.SharedPreferencesKeyStore;
import com.branovex.android.network.ConnectivityCheck;
import com.branovex.android.network.DefaultHttpDataSourceBuilder;
import com.branovex.android.network.GoogleDNSConnectivityCheck;
import com.branovex.android.network.HttpDataSourceBuilder;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.DefaultPlayerPlugin;
import com.branovex.android.player.DefaultTrackTypeProvider;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.TrackTypeProvider;
import com.branovex.android.player.VideoFilterConfiguration;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.settings.AdSettings;
import com.branovex.android.settings.AnalyticsSettings;
import com.branovex.android.settings.DrmSettings;
import com.branovex.android.settings.ExperimentalFlags;
import com.branovex.android.subtitles.SubtitlesPreviewBuilder;
import com.branovex.logutils.Log;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.dash.manifest.SequentialSourceSelector;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecAdapter;
import com.branovex.sdk.hooktools.HookTools;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Static-only holder: the private constructor blocks instances, so all state lives in the static
 * fields below and lasts as long as the class stays loaded.
 */
public final class PlayerSDK {
    /**
     * The default initialization timeout in ms
     */
    private static final int DEFAULT_INITIALIZATION_TIMEOUT_MS = 10000;
    private static final String TAG = "PlayerSDK";
    /**
     * Renderer plugins, newest first because register inserts at index 0; at most one instance per
     * concrete class is kept.
     */
    private static final List<TrackRendererPlugin> trackRendererPlugins = new ArrayList<>();
    /**
     * Player plugins, also newest first and limited to one instance per concrete class.
     */
    private static final List<PlayerPlugin> playerPlugins = new ArrayList<>();
    /**
     * Downloadable plugins, newest first and limited to one instance per concrete class.
     */
    private static final List<Downloadable> downloadablePlugins = new ArrayList<>();
    /**
     * PlayerView plugins, newest first; register rejects a second instance of a class already
     * present.
     */
    private static final List<PlayerViewPlugin> playerViewPlugins = new ArrayList<>();
    /**
     * PlayerController plugins, newest first; register rejects a second instance of a class
     * already present.
     */
    private static final List<PlayerControllerPlugin> playerControllerPlugins = new ArrayList<>();
    /**
     * Generic plugins keyed by their exact runtime class, so getPlugin finds an instance only by
     * that class and not by a superclass or interface. Being a HashMap, getPlugins and the init
     * loop in postLicenseLoading visit entries in no fixed order.
     */
    private static final Map<Class, Plugin> pluginRegistry = new HashMap<>();
    /**
     * License manager components keyed by runtime class; only components whose register() returned
     * normally are stored here.
     */
    private static final Map<Class, DrmLicenseManagerComponent> drmComponentRegistry = new HashMap<>();
    /**
     * Single-permit fair semaphore that tracks a running initialization. init takes the permit
     * before starting InitializerThread, and it is handed back when postLicenseLoading finishes or
     * an error is recorded. waitForInitialization borrows and immediately returns it, so any
     * number of waiters pass once it is free; fairness hands it out in arrival order.
     */
    private static final Semaphore initializerLock = new Semaphore(1, true);
    /**
     * Cookie manager installed as the process default in postLicenseLoading only when no
     * CookieHandler is set yet; ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the
     * server that sent them.
     */
    private static final CookieManager defaultCookieManager;

    static {
        // Registers native library names with CLLibraryLoader during class initialization, so they
        // are in place before InitializerThread calls CLLibraryLoader.load.
        CLLibraryLoader.register("c++_shared");
        CLLibraryLoader.register("abr");
        CLLibraryLoader.register("sdk");
        // Runs after the registry fields above are initialized because static initializers execute
        // in text order; moving this block above those declarations would hit null collections.
        // The default plugin goes through whichever register overload matches its type.
        PlayerSDK.register(new DefaultPlayerPlugin());
    }

    static {
        // Separate static block for the cookie manager; being final, defaultCookieManager must be
        // assigned exactly once, here.
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * The UI handler is used for example during initialization to move to the UI Thread
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment init starts an initializer until onInitError or deinit clears it; it
     * keeps init from starting a second initializer and lets waitForInitialization tell never
     * started from still running.
     */
    private static boolean initializerCreated;
    /**
     * Failure from the last attempt; set only by onInitError, cleared by the next init and by
     * deinit, and rethrown by maybeThrowInitializerError.
     */
    private static Throwable initializerError;
    /**
     * Set on the main thread in postLicenseLoading just before the permit is released; once true,
     * waitForInitialization returns without touching the semaphore. Only deinit sets it back to
     * false, onInitError does not.
     */
    private static boolean initialized;
    /**
     * Context of the SDK
     */
    private static Context ctx;
    /**
     * The license loader that is used to obtain the official branoVex license
     */
    public static LicenseLoader licenseLoader;
    /**
     * DRM plugins added by register(Drm); isPluginRegistered answers by list membership, so it
     * relies on the equals of the Drm values.
     */
    private static List<Drm> registeredPlugins = new ArrayList<>();

    private PlayerSDK() {
    }

    /**
     * UNSTABLE CONFIG. Leave untouched if you don't know what you are doing! <p>
     * <p>
     * Note that setting this flag to true will disable the Secure Surface View.
     */
    public static boolean SECURE_SURFACE_VIEW_DISABLED = false;
    /**
     * UNSTABLE CONFIG. Leave untouched if you don't know what you are doing! <p>
     * <p>
     * Enabling this flag will enforce usage of unsecured decode components on
     * secure devices.
     * <p>
     * Note that by enabling this it is possibly jeopardise platform usage and fulfillment of the DRM specifications.
     *
     * @see DrmSettings
     */
    public static boolean FORCE_UNSECURED_DECODER = false;

    /**
     * DO NOT ENABLE THIS.
     * <p>
     * If this flag is enabled, only L3 is returned for Widevine even if L1 or L1 VMP would be available.
     */
    public static boolean FORCE_WIDEVINE_L3 = false;
    /**
     * (-1) Ignores secondary displays<br>
     * (0) Playing on secondary displays is allowed<br>
     * (1) Playing on secondary displays is forbidden<br>
     * (2) Playing on secondary displays is forbidden up to API 16. Up to API 17 backgrounding the app while playing on the primary display is possible in addition.<br>
     * (3) Playing on secondary displays is forbidden up to API 17. Up to API 19 backgrounding the app while playing on the primary display is possible in addition.<br>
     * (4) Playing on secondary displays is forbidden up to API 19.<br>
     * (5) Playing on Cast is only forbidden if the app is not visible. It is possible to play on external displays up to API 23 if they are not used for mirroring.<br>
     * (6) Playing on Cast is always forbidden.<br>
     * <p>
     * This config helps to apply various policies to comply with the content license agreement.
     */
    public static int SECONDARY_DISPLAY = 6;
    /**
     * <b>Read carefully</b><br>
     * <p>
     * This config helps to apply various policies to comply with the content license agreement.
     * <p>
     * Please be warned that misapplying this config or the {@link #SECONDARY_DISPLAY} config can lead to loosing the license to display copyrighted content.
     * <p>
     * THIS IS NO GUARANTEE THAT CONTENT CANNOT BE ACCESSED. USERS TYPICALLY CAN GAIN ACCESS WITH MODIFIED PLAYERS.
     * <p>
     * (0) Play on secure outputs only. This can be very restrictive as it requires HDCP 2 and blocks in particular
     * screen repeating on HDMI.<br>
     * (1) Play on secure outputs only but allow downcast.<br>
     * (2) Allow mirroring but forbid playing on any insecure device like HDMI displays<br>
     * (3) Allow everything except Cast<br>
     * (4) Allow everything but nothing beyond SD<br>
     * (5) Allow everything but nothing beyond HD<br>
     * (6) Allow everything<br>
     * <p>
     * Default is allow everything.
     *
     * @see #SECONDARY_DISPLAY
     */
    public static int PLAYBACK_HD_CONTENT = 6;
    /**
     * The codec filter for video codecs. (0) Filters secure components and allows unsecured components for SD playback on secure devices.
     * (1) Allows only secure components
     * (2) Allows only unsecured components (only recommended for whitelisted devices)
     * <p>
     * Use it only on whitelisted devices for fallback. Allowing unsecured codecs generally violations the license agreement
     * with all DRM providers. Thus once must be very carefully and usueally cast/HDMI support should be disabled.
     * Please for further details check the players {@link #SECONDARY_DISPLAY} and {@link #PLAYBACK_HD_CONTENT}-parameters.
     */
    public static int VIDEO_CODEC_FILTER = 1;
    /**
     * The codec filter for audio codecs. (0) Filters secure components and allows unsecured components for SD playback on secure devices.
     * (1) Allows only secure components
     * (2) Allows only unsecured components (only recommended for whitelisted devices)
     * <p>
     * Use it only on whitelisted devices for fallback. Allowing unsecured codecs generally violations the license agreement
     * with all DRM providers. Thus once must be very carefully and usueally cast/HDMI support should be disabled.
     */
    public static int AUDIO_CODEC_FILTER = 1;
    /**
     * This flag allows to fallback on a lower quality video decoder in case the first level decoder fails.
     */
    public static boolean ENABLE_VIDEO_DECODER_FALLBACK = true;
    /**
     * This flag allows to fallback on a lower quality audio decoder in case the first level decoder fails.
     */
    public static boolean ENABLE_AUDIO_DECODER_FALLBACK = true;
    /**
     * This flag allows to fallback to an unsecure decoder in case the secure based decoders fail.
     */
    public static boolean ENABLE_UNSECURE_DECODER_FALLBACK = true;
    /**
     * The seek mode used by the player.
     */
    public static int SEEK_MODE = 0;
    /**
     * Set the buffer submit mode for the video codec. Note: Emulating can affect performance
     * <p>
     * (0) Submits the original buffers as per usual implementation of ExoPlayer.
     * (1) Always copies the buffers
     * (2) Copy only for modes needing buffer emulation.
     * <p>
     * Default is (2).
     */
    public static int VIDEO_CODEC_BUFFER_MODE = 2;
    /**
     * Set the buffer submit mode for the audio codec. Note: Emulating can affect performance
     * <p>
     * (0) Submits the original buffers as per usual implementation of ExoPlayer.
     * (1) Always copies the buffers
     * (2) Copy only for modes needing buffer emulation.
     * <p>
     * Default is (2).
     */
    public static int AUDIO_CODEC_BUFFER_MODE = 2;

    /**
     * If set no interactions with OMX backend during queuing of the video codec.
     */
    public static boolean ENABLE_VIDEO_CODEC_SYNC_INTERACTIONS_WITH_QUEUEING = false;

    /**
     * If set no interactions with OMX backend during queuing of the audio codec.
     */
    public static boolean ENABLE_AUDIO_CODEC_SYNC_INTERACTIONS_WITH_QUEUEING = false;

    /**
     * If set the playback will be paused if a HDMI state change from connected to disconnected will
     * be detected. This helps to avoid subsequent exceptions like removed jni surfaces or vsync issues.
     * Default is true.
     */
    public static boolean PAUSE_ON_HDMI_DISCONNECTED = true;
    /**
     * This will throw an error when using the wrong thread. Keep enabled unless you know what you do.
     */
    public static boolean THROWS_WHEN_USING_WRONG_THREAD_DEBUG = true;
    /**
     * set the timeout for posts in case that the player invokes them during a release. The default
     * timout is 5000ms. If the posts are blocking the ui thread they might reach a timeout.
     */
    public static long PLAYER_POST_TIMEOUT_MS = 5000;
    /**
     * If this is set ad clips will be played back at a different speed. Default is false.
     *
     * @see #RESTORE_SPEED
     */
    public static boolean ENABLE_AD_SPEED_UP = false;
    /**
     * If {@link #ENABLE_AD_SPEED_UP} is active, then this flag indicates whether the speed should
     * be restored to normal once switched back to normal clip.
     */
    public static boolean RESTORE_SPEED = true;
    /**
     * Allows to select either nearest video size (null) or to filter out too
     * small (minSize) or too huge sizes (maxSize) for automatic selection.
     * Note, this setting does not affect manual quality selection.
     */
    public static Point VIDEO_SIZE_FILTER = SdkConsts.VIDEO_SIZE_FILTER_AUTO;
    /**
     * The default configuration is {@link com.branovex.android.player.VideoFilterConfiguration}.<p>
     * This allows automatic quality filtering for the player.
     * You can configure limits to the quality that is chosen when the user does not pick the quality explicitly.
     */
    @NonNull
    public static VideoFilterConfiguration VIDEO_FILTER = SdkConsts.VIDEO_FILTER_AUTO;
    /**
     * ! Experimental !
     * <p>
     * Merges representations with same video dimensions.
     * <p>
     * Use with care.
     */
    public static boolean MERGE_VIDEO_TRACKS = true;
    /**
     * Enables an internal mechanism to consider the text track language during automatic
     * selection even if the current language preference does not allow text tracks.
     * <p>
     * Default is true
     */
    public static boolean ENABLE_TEXT_WITH_NO_PREFERRED_LANGUAGE = true;
    /**
     * Enable the generation of DASH specific Events
     * <p>
     * Default is false
     */
    public static boolean ENABLE_DASH_EVENT_CALLBACK = false;

    /**
     * Indicates that we cannot rely on the key frame flag to be set properly and instead treat
     * every video frame as key frame.
     */
    public static boolean ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME = false;
    /**
     * If set the track selection is invalidated when the renderer capabilities change.
     */
    public static boolean ENABLE_INVALIDATE_SELECTION_ON_RENDERER_CAPS_CHANGED = true;
    /**
     * Whether periods are clipped.
     */
    public static boolean CLIP_PERIODS = true;
    /**
     * Whether the DRM init data from the stream is forced.
     */
    public static boolean FORCE_IN_STREAM_DRM_INIT_DATA = false;
    /**
     * The key store that is used for persisting the secure keys
     */
    public static KeyStore DEFAULT_KEY_STORE;
    /**
     * The ssl key store contains certificate files that can be used in SSL connection
     */
    public static java.security.KeyStore SSL_KEY_STORE;
    /**
     * The provider of track types
     */
    public static TrackTypeProvider TRACK_TYPE_PROVIDER;
    /**
     * The default {@link NetworkConfiguration} for the downloader
     */
    public static NetworkConfiguration DEFAULT_DOWNLOADER_NETWORK_CONFIGURATION = new NetworkConfiguration();
    /**
     * The default {@link InternalSourceSelector.Factory}
     */
    public static InternalSourceSelector.Factory DEFAULT_INTERNAL_SOURCE_SELECTOR_FACTORY = new SequentialSourceSelector.Factory(true);
    /**
     * The analytics settings
     */
    public static final AnalyticsSettings ANALYTICS_SETTINGS = new AnalyticsSettings();
    /**
     * The Experimental flags
     */
    public static final ExperimentalFlags EXPERIMENTAL = new ExperimentalFlags();
    /**
     * The ad settings
     */
    public static final AdSettings AD_SETTINGS = new AdSettings();
    /**
     * The settings for digital rights (DRM)
     */
    public static final DrmSettings DRM_SETTINGS = new DrmSettings();
    /**
     * The preference rating for the codec implementation. Default 100
     */
    public static float PREFERENCE_CODEC_IMPL = 100.0f;
    /**
     * The preference rating for initial selection
     * between audio and video codecs. Default 40
     */
    public static float PREFERENCE_TRACK_TYPE = 40.0f;
    /**
     * The preference rating for the codec in mime aspects. Default 20
     */
    public static float PREFERENCE_CODEC_MIME = 20.0f;

    /**
     * The preferred Pixel Count weight as multiplier
     */
    public static float PREFERENCE_PIXEL_COUNT = 10;

    /**
     * Codec implementation weight for hardware codecs
     */
    public static float CODEC_WEIGHT_IMPL_HW = 1;

    /**
     * Codec implementation weight for software codecs
     */
    public static float CODEC_WEIGHT_IMPL_SW = 0.5f;
    /**
     * Codec mime type weight for H265 hardware codecs
     */
    public static float CODEC_WEIGHT_MIME_H265_HW = 1;
    /**
     * Codec mime type weight for H265 software codecs
     */
    public static float CODEC_WEIGHT_MIME_H265_SW = 0.3f;
    /**
     * Codec mime type weight for H264 hardware codecs
     */
    public static float CODEC_WEIGHT_MIME_H264_HW = 0.5f;
    /**
     * Codec mime type weight for H264 software codecs
     */
    public static float CODEC_WEIGHT_MIME_H264_SW = 0.4f;
    /**
     * Codec mime type weight for codecs no H264 or H265
     */
    public static float CODEC_WEIGHT_MIME_OTHER = 0.2f;
    /**
     * The crash log auto report mode
     */
    public static int CRASHLOG_AUTO_REPORT = 0;
    /**
     * Allows to enable or disable fast bitrate switching
     * <p>
     * (-1) Enabled for supported devices
     * (0) Experimental access for all device models
     * (1) Enabled only for supported devices
     * (2) Disabled
     * <p>
     * Default is (0).
     */
    public static int FAST_BITRATE_SWITCHING = 0;

    /**
     * Refuse codec reuse when a new H.264 format needs more reference frames than seen before, on
     * the devices the video renderer knows to need it.
     */
    public static boolean ENABLE_MAX_REF_FRAME_WORKAROUND = true;
    /**
     * The blacklist of devices on which dummy surface usage is disabled.
     */
    private static final Device[] DUMMY_SURFACE_BLACKLIST = new Device[]{
            new Device("Sony", "BRAVIA", true),
    };
    /**
     * Whether track switching in trick mode is enabled.
     */
    public static boolean ENABLE_TRICK_MODE_TRACK_SWITCH = false;
    /**
     * Whether to enable connectivity checks during streaming. Default is disabled (false)
     */
    public static boolean ENABLE_CONNECTIVITY_CHECKS = false;
    /**
     * The time in ms between connectivity checks during streaming
     * <p>
     * Default is 10sec (10000ms)
     */
    public static int CONNECTIVITY_CHECK_PERIOD_MS = 10000;
    /**
     * Controls the interval between playback position updates.
     */
    public static long PLAYBACK_POSITION_PERIOD_MS = 1000;
    /**
     * The blacklist of devices to disable fast bitrate switching
     */
    private static final Device[] FAST_BITRATE_SWITCHING_BLACKLIST = new Device[]{
            new Device("samsung", "Nexus 10"),
    };
    /**
     * Set dummy surface creation mode
     * <p>
     * (0) Auto<br>
     * (1) Always use dummy surface<br>
     * (2) Never use dummy surface
     */
    public static int DUMMY_SURFACE_MODE = 0;
    /**
     * Enable fetching manifests while McChooser runs
     * This could lead to issues with HDCP reauthentication on some devices
     * If enabled  please check your hdcp reauthentication capabilities
     */
    public static boolean PRESCAN_DASH_MANIFESTS = false;
    /**
     * Customize the HTTP requests made by the Player. This allows to augment the default implementation
     * to for example add cookies to the requests.
     *
     * @see DefaultHttpDataSourceBuilder
     */
    @NonNull
    public static HttpDataSourceBuilder HTTP_DATASOURCE_BUILDER = new DefaultHttpDataSourceBuilder();

    /**
     * Customize the codec adapter to be used for video codecs
     */
    @Nullable
    public static MediaCodecAdapter.Factory VIDEO_CODEC_ADAPTER_FACTORY = null;

    /**
     * The subtitle preview builder implementation
     */
    @Nullable
    public static SubtitlesPreviewBuilder SUBTITLE_PREVIEW_BUILDER;

    /**
     * The {@link ConnectivityCheck} used for manifest pre-scan
     */
    @Nullable
    public static ConnectivityCheck CONNECTIVITY_CHECKER;


    /*################ Tests and Flags for future experiments ################*/
    /**
     * Forces the usage of a single DRM session
     */
    public static boolean FORCE_SINGLE_DRM_SESSION = false;
    /**
     * Experiment for fetching the DRM license prior playing
     */
    public static boolean FORCE_DRM_LICENSE_PREFETCH = true;
    /**
     * This flag enables the use of placeholder DRM sessions.
     */
    public static boolean ENABLE_DRM_PLACEHOLDER_SESSION = (Util.SDK_INT >= 23);
    /**
     * This flag allows you to alter the selection of the {@link DrmConfiguration}.
     */
    @Nullable
    public static DrmConfiguration DEFAULT_DRM_CONFIGURATION = null;
    /**
     * Whether the manifest URL is preferred for the default DRM configuration.
     */
    public static boolean DEFAULT_DRM_PREFER_MANIFEST_URL = false;
    /**
     * This flag allows to disable any DRM fallback handling.
     */
    public static boolean ENABLE_DRM_FALLBACK = true;
    /**
     * If set the cdm key status information is obtained during media source creation and used to
     * handle restrictions like res capping or access of secure codecs.<br>
     * <p>
     * Enabled by default from API 23 on.
     */
    public static boolean ENABLE_CDM_KEY_STATUS = (Util.SDK_INT >= 23);
    /**
     * This removes constrains on the buffer size of the video codec to try to fix buffer sizing
     * related crashes. Keep off unless otherwise advised by support.
     */
    public static boolean FORCE_VIDEO_CODEC_MAX_INPUT_SIZE_UNKNOWN = false;
    /**
     * If set the primary DRM session is not discarded on the release of the codec. This allows
     * to reuse the session.
     */
    public static boolean FORCE_VIDEO_CODEC_KEEP_PRIMARY_DRM_SESSION = false;
    /**
     * If set the primary DRM session is not discarded on the release of the codec. This allows
     * to reuse the session.
     */
    public static boolean FORCE_AUDIO_CODEC_KEEP_PRIMARY_DRM_SESSION = false;
    /**
     * If set the release of the DRM session will be forwarded to the codec renderer,
     * otherwise silently ignored.
     */
    public static boolean DISCARD_VIDEO_CODEC_DRM_SESSION_ON_RELEASE = Util.SDK_INT < Build.VERSION_CODES.M;
    /**
     * If set the release of the DRM session will be forwarded to the codec renderer,
     * otherwise silently ignored.
     */
    public static boolean DISCARD_AUDIO_CODEC_DRM_SESSION_ON_RELEASE = Util.SDK_INT < Build.VERSION_CODES.M;

    /**
     * Forces a fatal exception during text rendering.
     */
    public static boolean FORCE_TEXT_FATAL_EXCEPTION = false;

    /**
     * Whether or not to enable the trigger manifest manifest fallback in case the MIME type
     * of the MPD returned from the server is "application/octet-stream"
     * <p>
     * The default is {@code false}
     */
    public static boolean ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION = false;

    /**
     * The system status callback is used to notify clients in case of a system status change.
     */
    public static SystemStatusCallback SYSTEM_STATUS_CALLBACK = null;

    /**
     * If set the exception is dispatched as an HDCP error
     */
    public static boolean FORCE_HDCP_EXCEPTION = false;

    /**
     * If set the player will reopen the source if an HDCP state change has been detected
     */
    public static boolean FORCE_REOPEN_ON_HDCP_STATE_CHANGE = false;

    /**
     * The time out in ms for the HDCP exception.
     * Default is 5000ms.
     */
    public static long HDCP_EXCEPTION_TIMEOUT_MS = 5000;

    /**
     * This allows to override the delay on HDMI hot-plugging before crashing on secondary display
     * is not allowed. Default is 3000ms for pre API 23 backbones.
     */
    public static long HDMI_CONNECTION_DELAY_MS = (Util.SDK_INT >= 23) ? 0 : 3000;

    /**
     * If {@code true} a fatal error is raised if secondary display is not
     * allowed and the {@link #HDMI_CONNECTION_DELAY_MS} timeout has expired.
     */
    public static boolean FATAL_ERROR_ON_SECONDARY_DISPLAY_NOT_ALLOWED = true;
    /**
     * Timeout in ms for releasing the player.
     */
    public static long PLAYER_RELEASE_TIMEOUT_MS = 500;

    /**
     * Maximum time that the setSurface-call is allowed to block before
     * completing in order to avoid ANRs generated by setSurface deadlocks. Default is 2000 ms.
     */
    public static long SET_SURFACE_TIMEOUT_MS = 2000;

    /**
     * Determines the number of consecutive frames the player has to drop in order to fire
     * 'onPlaybackStateDropped' and 'onVideoFrameProcessingOffset' events.
     * Default is 50 dropped frames.
     */
    public static int DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50;

    /**
     * Determines the time for which  the video track should be disabled after frame processing error
     * Default is 600000 ms.
     */
    public static long DROPPED_VIDEO_FRAME_DISABLE_DURATION_MS = 600000;

    /**
     * Determines the controls the period evaluated for {@link #DROPPED_VIDEO_FRAME_THRESHOLD_COUNT}
     * Default is 60000 ms.
     */
    public static long DROPPED_VIDEO_FRAME_THRESHOLD_DURATION_MS = 60000;

    /**
     * Determines the absolute dropped frame count (since last reset) for which the video track
     * should be disabled.
     * <p>
     * Set to -1 to disable this feature (default disabled).
     */
    public static int DROPPED_VIDEO_FRAME_THRESHOLD_COUNT = -1;
    /**
     * The name of a sdk companion library, used in the UA.
     */
    public static String COMPANION_SDK_NAME = null;
    /**
     * The version of a sdk companion library, used in the UA.
     */
    public static String COMPANION_SDK_VERSION = null;
    /**
     * Whether the error response body is enabled.
     */
    public static boolean ENABLE_ERROR_RESPONSE_BODY = false;

    /**
     * Native check, called only after CLLibraryLoader.load and only when CLLibraryLoader.ENABLED
     * is true; a false result makes InitializerThread fail initialization with an invalid-license
     * cause.
     */
    native private static boolean validateLicense();

    /**
     * Init with the given license code
     *
     * @param ctx         the application ctx
     * @param licenseCode the signed branovex licence for local validation
     */
    public static void init(@NonNull Context ctx, String licenseCode) {
        // Wraps the code in a SimpleLicenseLoader and continues with the loader-based init.
        init(ctx, new SimpleLicenseLoader(licenseCode));
    }

    public static void init(@NonNull Context ctx) {
        // Without a code, the license comes through a ManifestLicenseLoader built from the same
        // context.
        init(ctx, new ManifestLicenseLoader(ctx));
    }

    /**
     * @param ctx     the application ctx
     * @param licenseLoader static licence code or resource id or {@link ManifestLicenseLoader} for
     *                loading licence code from manifest
     */
    public static void init(@NonNull Context ctx, @NonNull LicenseLoader licenseLoader) {
        // A non-null ctx means an initializer was already started and has not failed, so further
        // calls do nothing. onInitError and deinit set ctx back to null, which allows a retry.
        if (PlayerSDK.ctx == null) {
            // Check once more, in case we where called twice from the client before we get even called back
            if (initializerCreated) {
                // Stop further execution
                return;
            }

            // The interstitial plugin is added only when the experimental flag is set before this
            // first init call; setting the flag afterwards has no effect here.
            if (EXPERIMENTAL.enableHlsInterstitials) {
                PlayerSDK.register(new HlsInterstitialPlugin());
            }

            // Stores the application context rather than the caller's, so an Activity passed in is
            // not held by this static field.
            PlayerSDK.ctx = ctx.getApplicationContext();
            PlayerSDK.licenseLoader = licenseLoader;

            // Reset state
            initializerCreated = true;
            // Clears any error from an earlier failed attempt so waitForInitialization does not
            // report a stale failure.
            initializerError = null;

            // Defaults are filled in only when the caller has not set them before init.
            // onInitError resets DEFAULT_KEY_STORE and TRACK_TYPE_PROVIDER to null, so a retry
            // recreates them, while CONNECTIVITY_CHECKER keeps its value across a failure.
            if (DEFAULT_KEY_STORE == null) {
                DEFAULT_KEY_STORE = new SharedPreferencesKeyStore(PlayerSDK.ctx);
            }

            if (CONNECTIVITY_CHECKER == null) {
                // Built from the caller's context, not the stored application context.
                CONNECTIVITY_CHECKER = new GoogleDNSConnectivityCheck(ctx);
            }
            if (TRACK_TYPE_PROVIDER == null) {
                TRACK_TYPE_PROVIDER = new DefaultTrackTypeProvider();
            }
            // acquire waits if the permit is currently held. Any throwable from acquiring or
            // starting the thread is recorded through onInitError and the permit is released so
            // waiters are not left blocked.
            try {
                // The lock is released once initialization has completed or failed
                initializerLock.acquire();
                // From here the work continues on InitializerThread; init returns at once, and
                // callers that need the outcome must use waitForInitialization.
                new InitializerThread().start();
            } catch (Throwable e) {
                onInitError(e);
                initializerLock.release();
            }
        }
    }

    @VisibleForTesting
    static void deinit() {
        // Test-only reset to the pre-init state. Plugin lists and registries are left as they are,
        // so plugins registered earlier stay registered.
        ctx = null;
        licenseLoader = null;
        initializerCreated = false;
        initializerError = null;
        DEFAULT_KEY_STORE = null;
        initialized = false;
        // Draining then releasing one leaves exactly one permit whatever the count was, e.g. 0
        // while an initializer holds it or 1 after it finished.
        initializerLock.drainPermits();
        initializerLock.release(1);
        CONNECTIVITY_CHECKER = null;
        TRACK_TYPE_PROVIDER = null;
    }

    /**
     * Use this method rarely implicit initialization problems cannot be avoided. The method will
     * wait for the initialization async procedure to complete for the given timeout.
     *
     * @throws Throwable if the initialization failed or did not complete in time
     */
    public static void waitForInitialization() throws Throwable {
        // Order of checks: a stored failure is rethrown first, then a never-started SDK is
        // rejected, then a finished one returns at once; only a running initialization reaches the
        // wait below.
        maybeThrowInitializerError();
        if (!initializerCreated) {
            throw new BranovexPlayerException(2, 8,
                    "PlayerSDK is not initialized! Make sure you call PlayerSDK.init!", null);
        } else if (initialized) {
            return;
        }
        // Waits up to DEFAULT_INITIALIZATION_TIMEOUT_MS, 10000 ms, for the permit; a timeout
        // throws without stopping InitializerThread, which may still finish later.
        if (!initializerLock.tryAcquire(DEFAULT_INITIALIZATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.e(TAG, "Unable to initialize in time!");
            throw new BranovexPlayerException(2, 8,
                    "Unable to initialize the player in time!", null);
        }
        // The permit is only borrowed to learn that the initializer is done; giving it back lets
        // other waiters and later calls pass as well.
        initializerLock.release();
        // Checked again because the initializer may have failed while this thread waited; on
        // success initializerError is null and the method returns normally.
        maybeThrowInitializerError();
    }

    public static Context getContext() {
        // ctx is null both before init and after a failed initialization; in the failed case the
        // stored error becomes the cause of this exception, otherwise the cause is null.
        if (ctx == null) {
            throw new RuntimeException("branoVex SDK not initialized!", initializerError);
        }
        return ctx;
    }

    public static void register(@NonNull TrackRendererPlugin p) {
        // Duplicates are judged by concrete class, so a second instance of an already registered
        // class is ignored with a warning even if it is set up differently.
        for (TrackRendererPlugin rendererPlugin : trackRendererPlugins) {
            if (rendererPlugin.getClass().equals(p.getClass())) {
                Log.w(TAG, "Renderer plugin of type " + p.getClass() + " is already registered");
                return;
            }
        }
        if (!trackRendererPlugins.contains(p)) {
            // Inserted at the front, so the most recently registered plugin comes first in
            // getTrackRendererPlugins; registering A then B yields [B, A].
            trackRendererPlugins.add(0, p);
        }
    }

    public static void register(@NonNull PlayerPlugin p) {
        // Same class-based duplicate check as for renderer plugins; the first instance of a class
        // wins.
        for (PlayerPlugin playerPlugin : playerPlugins) {
            if (playerPlugin.getClass().equals(p.getClass())) {
                Log.w(TAG, "Player plugin of type " + p.getClass() + " is already registered");
                return;
            }
        }
        if (!playerPlugins.contains(p)) {
            // Front insertion again, so getPlayerPlugins lists newer registrations before older
            // ones.
            playerPlugins.add(0, p);
        }
    }

    public static void register(@NonNull Downloadable p) {
        // Same class-based duplicate check; a later instance of a registered class is dropped with
        // a warning.
        for (Downloadable downloadable : downloadablePlugins) {
            if (downloadable.getClass().equals(p.getClass())) {
                Log.w(TAG, "Downloadable plugin of type " + p.getClass() + " is already registered");
                return;
            }

        }
        if (!downloadablePlugins.contains(p)) {
            // Front insertion, newest first in getDownloadablePlugins.
            downloadablePlugins.add(0, p);
        }
    }

    public static void register(@NonNull Drm drmPlugin) {
        // Appended without a class check, unlike the other register methods; isPluginRegistered
        // then answers by list membership.
        registeredPlugins.add(drmPlugin);
    }

    public static void register(@NonNull Plugin plugin) {
        // Registration is still accepted after init, only with a warning; a plugin added after
        // postLicenseLoading has run gets no init(Context) call from there.
        if (initializerCreated) {
            Log.w(TAG, "Registering Plugin " + plugin.getClass().getSimpleName()
                    + " after call to PlayerSDK.init(). This could provoke unspecified behaviour or crashes.");
        }

        if (pluginRegistry.containsKey(plugin.getClass())) {
            Log.w(TAG, "Plugin " + plugin.getClass().getName() + " already registered");
        } else {
            // register() runs before the plugin is stored; if it throws, the exception propagates
            // to the caller and the plugin is not added.
            plugin.register();
            pluginRegistry.put(plugin.getClass(), plugin);
        }
    }

    public static void setSdkLogLevel(int level) {
        // Levels 2-7 map VERBOSE, DEBUG, INFO, WARN, ERROR and ASSERT to the media3 log levels
        switch (level) {
            case 2:
            case 3:
                // VERBOSE and DEBUG both map to 0; e.g. level 3 sets the media3 level to 0 and the
                // SDK level to 3.
                com.branovex.media3.common.util.Log.setLogLevel(0);
                break;
            case 4:
                com.branovex.media3.common.util.Log.setLogLevel(1);
                break;
            case 5:
                com.branovex.media3.common.util.Log.setLogLevel(2);
                break;
            case 6:
                com.branovex.media3.common.util.Log.setLogLevel(3);
                break;
            case 7:
                // ASSERT sets the media3 level to Integer.MAX_VALUE, above every other mapped
                // value.
                com.branovex.media3.common.util.Log.setLogLevel(Integer.MAX_VALUE);
                break;
            default:
                Log.w(TAG, " Log Level value must be between 2-7 (VERBOSE - ASSERT)");
                // Out-of-range values return before the SDK logger is touched, so neither log
                // level changes.
                return;
        }
        // The SDK logger receives the original 2 to 7 value, while media3 got the mapped one
        // above; e.g. 5 gives media3 2 and the SDK 5.
        Log.setLogLevel(level);
    }

    /**
     * Register a component that keeps license information.
     *
     * @param component the component to be registered
     */
    public static void registerDrmLicenseManagerComponent(DrmLicenseManagerComponent component) {
        // Keyed by concrete class; a second component of the same class is ignored with a warning.
        if (drmComponentRegistry.containsKey(component.getClass())) {
            Log.w(TAG, "DrmLicenseManagerComponent " + component.getClass().getName() + " already registered");
        } else {
            try {
                // If register() throws an Exception, the component is not stored and the error is
                // only logged, so the caller can try again with a new instance; Errors are not
                // caught and still propagate.
                component.register();
                drmComponentRegistry.put(component.getClass(), component);
            } catch (Exception e) {
                Log.w(TAG, "Exception while registering DrmLicenseManagerComponent " + component.getClass().getName() + ": " + e);
            }
        }
    }

    public static void register(@NonNull PlayerViewPlugin p) {
        for (PlayerViewPlugin pvp : playerViewPlugins) {
            if (pvp.getClass().equals(p.getClass())) {
                Log.w(TAG, "PlayerView-plugin of type " + p.getClass() + " is already registered");
                return;
            }
        }
        // Front insertion: the newest PlayerViewPlugin comes first in getPlayerViewPlugins.
        playerViewPlugins.add(0, p);
    }

    public static void register(@NonNull PlayerControllerPlugin p) {
        for (PlayerControllerPlugin pvp : playerControllerPlugins) {
            if (pvp.getClass().equals(p.getClass())) {
                Log.w(TAG, "PlayerController-plugin of type " + p.getClass() + " is already registered");
                return;
            }
        }
        // Front insertion: the newest PlayerControllerPlugin comes first in
        // getPlayerControllerPlugins.
        playerControllerPlugins.add(0, p);
    }

    /**
     * Gets a plugin for a given type or null if not registered.
     *
     * @param tClass the class name
     * @param <T>    the type of the class
     * @return the instance
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends Plugin> T getPlugin(Class<T> tClass) {
        // Exact-class lookup; the unchecked cast holds because each entry is keyed by the
        // instance's own class, so the value found for tClass is a T. A subclass instance is found
        // only under its own class.
        return (T) pluginRegistry.get(tClass);
    }

    /**
     * All available renderer plugins
     *
     * @return an unmodifiable list with the registered plugins
     */
    public static List<TrackRendererPlugin> getTrackRendererPlugins() {
        // Read-only views over the live lists, so registrations made later also appear in a view
        // obtained earlier.
        return Collections.unmodifiableList(trackRendererPlugins);
    }

    /**
     * All available player plugins
     *
     * @return an unmodifiable list with the registered plugins
     */
    public static List<PlayerPlugin> getPlayerPlugins() {
        return Collections.unmodifiableList(playerPlugins);
    }

    /**
     * All registered plugins
     *
     * @return an unmodifiable collection with the registered plugins
     */
    public static Collection<Plugin> getPlugins() {
        // View over the HashMap values; iteration order is not registration order.
        return Collections.unmodifiableCollection(pluginRegistry.values());
    }

    public static List<DrmLicenseManagerComponent> getDrmLicenseManagerComponents() {
        return Collections.unmodifiableList(new ArrayList<>(drmComponentRegistry.values()));
    }

    public static List<Downloadable> getDownloadablePlugins() {
        return Collections.unmodifiableList(downloadablePlugins);
    }

    public static List<PlayerViewPlugin> getPlayerViewPlugins() {
        return Collections.unmodifiableList(playerViewPlugins);
    }

    public static List<PlayerControllerPlugin> getPlayerControllerPlugins() {
        return Collections.unmodifiableList(playerControllerPlugins);
    }

    public static boolean isPluginRegistered(@NonNull Drm drm) {
        // Compares with equals against the list filled by register(Drm).
        return registeredPlugins.contains(drm);
    }

    @NonNull
    public static String getVersion() {
        // Fixed version string, also written to the crash log in postLicenseLoading with a suffix.
        return "5.0.2";
    }

    /**
     * Allows to add a legacy device given by its manufacturer and model name which have two screen dimension
     * with their largest being {@code w x h} and {@code h x w}
     */
    public static void addLegacyDeviceScreenResolution(String manufacturer, String model) {
        // Adds a manufacturer and model pair to the shared Util.LEGACY_SCREEN_DIMENSIONS list;
        // pairs are not checked for duplicates here.
        Util.LEGACY_SCREEN_DIMENSIONS.add(new Pair<>(manufacturer, model));
    }

    private static void maybeThrowInitializerError() throws Throwable {
        // The stored error is rethrown as is, keeping its type and stack trace, and stays set
        // until the next init or deinit.
        if (initializerError != null) {
            Log.e(TAG, "Initialization failed: " + initializerError.getMessage(), initializerError);
            throw initializerError;
        }
    }

    /**
     * Runs on the main thread because InitializerThread posts it to uiHandler, so the plugin init
     * calls at the end also run on the main thread.
     */
    private static void postLicenseLoading() {
        final String UA = new UserAgent().toString();
        // Records the SDK version with a fixed suffix in the crash log before any device-specific
        // changes.
        Crashlog.set("CL-SDK-Version", PlayerSDK.getVersion() + " [1]");
        Log.d(TAG, "UserAgent: " + UA);
        Log.i(TAG, "Initialized branoVex SDK version " + getVersion());

        // Current device from Build values; each blacklist entry's equals is called with it, so
        // the entry's prefix flag decides how the model is matched.
        Device currentDevice = new Device(Build.MANUFACTURER, Build.MODEL);

        // A match always forces FAST_BITRATE_SWITCHING to 2, overriding any value the app set
        // before init.
        for (Device blacklistDevice : FAST_BITRATE_SWITCHING_BLACKLIST) {
            if (blacklistDevice.equals(currentDevice)) {
                Log.w(TAG, "Disabling Fast Bitrate Switching for known unsupported device: " + currentDevice);
                FAST_BITRATE_SWITCHING = 2;
                break;
            }
        }
        // The dummy-surface blacklist applies only in auto mode 0, so an explicit app choice of 1
        // or 2 is kept.
        if (DUMMY_SURFACE_MODE == 0) {
            for (Device blacklistDevice : DUMMY_SURFACE_BLACKLIST) {
                if (blacklistDevice.equals(currentDevice)) {
                    Log.w(TAG, "Disabling Dummy Surface usage for known unsupported device: " + currentDevice);
                    DUMMY_SURFACE_MODE = 2;
                    break;
                }
            }
        }

        // Installs the default cookie manager only when the process has none, leaving an
        // app-provided handler in place.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler == null) {
            CookieHandler.setDefault(defaultCookieManager);
        }
        // Set the initialized flag to true such that the waiters are notified
        initialized = true;
        // Decrement the counter acquired during init. This will notify the waiters
        initializerLock.release();
        // Plugin init runs after the permit is released, so waitForInitialization may return
        // before these calls finish; getContext returns the stored application context here.
        for (Plugin plugin : pluginRegistry.values()) {
            plugin.init(getContext());
        }
    }

    /**
     * Background thread that does the blocking startup work so init does not block its caller;
     * every path ends either by posting postLicenseLoading or by recording the error and releasing
     * the permit.
     */
    private static class InitializerThread extends Thread {
        @Override
        public void run() {
            try {
                // Native libraries are loaded before the hook check and validateLicense, both of
                // which run only when CLLibraryLoader.ENABLED is true.
                CLLibraryLoader.load();
                if (CLLibraryLoader.ENABLED) {
                    HookTools.check(new HookCallback());
                }
                // When native loading is disabled the license check is skipped entirely; an
                // invalid result throws, and the catch below records it.
                if (CLLibraryLoader.ENABLED && !validateLicense()) {
                    throw new BranovexPlayerException(2, 8,
                            "Error while initializing the Player SDK", new BranovexPlayerException(2,
                            23, "Invalid license!", null));
                }
                // Starts the DRM probe on its own thread and does not wait for it, so its result
                // may not be ready when initialization completes.
                SupportedDRMChecker.check();
                // Move us over to the UI Thread. This is important to let the following handlers run on
                // the UI Thread. Most of the plugin are likely to require this.
                if (!PlayerSDK.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        postLicenseLoading();
                    }
                })) {
                    // Handler.post returns false when the main looper cannot accept the message,
                    // for example while quitting; postLicenseLoading would then never run, so the
                    // error and release happen here instead.
                    onInitError(new BranovexPlayerException(2, 8,
                            "Error while initializing the Player SDK", new IllegalStateException("Failed post license loading")));
                    initializerLock.release();
                }
            } catch (Throwable e) {
                // Any Throwable, Errors included, is recorded and the permit released so waiters
                // wake up and see the failure.
                onInitError(e);
                initializerLock.release();
            }
        }
    }

    /**
     * Report the error and reset state in case initialization fails.
     */
    private static void onInitError(@NonNull Throwable e) {
        // Logs and reports the failure, then undoes the context and default objects set by init so
        // a later init call starts over. It does not release the permit; callers do that after
        // calling it.
        Log.e(TAG, "Error while initializing the Player SDK: " + e.getMessage(), e);
        Crashlog.log(TAG, "Error while initializing the Player SDK: " + e.getMessage());
        Crashlog.report(e);
        ctx = null;
        DEFAULT_KEY_STORE = null;
        TRACK_TYPE_PROVIDER = null;
        initializerCreated = false;
        // Kept for maybeThrowInitializerError and getContext to report.
        initializerError = e;
    }

    /**
     * Represents an Android device that is related to the manufacturer of a device model. This is used to blacklist
     * device features for some known devices.
     */
    private static class Device {
        /**
         * Manufacturer compared exactly and case-sensitively in equals.
         */
        public final String manufacturer;
        /**
         * Model compared exactly, or as a prefix when modelPrefixMatch is set.
         */
        public final String model;
        /**
         * Match the model as a prefix
         */
        public final boolean modelPrefixMatch;

        /**
         * Exact model match by default.
         */
        public Device(String manufacturer, String model) {
            this(manufacturer, model, false);
        }

        public Device(String manufacturer, String model, boolean modelPrefixMatch) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.modelPrefixMatch = modelPrefixMatch;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Only other Device objects can match; subclasses or other types return false.
            if (o == null || getClass() != o.getClass()) return false;
            Device device = (Device) o;
            // Manufacturer must match exactly, with null equal only to null.
            if (manufacturer != null ? !manufacturer.equals(device.manufacturer) : device.manufacturer != null) {
                return false;
            }
            // With prefix matching, this object's model is the prefix: an entry with model "AB"
            // equals a device with model "ABC", while the other object's flag is not consulted.
            if (modelPrefixMatch && device.model != null && model != null) {
                return device.model.startsWith(model);
            }
            // Otherwise models must be equal, with null matching only null.
            return model != null ? model.equals(device.model) : device.model == null;
        }

        @Override
        public int hashCode() {
            // 31-based hash over manufacturer and model; modelPrefixMatch is not part of it.
            int result = manufacturer != null ? manufacturer.hashCode() : 0;
            result = 31 * result + (model != null ? model.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Prints manufacturer and model only, as used in the blacklist warnings.
            return "Device{" +
                    "manufacturer='" + manufacturer + '\'' +
                    ", model='" + model + '\'' +
                    '}';
        }
    }

    /**
     * Thread subclass whose only job is to call DrmUtils.getSupportedDRM away from the initializer
     * thread, under a fixed thread name.
     */
    private static class SupportedDRMChecker extends Thread {
        private SupportedDRMChecker() {
            super("DRMCheckerThread");
        }


        @Override
        public void run() {
            // This will detect the supported DRM systems and cache them internally for future use
            DrmUtils.getSupportedDRM();
        }

        /**
         * Each call starts a new thread; nothing joins or waits for it.
         */
        public static void check() {
            new SupportedDRMChecker().start();
        }
    }

    /**
     * Receives the result of the HookTools check; HookCallback delivers it on the main thread and
     * only when a callback is set.
     */
    public interface SystemStatusCallback {
        void onSystemStatusCheck(boolean isTrustedSystem);
    }

    /**
     * Bridges HookTools results to SYSTEM_STATUS_CALLBACK; InitializerThread passes it to
     * HookTools only when native loading is enabled.
     */
    private static final class HookCallback implements HookTools.Callback {
        @Override
        public void onSystemStatus(boolean status) {
            // The callback is checked here and again inside the posted Runnable, since
            // SYSTEM_STATUS_CALLBACK can be set to null between posting and running.
            if (PlayerSDK.SYSTEM_STATUS_CALLBACK != null
                    && PlayerSDK.uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PlayerSDK.SYSTEM_STATUS_CALLBACK != null) {
                            PlayerSDK.SYSTEM_STATUS_CALLBACK.onSystemStatusCheck(status);
                        }
                    }
                });
            }
        }
    }
}
