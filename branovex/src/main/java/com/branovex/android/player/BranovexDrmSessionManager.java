/*
 * Owns one MediaDrm instance for a single DRM scheme UUID and turns format DRM init data into
 * reference-counted playback sessions, fetching, renewing, restoring and storing licenses for
 * them. getSession decides through canReuseSession whether an existing session can be shared.
 * Otherwise openInternal opens a MediaDrm session and postKeyRequest builds a key request, which a
 * background HandlerThread sends through the MediaDrmCallback; the reply returns on the playback
 * looper to onKeyResponse. Provisioning, key-required and key-expired events take the same looper
 * route through ProvisioningManager, MediaDrmEventListener and the handlers. The sessions map,
 * groupIdToKeyIds, sessionId and lastException are state shared by all sessions, mostly guarded by
 * the manager's monitor; setPlayer must run before any session is created, and close tears
 * everything down.
 */
package com.branovex.android.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.BranovexMediaDrm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmHdcpListener;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmLicenseManagerComponent;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStatus;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.drm.LicenseServerTimeProvider;
import com.branovex.android.drm.ProvisioningManager;
import com.branovex.android.drm.WidevineHeader;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.ModifierDataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.network.RetryConfiguration;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.util.Assertions;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.decoder.CryptoConfig;
import com.branovex.media3.exoplayer.analytics.PlayerId;
import com.branovex.media3.exoplayer.drm.DrmSession;
import com.branovex.media3.exoplayer.drm.DrmSessionEventListener;
import com.branovex.media3.exoplayer.drm.ExoMediaDrm;
import com.branovex.media3.exoplayer.drm.FrameworkCryptoConfig;
import com.branovex.media3.exoplayer.drm.KeysExpiredException;
import com.branovex.media3.exoplayer.drm.MediaDrmCallback;
import com.branovex.media3.exoplayer.drm.UnsupportedDrmException;
import com.branovex.media3.exoplayer.upstream.RetryCounter;
import com.branovex.media3.extractor.TrackOutput;
import com.branovex.media3.extractor.mp4.PsshAtomUtil;
import com.branovex.utils.TimeUtils;
import com.branovex.utils.Validate;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocketFactory;

/**
 * Manages DRM sessions and licenses for protected playback.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BranovexDrmSessionManager implements DrmLicenseManager {

    public static final String PLAYREADY_CUSTOM_DATA_KEY = "PRCustomData";
    private static final String TAG = "DrmSessionManager";

    /**
     * Message codes shared by the handlers: MSG_PROVISION carries a provisioning response or
     * exception to PostResponseHandler, MSG_KEYS travels to PostKeyRequestHandler and back with a
     * RequestWrapper, and MSG_RETRY_PROVISION re-runs postProvisionRequest after a retry delay.
     */
    private static final int MSG_PROVISION = 0;
    private static final int MSG_KEYS = 1;
    private static final int MSG_RETRY_PROVISION = 2;
    /**
     * When true, group and session key tables are dumped to the log on every change; it is a
     * mutable static checked at run time.
     */
    public static boolean DEBUG = false;

    /**
     * DRM scheme served by this manager; it selects the MediaDrm, the license callback variant,
     * and how scheme data is filtered or synthesized in prepareSchemeDatas.
     */
    final UUID uuid;
    @Nullable
    final DrmEventListener drmEventListener;
    @Nullable
    final DrmHdcpListener drmHdcpListener;
    @Nullable
    final ConfigurationProvider configurationProvider;
    /**
     * Sends key and provisioning requests to the license server; null when no DrmConfiguration was
     * given, in which case load returns early and PostKeyRequestHandler drops every request.
     */
    @Nullable
    MediaDrmCallback callback;
    private BranovexMediaDrm mediaDrm;
    /**
     * Created in initPlaybackLooper on the playback looper; receives the MediaDrm events that
     * MediaDrmEventListener does not handle itself.
     */
    MediaDrmHandler mediaDrmHandler;
    private final HashMap<String, String> optionalKeyRequestParameters;

    /**
     * postResponseHandler delivers key and provisioning results on the playback looper, while
     * postRequestHandler runs the blocking license requests on requestHandlerThread; all three are
     * created together in initPlaybackLooper and torn down in close.
     */
    PostResponseHandler postResponseHandler;
    private Looper playbackLooper;
    private HandlerThread requestHandlerThread;
    private Handler postRequestHandler;
    private DrmConfiguration drmConfiguration;
    private final TrackRendererPlugin.Type type;
    private DrmTodayConfiguration drmTodayConfiguration;

    /**
     * Incremented by openDrmSession and decremented by closeDrmSession; read only for log
     * messages.
     */
    private int openSessionCounter = 0;
    @NonNull
    private final RetryConfiguration retryConfiguration;
    @NonNull
    private final RetryCounter retryCounter;
    @NonNull
    private final RetryCounter provisioningRetryCounter;
    /**
     * Gate so only one provisioning request runs at a time: cleared when a request is sent and set
     * again only when that request fails, so after a success later postProvisionRequest calls
     * return without doing anything.
     */
    private boolean allowProvisioning = true;
    /**
     * Shared session handed to every track without DRM init data; dropped in closeDrmSession when
     * its MediaDrm session is closed, so the next placeholder request creates a new one.
     */
    @Nullable
    private DrmSession placeholderSession;

    /**
     * When true, key statuses come from the CDM key-status listener; when false, onKeyResponse and
     * maybeRestoreOfflineKey mark keys Usable themselves. The constructor turns it off for the
     * WISEPLAY_UUID callback and the PlayReady callback variant.
     */
    private boolean CDM_KEY_STATUS_ENABLED = PlayerSDK.ENABLE_CDM_KEY_STATUS;
    /**
     * Sessions keyed by the DrmInitData they were created for. It is a concurrent map because
     * MediaDrmEventListener iterates it without holding the manager's monitor. A session can stay
     * here in STATE_RELEASED until closeUnusedSessions or close removes it.
     */
    @NonNull
    private final ConcurrentHashMap<DrmInitData, DrmSessionWrapper> sessions;

    /**
     * Latest error recorded through onError; every DrmSessionWrapper returns this same value from
     * getError, so one failure is reported by all sessions of this manager.
     */
    private DrmSession.DrmSessionException lastException;
    /**
     * MediaDrm session ID of the last opened session, overwritten again by each non-prefetch key
     * response and cleared when that session is closed; queryKeyStatus and getRemainingDurationSec
     * read it, and load reuses it for offline downloads.
     */
    private byte[] sessionId;
    /**
     * sessionSharingEnabled is true only when the MediaDrm property was set below API 23;
     * isKeyGrouping makes new sessions adopt all key IDs of their group, so the keys of one group
     * collect in one session.
     */
    private final boolean sessionSharingEnabled;
    private final boolean isKeyGrouping;

    /**
     * Group ID to key IDs registered through addGroupWithKeys; findDrmSessionAsPartOfGroup uses it
     * to hand a whole group to one session, and close clears it.
     */
    @NonNull
    private final Map<Object, Set<UUID>> groupIdToKeyIds;

    /**
     * Picks the license callback from the configuration type and the UUID, creates the MediaDrm,
     * may enable session sharing, and registers listeners and license-manager components. Any
     * failure while creating or configuring MediaDrm is rethrown as UnsupportedDrmException, with
     * REASON_UNSUPPORTED_SCHEME only for UnsupportedSchemeException and REASON_INSTANTIATION_ERROR
     * for everything else.
     */
    public BranovexDrmSessionManager(
            @NonNull UUID uuid,
            DrmConfiguration drmConfiguration,
            HashMap<String, String> optionalKeyRequestParameters,
            TrackRendererPlugin.Type type,
            @Nullable DrmEventListener drmEventListener,
            @Nullable DrmHdcpListener drmHdcpListener,
            @Nullable ConfigurationProvider configurationProvider,
            @Nullable SSLSocketFactory sslSocketFactory,
            @NonNull DataSourceFactory dataSourceFactory,
            @NonNull NetworkConfiguration networkConfiguration,
            @NonNull List<RequestModifier> requestModifiers,
            @NonNull List<ResponseModifier> responseModifiers) throws UnsupportedDrmException {
        this.uuid = uuid;
        this.drmEventListener = drmEventListener;
        this.drmHdcpListener = drmHdcpListener;
        this.configurationProvider = configurationProvider;
        this.drmConfiguration = drmConfiguration;
        this.type = type;

        sessions = new ConcurrentHashMap<>();
        // Key grouping is on when the SDK forces a single DRM session or when this manager serves
        // type Other.
        isKeyGrouping = PlayerSDK.FORCE_SINGLE_DRM_SESSION || type == TrackRendererPlugin.Type.Other;
        this.groupIdToKeyIds = new ConcurrentHashMap<>();
        if (drmConfiguration != null) {
            Object networkTag = null;
            // The data source tag, when present, is handed to every callback for its network
            // requests.
            if (dataSourceFactory instanceof ModifierDataSourceFactory) {
                networkTag = ((ModifierDataSourceFactory) dataSourceFactory).getTag();
            }

            if (drmConfiguration instanceof DrmTodayConfiguration) {
                this.drmTodayConfiguration = (DrmTodayConfiguration) drmConfiguration;
                if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
                    // For WIDEVINE_UUID the DrmTodayConfiguration callback wraps a
                    // SimpleMediaDrmCallback built from the same settings, which it receives as an
                    // extra callback.
                    MediaDrmCallback dashifDrmCallback = new SimpleMediaDrmCallback(drmConfiguration, requestModifiers,
                            responseModifiers, networkConfiguration.drmConnectionTimeoutMs,
                            networkConfiguration.drmReadTimeoutMs, networkConfiguration.drmAcquisitionTimeoutMs, sslSocketFactory,
                            networkTag);
                    this.callback = new WidevineDrmTodayCallback((DrmTodayConfiguration) drmConfiguration, requestModifiers,
                            responseModifiers, networkConfiguration.drmConnectionTimeoutMs, networkConfiguration.drmReadTimeoutMs,
                            networkConfiguration.drmAcquisitionTimeoutMs, sslSocketFactory, dashifDrmCallback, networkTag);
                } else if (SdkConsts.WISEPLAY_UUID.equals(uuid)) {
                    this.callback = new WiseplayDrmTodayCallback((DrmTodayConfiguration) drmConfiguration, requestModifiers,
                            responseModifiers, networkConfiguration.drmConnectionTimeoutMs, networkConfiguration.drmReadTimeoutMs,
                            networkConfiguration.drmAcquisitionTimeoutMs, sslSocketFactory, networkTag);
                    CDM_KEY_STATUS_ENABLED = false;
                } else {
                    this.callback = new PlayreadyDrmTodayCallback((DrmTodayConfiguration) drmConfiguration, requestModifiers,
                            responseModifiers, networkConfiguration.drmConnectionTimeoutMs, networkConfiguration.drmReadTimeoutMs,
                            networkConfiguration.drmAcquisitionTimeoutMs, sslSocketFactory, networkTag);
                    CDM_KEY_STATUS_ENABLED = false;
                }
                // Renewal with an auth token needs a ConfigurationProvider, because
                // RenewableDrmSession asks it for a fresh configuration before each renewal;
                // without one construction fails here rather than later at renewal time.
                if (drmTodayConfiguration.renewalThresholdMs != C.TIME_UNSET && drmTodayConfiguration.authToken != null
                        && !drmTodayConfiguration.authToken.isEmpty() && configurationProvider == null) {
                    throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR,
                            new Exception("DRM configuration provider is missing and shall be installed via " +
                                    "PlayerController.setDrmConfigurationProvider"));
                }
            } else {
                this.callback = new SimpleMediaDrmCallback(drmConfiguration, requestModifiers, responseModifiers,
                        networkConfiguration.drmConnectionTimeoutMs, networkConfiguration.drmReadTimeoutMs,
                        networkConfiguration.drmAcquisitionTimeoutMs, sslSocketFactory, networkTag);
            }
        } else {
            this.callback = null;
        }
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
        this.retryConfiguration = networkConfiguration.drmRetryConfiguration;
        this.retryCounter = retryConfiguration.toCounter();
        this.provisioningRetryCounter = networkConfiguration.provisioningRetryConfiguration.toCounter();

        try {
            // forceWidevineL3 is only read when a configuration exists; a null configuration
            // leaves the callback null.
            mediaDrm = DrmUtils.createMediaDrm(uuid, drmConfiguration != null && drmConfiguration.forceWidevineL3);
            boolean sessionSharingEnabled = false;
            // Session sharing is only considered below API 23 and needs at least API 19; it is
            // enabled when key rotation or placeholder sessions are requested. From API 23 on the
            // flag stays false.
            if (Build.VERSION.SDK_INT < 23) {
                if ((drmConfiguration != null && drmConfiguration.keyRotation) || PlayerSDK.ENABLE_DRM_PLACEHOLDER_SESSION) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        mediaDrm.setPropertyString("sessionSharing", "enable");
                        sessionSharingEnabled = true;
                        Log.i(TAG, "Enabled Key-Rotation via session sharing");
                    } else {
                        Log.w(TAG, "Unable to enable session sharing on API < 19! Key-Rotation is not supported on this device!");
                    }
                } else {
                    Log.i(TAG, "Key-Rotation support not enabled");
                }
            }

            this.sessionSharingEnabled = sessionSharingEnabled;
            setMediaDrmProperties();
        } catch (Exception e) {
            throw new UnsupportedDrmException(
                    e instanceof UnsupportedSchemeException ? UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME :
                            UnsupportedDrmException.REASON_INSTANTIATION_ERROR,
                    e);
        }
        // Listeners are registered after the try block. The key-status listener needs API 23 and
        // is skipped when CDM key status is disabled, which leaves onKeyResponse to set the
        // statuses.
        mediaDrm.setOnEventListener(new MediaDrmEventListener());
        if (Util.SDK_INT >= 23 && CDM_KEY_STATUS_ENABLED) {
            mediaDrm.setOnKeyStatusChangeListener(new MediaDrmKeyStatusListener());
        }

        // Each globally registered license-manager component is initialised with this manager; the
        // same list later receives sessionAcquired, sessionReleased and sessionClosed calls.
        final List<DrmLicenseManagerComponent> manager = PlayerSDK.getDrmLicenseManagerComponents();
        for (DrmLicenseManagerComponent component : manager) {
            component.init(this, drmConfiguration);
        }
        Log.i(TAG, "DRM Session Manager created");
    }

    /**
     * Takes listeners and network settings from the controller, then replaces the MediaDrm and the
     * callback chosen by the main constructor with the given ones; the created MediaDrm is
     * released, and the given one gets the properties and listeners.
     */
    BranovexDrmSessionManager(UUID uuid, PlayerController controller,
                              DrmConfiguration drmConfiguration,
                              HashMap<String, String> optionalKeyRequestParameters,
                              TrackRendererPlugin.Type type,
                              BranovexMediaDrm mediaDrm,
                              @Nullable MediaDrmCallback callback) throws UnsupportedDrmException {
        this(uuid, drmConfiguration, optionalKeyRequestParameters, type,
                controller.getDrmEventListener(), controller.getDrmHdcpListener(), controller.getConfigurationProvider(),
                controller.getSSLSocketFactory(), controller.getDataSourceFactory(),
                controller.getNetworkConfiguration(), controller.getRequestModifiers(), controller.getResponseModifiers());

        BranovexMediaDrm createdMediaDrm = this.mediaDrm;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        createdMediaDrm.releaseAsync();
        try {
            if (sessionSharingEnabled) {
                mediaDrm.setPropertyString("sessionSharing", "enable");
            }
            setMediaDrmProperties();
        } catch (Exception e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e);
        }
        mediaDrm.setOnEventListener(new MediaDrmEventListener());
        if (Util.SDK_INT >= 23 && CDM_KEY_STATUS_ENABLED) {
            mediaDrm.setOnKeyStatusChangeListener(new MediaDrmKeyStatusListener());
        }
    }

    /**
     * Copies the String and byte[] entries of mediaDrmProperties onto MediaDrm and skips values of
     * any other type. It runs during construction, before any session exists.
     */
    private void setMediaDrmProperties() {
        if (drmConfiguration == null) {
            return;
        }
        Bundle properties = drmConfiguration.mediaDrmProperties;
        if (properties == null) {
            return;
        }

        for (String key : properties.keySet()) {
            Object value = properties.get(key);
            if (value instanceof String) {
                mediaDrm.setPropertyString(key, (String)value);
            } else if (value instanceof byte[]) {
                mediaDrm.setPropertyByteArray(key, (byte[]) value);
            }
        }
    }

    /**
     * Registers key IDs under a group, creating the set on first use; IDs already present are
     * ignored by the set, and the debug dump runs only when at least one ID was new. Sessions read
     * their group when constructed, so keys added later reach only sessions created afterwards and
     * the group lookups in canReuseSession.
     */
    void addGroupWithKeys(@NonNull Object groupId, @NonNull UUID... uuids) {
        Set<UUID> keys = groupIdToKeyIds.get(groupId);
        if (keys == null) {
            keys = new HashSet<>();
            groupIdToKeyIds.put(groupId, keys);
        }
        boolean updated = Collections.addAll(keys, uuids);
        if (DEBUG && updated) {
            Log.d(TAG, "> GROUP" + System.lineSeparator() +
                    " groupId = " + (groupId != null ? groupId.hashCode() : null));
            StringBuilder text = new StringBuilder();
            Set<UUID> ids = groupIdToKeyIds.get(groupId);
            if (ids != null) {
                Iterator<UUID> iterator = ids.iterator();
                while (iterator.hasNext()) {
                    UUID key = iterator.next();
                    text.append(" keyId = ").append(key);
                    if (iterator.hasNext()) {
                        text.append(System.lineSeparator());
                    }
                }
                Log.d(TAG, text.toString());
            }
        }
    }

    public DrmSession.DrmSessionException getError() {
        // Synchronized so that it pairs with the synchronized writes in onError.
        synchronized (this) {
            return lastException;
        }
    }

    /**
     * Reads the MediaDrm property hdcpLevel; any failure, including a MediaDrm already released by
     * close, yields null.
     */
    @Nullable
    public String getHdcpLevel() {
        try {
            return mediaDrm.getPropertyString("hdcpLevel");
        } catch (Exception e) {
            Log.w(TAG, "Unknown HDCP level");
        }
        return null;
    }

    @Override
    public TrackRendererPlugin.Type getTrackType() {
        return type;
    }

    /**
     * Key status of the manager's current sessionId, not of a particular track; throws
     * IllegalStateException while there is no current session.
     */
    @NonNull
    public Map<String, String> queryKeyStatus() {
        if (sessionId == null) {
            throw new IllegalStateException();
        }
        return mediaDrm.queryKeyStatus(sessionId);
    }

    /**
     * Finds the session that owns the current sessionId and returns its remaining license time in
     * seconds, or C.TIME_UNSET when no session has been opened or none matches.
     */
    public long getRemainingDurationSec() {
        if (sessionId != null) {
            for (DrmSessionWrapper session : sessions.values()) {
                if (Arrays.equals(sessionId, session.drmData.sessionId)) {
                    return session.getRemainingDurationSec();
                }
            }
        }
        return C.TIME_UNSET;
    }

    /**
     * Key set ID stored for the configured offlineId, or null when there is no KeyStore, no
     * offlineId or no stored entry.
     */
    private byte[] getOfflineLicenseKeySetId() {
        byte[] keySetId = null;
        KeyStore keyStore = getKeyStore();
        if (keyStore != null && drmConfiguration.offlineId != null) {
            DrmKeyStorage dks = keyStore.get(drmConfiguration.offlineId);
            if (dks != null) {
                keySetId = dks.keySetId;
            }
        }
        return keySetId;
    }

    /**
     * Only the looper is used and playerId is ignored. This must run before getSession, which
     * otherwise returns an error session.
     */
    public void setPlayer(@NonNull Looper playbackLooper, @NonNull PlayerId playerId) {
        initPlaybackLooper(playbackLooper);
    }

    /**
     * The first call creates the three handlers and starts the request thread; later calls must
     * pass the same looper or checkState throws. Synchronized so two callers cannot each start a
     * request thread.
     */
    private synchronized void initPlaybackLooper(Looper playbackLooper) {
        if (this.playbackLooper == null) {
            this.playbackLooper = playbackLooper;
            mediaDrmHandler = new MediaDrmHandler(playbackLooper);
            postResponseHandler = new PostResponseHandler(playbackLooper);
            requestHandlerThread = new HandlerThread("DrmRequestHandler");
            requestHandlerThread.start();
            postRequestHandler = new PostKeyRequestHandler(requestHandlerThread.getLooper());
        } else {
            Assertions.checkState(this.playbackLooper == playbackLooper);
            Assertions.checkNotNull(postResponseHandler);
            Assertions.checkNotNull(postRequestHandler);
        }
    }

    @Nullable
    private DrmInitData.SchemeData getSchemeDataByUuid(@NonNull DrmInitData drmInitData, @NonNull UUID uuid) {
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            if (schemeData.matches(uuid)) {
                return schemeData;
            }
        }
        return null;
    }

    /**
     * Init data is supported when it has scheme data for this UUID, can be converted by
     * prepareSchemeDatas, or holds only a common PSSH entry. The encryption scheme then decides:
     * cenc, null or unknown types pass on every API level, while cbc1, cbcs and cens need API 24.
     * For example cbcs returns false on API 23 and true on API 24.
     */
    public synchronized boolean canAcquireSession(@NonNull DrmInitData drmInitData) {
        DrmInitData.SchemeData schemeData = getSchemeDataByUuid(drmInitData, uuid);
        if (schemeData == null) {
            List<DrmInitData.SchemeData> schemeDatas = prepareSchemeDatas(drmInitData);
            if (schemeDatas.isEmpty()) {
                if (drmInitData.schemeDataCount == 1 && drmInitData.get(0).matches(SdkConsts.COMMON_PSSH_UUID)) {
                    // Scheme init data is not present, only CENC present.
                    // Can't evaluate since UUID is unknown.
                    Log.w(TAG, "CENC init data is present only, assume supported");
                    return true;
                }
                return false;
            }
        }
        String schemeType = drmInitData.schemeType;
        return schemeType == null || "cenc".equals(schemeType) ||
                !("cbc1".equals(schemeType) || "cbcs".equals(schemeType) || "cens".equals(schemeType)) || Util.SDK_INT >= 24;
    }

    @Override
    public void fetchLicence(@NonNull Format format, @Nullable DrmConfiguration drmConfiguration) {
        if (format.drmInitData != null) {
            if (drmConfiguration != null) {
                updateConfig(drmConfiguration);
            }
            int trackType = MimeTypes.getTrackType(format.sampleMimeType);
            getSession(format.drmInitData, true, false, trackType, format.id, null);
        }
    }

    /**
     * Entry point for the player. Formats without DRM init data get the shared placeholder session
     * when the SDK enables placeholders and the device workaround is off, otherwise null. Every
     * session returned here has been acquired once, so callers must release it.
     */
    public synchronized DrmSession acquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher,
                                                  Format format, TrackOutput.Origin origin) {
        boolean placeholder = format.drmInitData == null;
        if (placeholder) { // Placeholder session
            if (!PlayerSDK.ENABLE_DRM_PLACEHOLDER_SESSION || FrameworkCryptoConfig.WORKAROUND_DEVICE_NEEDS_KEYS_TO_CONFIGURE_CODEC) {
                return null;
            }
            if (placeholderSession != null) {
                Log.d(TAG, "Acquire (reuse), placeholder: " + placeholder
                        + ", origin: " + origin
                        + ", track type: " + Util.getTrackTypeString(MimeTypes.getTrackType(format.sampleMimeType)));
                placeholderSession.acquire(null);
                return placeholderSession;
            }
        }
        // A placeholder gets an empty DrmInitData; postKeyRequest never fetches a license for it,
        // and it is remembered so later placeholder requests reuse it.
        DrmSession drmSession= getSession(placeholder ?
                new DrmInitData(/* schemeData=*/  new DrmInitData.SchemeData[]{}) :
                format.drmInitData, false, placeholder, MimeTypes.getTrackType(format.sampleMimeType),
                format.id, origin);
        drmSession.acquire(null);
        if (placeholder) {
            placeholderSession = drmSession;
        }
        return drmSession;
    }

    @Override
    public int getCryptoType(@NonNull Format format) {
        // Placeholder formats report framework crypto only for audio and video tracks, and only
        // while placeholder sessions are enabled and the device workaround is off; all other
        // tracks report no crypto.
        if (format.drmInitData != null) {
            // 2: framework crypto, 1: unsupported
            return canAcquireSession(format.drmInitData) ? 2 : 1;
        } else { // Placeholder
            int trackType = MimeTypes.getTrackType(format.sampleMimeType);
            if ((trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO) &&
                    PlayerSDK.ENABLE_DRM_PLACEHOLDER_SESSION && !FrameworkCryptoConfig.WORKAROUND_DEVICE_NEEDS_KEYS_TO_CONFIGURE_CODEC) {
                return 2;
            } else {
                // No crypto
                return 0;
            }
        }
    }

    /**
     * Result of canReuseSession in three forms: no session and create, meaning nothing to reuse; a
     * session and no create, meaning plain reuse; or a session and create, which getSession uses
     * to open a new session for rotated keys while still returning the old one.
     */
    private final class SessionReuseEvaluation {
        @Nullable
        public final DrmSession drmSession;

        public final boolean createNewDrmSession;

        public SessionReuseEvaluation() {
            this.drmSession = null;
            this.createNewDrmSession = true;
        }

        public SessionReuseEvaluation(@NonNull DrmSession drmSession) {
            this(drmSession, /* createNewDrmSession= */ false);
        }

        public SessionReuseEvaluation(
                @NonNull DrmSession drmSession,
                boolean createNewDrmSession) {
            this.drmSession = drmSession;
            this.createNewDrmSession = createNewDrmSession;
        }
    }

    /**
     * Central creation path. It returns an error session if setPlayer was not called, returns a
     * live session when canReuseSession allows, and otherwise closes sessions nobody holds,
     * prepares scheme data, creates a plain or renewable session, stores it and starts opening it.
     * The returned session is not acquired here: acquireSession does that and fetchLicence does
     * not.
     */
    @NonNull
    private synchronized DrmSession getSession(@NonNull DrmInitData drmInitData, boolean prefetching,
                                                          boolean placeholder, int trackType, @Nullable String trackId,
                                                          TrackOutput.Origin origin) {
        Log.d(TAG, (prefetching ? "Prefetch" : "Acquire")
                + ", placeholder: " + placeholder
                + ", origin: " + origin
                + ", track type: " + Util.getTrackTypeString(trackType));

        if (playbackLooper == null || postRequestHandler == null || postResponseHandler == null) {
            return createDrmSession(new IllegalStateException("setPlayer shall be called first for uuid: " + uuid));
        }

        SessionReuseEvaluation sessionReuseEvaluation = canReuseSession(drmInitData, origin, trackType, trackId);
        Log.d(TAG, sessionReuseEvaluation.drmSession != null
                ? "Found session to reuse with sessionId = " + sessionReuseEvaluation.drmSession.getId() +
                ", ref = " +  ((DrmSessionWrapper) sessionReuseEvaluation.drmSession).refCount
                : "No session to reuse");
        if (!sessionReuseEvaluation.createNewDrmSession) {
            return sessionReuseEvaluation.drmSession != null ? sessionReuseEvaluation.drmSession
                    : createDrmSession(new IllegalStateException("Internal error evaluating session reuse"));
        }

        // The session to keep is held by a temporary acquire during closeUnusedSessions, so a
        // refCount of zero cannot get it closed before it is returned; the matching release
        // follows right after.
        if (sessionReuseEvaluation.drmSession != null) {
            sessionReuseEvaluation.drmSession.acquire(null);
        }

        closeUnusedSessions();
        if (sessionReuseEvaluation.drmSession != null) {
            sessionReuseEvaluation.drmSession.release(null);
        }

        Log.d(TAG, "Requested to create a new session");
        List<DrmInitData.SchemeData> schemeDatas = prepareSchemeDatas(drmInitData);
        // Placeholders may have no scheme data; any other request without usable data for this
        // UUID ends in an error session rather than an exception.
        if (schemeDatas.isEmpty() && !placeholder) {
            return createDrmSession(new IllegalStateException("Error finding scheme data for uuid: " + uuid));
        }

        UUID[] keyIds = prepareDefaultKeyIds(drmInitData);
        DrmData drmData = new DrmData(schemeDatas, prefetching, trackType, trackId);

        DrmSessionWrapper session;

        // Setup remaining duration check
        if (drmConfiguration != null && drmConfiguration.renewalThresholdMs != C.TIME_UNSET && !placeholder) {
            // A renewal threshold turns the session into a RenewableDrmSession, which opens a
            // replacement session before the license runs out; placeholders never renew.
            session = new RenewableDrmSession(drmData, keyIds);
        } else {
            session = new DrmSessionWrapper(drmData, keyIds, null, placeholder);
        }
        // Stored before opening, so the provisioning and key responses started by openInternal can
        // already find the session in sessions.
        sessions.put(drmInitData, session);

        openInternal(true, session);
        sessionAcquired(drmInitData);

        // In the key-rotation case the new session fetches the next keys while the caller keeps
        // the existing one.
        if (sessionReuseEvaluation.drmSession != null) {
            return sessionReuseEvaluation.drmSession;
        }

        return session;
    }

    /**
     * Cancels all pending handler work and stops the request thread first, so no response is
     * handled during teardown. It then closes every open session asynchronously, clears all shared
     * state, resets an extended callback and releases MediaDrm. Afterwards onKeyResponse returns
     * early because mediaDrm is null, and getSession returns error sessions because
     * postRequestHandler is null.
     */
    @Override
    public synchronized void close() {
        Log.d(TAG, "Close DRM session manager");
        int openSessions = openSessionCounter;
        if (mediaDrmHandler != null) {
            mediaDrmHandler.removeCallbacksAndMessages(null);
        }
        if (postResponseHandler != null) {
            postResponseHandler.removeCallbacksAndMessages(null);
        }
        if (postRequestHandler != null) {
            postRequestHandler.removeCallbacksAndMessages(null);
            postRequestHandler = null;
        }
        if (requestHandlerThread != null) {
            requestHandlerThread.quit();
            requestHandlerThread = null;
        }
        for (Map.Entry<DrmInitData, DrmSessionWrapper> entry : sessions.entrySet()) {
            DrmSessionWrapper session = entry.getValue();
            byte[] sessionId = session.drmData.sessionId;
            // Marking the session released before closing it makes onKeyResponse ignore any late
            // key response for it.
            if (sessionId != null && session.getState() != DrmSession.STATE_RELEASED &&
                    session.getState() != DrmSession.STATE_ERROR) {
                Log.d(TAG, "Closing session " + DrmUtils.bytesToString(sessionId));
                session.setState(DrmSession.STATE_RELEASED);
                closeDrmSession(sessionId, false);
            }
        }
        groupIdToKeyIds.clear();
        sessions.clear();
        lastException = null;
        if (callback != null && callback instanceof ExtendedMediaDrmCallback) {
            ((ExtendedMediaDrmCallback) callback).reset();
        }
        if (mediaDrm != null) {
            mediaDrm.releaseAsync();
            mediaDrm = null;
        }
        Log.d(TAG, "Closed sessions: " + openSessions);
        sessionClosed();
    }

    /**
     * Notifies each component that a session was created; an exception from one component is
     * logged and does not stop the others or the session creation.
     */
    private void sessionAcquired(DrmInitData drmInitData) {
        final List<DrmLicenseManagerComponent> manager = PlayerSDK.getDrmLicenseManagerComponents();
        for (DrmLicenseManagerComponent component : manager) {
            try {
                component.sessionAcquired(drmInitData);
            } catch (Exception e) {
                Log.w(TAG, "sessionAcquired exception for " + component.getClass().getName() + ": " + e);
            }
        }
    }

    /**
     * Runs once at the end of close; component failures are only logged.
     */
    private void sessionClosed() {
        final List<DrmLicenseManagerComponent> manager = PlayerSDK.getDrmLicenseManagerComponents();
        for (DrmLicenseManagerComponent component : manager) {
            try {
                component.sessionClosed();
            } catch (Exception e) {
                Log.w(TAG, "sessionClosed exception for " + component.getClass().getName() + ": " + e);
            }
        }
    }

    /**
     * Runs from DrmSessionWrapper.release for every dropped reference, not only when the count
     * reaches zero.
     */
    private void sessionReleased(@NonNull DrmSession drmSession) {
        final List<DrmLicenseManagerComponent> manager = PlayerSDK.getDrmLicenseManagerComponents();
        for (DrmLicenseManagerComponent component: manager) {
            try {
                component.sessionReleased(drmSession);
            } catch (Exception e) {
                Log.w(TAG, "sessionReleased exception for " + component.getClass().getName() + ": " + e);
            }
        }
    }

    @Override
    public synchronized void onComponentError(@NonNull DrmLicenseManagerComponent drmTimingComponent, @NonNull Exception exception) {
        for (DrmSessionWrapper session : sessions.values()) {
            session.setState(DrmSession.STATE_ERROR);
        }
        onError(exception);
    }

    /**
     * Returns the crypto period index of the first WIDEVINE_UUID scheme data that carries one, or
     * C.INDEX_UNSET.
     */
    private int getWidevineCryptoPeriodIndex(@NonNull DrmInitData drmInitData) {
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            int index = getWidevineCryptoPeriodIndex(drmInitData.get(i));
            if (index != C.INDEX_UNSET) {
                return index;
            }
        }
        return C.INDEX_UNSET;
    }

    private int getWidevineCryptoPeriodIndex(@NonNull List<DrmInitData.SchemeData> schemeDatas) {
        for (DrmInitData.SchemeData schemeData : schemeDatas) {
            int index = getWidevineCryptoPeriodIndex(schemeData);
            if (index != C.INDEX_UNSET) {
                return index;
            }
        }
        return C.INDEX_UNSET;
    }

    /**
     * Parses the WIDEVINE_UUID PSSH payload as a WidevineCencHeader. An index of 0 counts as
     * absent, so 42 is returned as 42 while 0 becomes C.INDEX_UNSET; unparsable data and other
     * schemes also give C.INDEX_UNSET.
     */
    private int getWidevineCryptoPeriodIndex(@NonNull DrmInitData.SchemeData schemeData) {
        if (SdkConsts.WIDEVINE_UUID.equals(schemeData.getUuid())) {
            byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkConsts.WIDEVINE_UUID);
            if (psshData != null) {
                try {
                    WidevineHeader.WidevineCencHeader cencHeader = WidevineHeader.WidevineCencHeader.parseFrom(psshData);
                    return cencHeader.cryptoPeriodIndex != 0 ? cencHeader.cryptoPeriodIndex : C.INDEX_UNSET;
                } catch (InvalidProtocolBufferNanoException e) {
                    Log.e(TAG, "Unable to parse Widevine header from given data!");
                }
            }
        }
        return C.INDEX_UNSET;
    }

    /**
     * Tries lookups from most to least specific: same init data, same key group, same crypto
     * period (only for media-segment init data), then a shared key ID. A hit that is released or
     * discarded forces a new session. For the key-ID hit under key rotation, a different crypto
     * period or the same track asks for a new session beside the reused one: period 3 against 2
     * opens one, while a track switch within one period reuses outright.
     */
    @NonNull
    private SessionReuseEvaluation canReuseSession(@NonNull DrmInitData drmInitData, TrackOutput.Origin origin,
                                                   int trackType, @Nullable String trackId) {
        // Session is already present
        DrmSessionWrapper session = findDrmSessionByDrmInitData(drmInitData);
        if (session != null) {
            return session.getState() == DrmSession.STATE_RELEASED || session.discarded
                    ? new SessionReuseEvaluation() // Create new DRM session
                    : new SessionReuseEvaluation(session); // Reuse
        }

        // Session is part of a group
        session = findDrmSessionAsPartOfGroup(drmInitData);
        if (session != null) {
            return session.getState() == DrmSession.STATE_RELEASED || session.discarded
                    ? new SessionReuseEvaluation() // Create new DRM session
                    : new SessionReuseEvaluation(session); // Reuse
        }

        // Only init data met inside media segments counts as key rotation; init data from any
        // other origin never takes the crypto period path.
        boolean keyRotation = origin == TrackOutput.Origin.MediaSegment;
        int cryptoPeriodIndex = getWidevineCryptoPeriodIndex(drmInitData);
        if (keyRotation) {
            // Try find based on crypto period index
            session = findDrmSessionByCryptoPeriodIndex(cryptoPeriodIndex);
            if (session != null) {
                return session.getState() == DrmSession.STATE_RELEASED || session.discarded
                        ? new SessionReuseEvaluation()
                        : new SessionReuseEvaluation(session);

            }
        }

        // Try find by key
        session = findDrmSessionInMetadataByKeyId(drmInitData);
        if (session != null) {
            int otherCryptoPeriodIndex = getWidevineCryptoPeriodIndex(session.drmData.schemeDatas);
            boolean diffCryptoPeriod = cryptoPeriodIndex != otherCryptoPeriodIndex;
            boolean trackChanged = trackType != session.drmData.trackType || !Util.areEqual(trackId, session.drmData.trackId);
            Log.d(TAG, "Flags: isKeyRotation = " + keyRotation + ", isDifferentCryptoPeriod = " + diffCryptoPeriod +
                    ", isChangingTrack = " + trackChanged);
            return session.getState() == DrmSession.STATE_RELEASED || session.discarded
                    ? new SessionReuseEvaluation()
                    : new SessionReuseEvaluation(session, keyRotation && (diffCryptoPeriod || !trackChanged));
        }
        return new SessionReuseEvaluation();
    }

    /**
     * Find session by provided drm init data
     */
    @Nullable
    private DrmSessionWrapper findDrmSessionByDrmInitData(@NonNull DrmInitData drmInitData) {
        // Checks the exact map key first, then a stored key with equal scheme datas, then a stored
        // key sharing one identical SchemeData. Released and errored sessions can be returned;
        // canReuseSession filters released ones.
        DrmSessionWrapper session = sessions.get(drmInitData);
        if (session != null) {
            Log.d(TAG, "Found session, equal DRM init data");
            return session;
        }

        for (Map.Entry<DrmInitData, DrmSessionWrapper> entry : sessions.entrySet()) {
            if (entry.getKey().hasEqualSchemeDatas(drmInitData)) {
                Log.d(TAG, "Found session, equal DRM scheme data");
                return entry.getValue();
            } else {
                // A shared entry only counts when its UUID is among the scheme datas the session
                // was actually opened with.
                UUID matchingUUID = getMatchingSchemeDataUUID(entry.getKey(), drmInitData);
                if (matchingUUID != null) {
                    DrmSessionWrapper drmSessionWrapper = entry.getValue();
                    for (int i = 0; i < drmSessionWrapper.drmData.schemeDatas.size(); i++) {
                        DrmInitData.SchemeData schemeData = drmSessionWrapper.drmData.schemeDatas.get(i);
                        if (schemeData.getUuid().equals(matchingUUID)) {
                            Log.d(TAG, "Found session, matching DRM init data");
                            return drmSessionWrapper;
                        }
                    }
                }
            }
        }

        return null;
    }

    @Nullable
    private DrmSessionWrapper findDrmSessionByCryptoPeriodIndex(int index) {
        if (index != C.INDEX_UNSET) {
            for (DrmSessionWrapper session : sessions.values()) {
                int sessionCPI = getWidevineCryptoPeriodIndex(session.drmData.schemeDatas);
                if (sessionCPI != C.INDEX_UNSET && index == sessionCPI) {
                    Log.d(TAG, "Found session by crypto period");
                    return session;
                }
            }
        }
        return null;
    }

    @Nullable
    private DrmSessionWrapper findDrmSessionBySessionId(@NonNull byte[] sessionId) {
        for (DrmSessionWrapper session : sessions.values()) {
            if (session.containsSessionId(sessionId)) {
                return session;
            }
        }
        return null;
    }

    @Nullable
    private DrmSessionWrapper findDrmSessionAsPartOfGroup(@NonNull DrmInitData drmInitData) {
        if (groupIdToKeyIds.isEmpty()) {
            return null;
        }

        // Try first find by default keyId
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            if (schemeData.keyIds != null) {
                for (UUID uuid : schemeData.keyIds) {
                    DrmSessionWrapper session = findDrmSessionAsPartOfGroup(uuid);
                    if (session != null) {
                        Log.d(TAG, "Found session in group by default keyId");
                        return session;
                    }
                }
            }
        }

        // Target group not found. Trying find by extracting keyId from scheme data.
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            UUID uuid = extractKeyId(schemeData);
            if (uuid != null) {
                DrmSessionWrapper session = findDrmSessionAsPartOfGroup(uuid);
                if (session != null) {
                    Log.d(TAG, "Found session in group by extracted keyId");
                    return session;
                }
            }
        }
        return null;
    }

    @Nullable
    private DrmSessionWrapper findDrmSessionAsPartOfGroup(@NonNull UUID keyId) {
        Object groupId = findGroupId(keyId);
        if (groupId != null) {
            for (DrmSessionWrapper session : sessions.values()) {
                if (session.drmData.state != DrmSession.STATE_RELEASED &&
                        !session.placeholder &&
                        Util.areEqual(groupId, session.groupId)) {
                    return session;
                }
            }
        }
        return null;
    }

    @Nullable
    private Object findGroupId(@NonNull UUID keyId) {
        for (Map.Entry<Object, Set<UUID>> entry : groupIdToKeyIds.entrySet()) {
            if (entry.getValue().contains(keyId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Find session by keyId from provided drm init data.
     */
    @Nullable
    private DrmSessionWrapper findDrmSessionInMetadataByKeyId(@NonNull DrmInitData drmInitData) {
        // Try first find by default keyId
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            if (schemeData.keyIds != null) {
                for (UUID keyId : schemeData.keyIds) {
                    // Each candidate goes through findDrmSessionByKeyId, which, unlike the
                    // init-data lookup, skips released, errored and placeholder sessions.
                    DrmSessionWrapper session = findDrmSessionByKeyId(keyId);
                    if (session != null) {
                        Log.d(TAG, "Found session in metadata by default keyId");
                        return session;
                    }
                }
            }
        }

        // Default keyIds is not present. Trying find by extracting keyId from scheme data.
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            UUID kid = extractKeyId(schemeData);
            if (kid != null) {
                DrmSessionWrapper session = findDrmSessionByKeyId(kid);
                if (session != null) {
                    Log.d(TAG, "Found session in metadata by extracted keyId");
                    return session;
                }
            }
        }
        return null;
    }

    @Nullable
    private DrmSessionWrapper findDrmSessionByKeyId(@NonNull UUID keyId) {
        for (DrmSessionWrapper session : sessions.values()) {
            if (session.getState() != DrmSession.STATE_RELEASED &&
                    session.getState() != DrmSession.STATE_ERROR &&
                    !session.placeholder &&
                    session.keyIdToStatus.containsKey(keyId)) {
                return session;
            }
        }
        return null;
    }

    @Nullable
    private UUID getMatchingSchemeDataUUID(@NonNull DrmInitData one, @NonNull DrmInitData another) {
        for (int i = 0; i < one.schemeDataCount; i++) {
            for (int j = 0; j < another.schemeDataCount; j++) {
                if (one.get(i).equals(another.get(j))) {
                    return one.get(i).getUuid();
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void load(@Nullable DrmInitData videoInitData, @Nullable DrmInitData audioInitData) throws Exception {
        if (callback == null) {
            Log.e(TAG, "Unable to store offline key: no loader callback specified!");
            return;
        }
        if (sessionId == null) {
            try {
                sessionId = openDrmSession();
            } catch (Exception exception) {
                // An unsupported scheme is rethrown as it is; any other failure leads to one
                // provisioning round trip and a single retry of the open, and failures there
                // become a ProvisionException.
                if (exception instanceof UnsupportedSchemeException) {
                    throw exception;
                }
                try {
                    ExoMediaDrm.ProvisionRequest provisionRequest = mediaDrm.getProvisionRequest();
                    byte[] response = callback.executeProvisionRequest(uuid, provisionRequest);
                    mediaDrm.provideProvisionResponse(response);
                    sessionId = openDrmSession();
                } catch (Exception e) {
                    throw new ProvisioningManager.ProvisionException(e);
                }
            }
        }

        boolean hasData = false;
        int licenseType = isOfflineSupported() ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING;
        Log.d(TAG, "License request key type: " + ((licenseType == MediaDrm.KEY_TYPE_OFFLINE) ? "offline" : "streaming"));

        // Video init data is used unless this is an audio manager; audio init data is used only
        // when the type is null or Audio.
        if (videoInitData != null &&
                (type == null || type != TrackRendererPlugin.Type.Audio)) {
            Log.i(TAG, "Load license with video init data");
            hasData |= load(sessionId, videoInitData, licenseType);
        }

        if (audioInitData != null &&
                (type == null || type == TrackRendererPlugin.Type.Audio)) {
            Log.i(TAG, "Load license with audio init data");
            hasData |= load(sessionId, audioInitData, licenseType);
        }

        // Fallback for audio-only content. Example: with type Video, no video data and audio data
        // present, both earlier branches skip, so this one loads the audio license.
        if (!hasData && videoInitData == null && audioInitData != null) {
            Log.i(TAG, "Load license with audio-only init data");
            hasData = load(sessionId, audioInitData, licenseType);
        }

        if (hasData) {
            Log.i(TAG, "License data loaded");
        }
    }

    @Override
    public synchronized void remove(@NonNull String offlineId) throws Exception {
        DrmKeyStorage drmKeyStorage = getKeyStore().get(offlineId);
        if (drmKeyStorage == null || drmKeyStorage.keySetId == null) {
            throw new IllegalStateException("Cannot find the key for offlineId " + offlineId + " in the KeyStore");
        }

        if (callback == null) {
            throw new IllegalStateException("Internal error: MediaDrmCallback is not initialized");
        }

        ExoMediaDrm.KeyRequest keysRequest = mediaDrm.getKeyRequest(drmKeyStorage.keySetId, null, MediaDrm.KEY_TYPE_RELEASE,
                optionalKeyRequestParameters);
        byte[] response = callback.executeKeyRequest(uuid, keysRequest);
        byte[] bytes = mediaDrm.provideKeyResponse(drmKeyStorage.keySetId, response);
        if (bytes.length == 0) {
            for (DrmSessionWrapper session : sessions.values()) {
                if (session.keySetId != null && Arrays.equals(session.keySetId, drmKeyStorage.keySetId)) {
                    session.setState(DrmSession.STATE_RELEASED);
                    break;
                }
            }
            PlayerSDK.DEFAULT_KEY_STORE.delete(offlineId);
        }
    }

    /**
     * Builds the KeyStore record for a fresh license. When the callback reports the server date of
     * its last request, the server-to-local offset and expiry are saved as well; e.g. server
     * 1,000,000 ms, local 1,000,500 ms and 3600 s remaining give an offset of 500 and an expiry of
     * 1,000,000 + 3,600,000. A missing date or an unparsable duration falls back to a record
     * without timing.
     */
    private DrmKeyStorage getKeyStorage(@NonNull byte[] sessionId, byte[] keySetId) {
        if (callback instanceof LicenseServerTimeProvider) {
            long serverDateMs = ((LicenseServerTimeProvider) callback).getServerDateForLastRequest();
            if (serverDateMs > 0) {
                long currentTimeMs = System.currentTimeMillis();
                long elapsedRealTime = SystemClock.elapsedRealtime();
                long serverToLocalOffset = currentTimeMs - serverDateMs;
                Log.i(TAG, "serverToLocalOffset: " + serverToLocalOffset);
                Map<String, String> keyStatus = mediaDrm.queryKeyStatus(sessionId);
                String licenseDurationString = keyStatus.get("LicenseDurationRemaining");
                if (licenseDurationString != null) {
                    try {
                        long durationRemainingSeconds = Long.parseLong(licenseDurationString);
                        durationRemainingSeconds = maybeUpdateLicenseDurationRemaining(durationRemainingSeconds, keyStatus);
                        long keyValidUntilSeconds;
                        // Values such as the Long.MAX_VALUE produced by
                        // maybeUpdateLicenseDurationRemaining take this branch instead of the
                        // multiplication.
                        if (durationRemainingSeconds >= Long.MAX_VALUE / 1000 + serverDateMs) {
                            // Very large durations are treated as unbounded to avoid overflow.
                            keyValidUntilSeconds = Long.MAX_VALUE;
                        } else {
                            keyValidUntilSeconds = serverDateMs + durationRemainingSeconds * 1000;
                        }
                        return new DrmKeyStorage(keySetId,
                                serverToLocalOffset, keyValidUntilSeconds, currentTimeMs, elapsedRealTime, (byte) 0);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Could not parse LicenseDurationRemaining, " + e);
                    }
                }
            } else {
                Log.i(TAG, "Can't save key timing info, server date: " + serverDateMs);
            }
        }
        // Store the key even if there is no key expiration data.
        return DrmKeyStorage.createWithoutTimingInfo(keySetId);
    }

    /**
     * Workaround to handle license where LicenseDurationRemaining is reported as 0 but
     * it is an offline license with a indefinite validity (not specified).
     */
    private long maybeUpdateLicenseDurationRemaining(long durationSec, @NonNull Map<String, String> keyStatus) {
        // Only an exact 0 together with LicenseType Offline and PlayAllowed true is changed; every
        // other value, including C.TIME_UNSET, passes through unchanged.
        if (durationSec == 0) {
            String licenseType = keyStatus.get("LicenseType");
            if ("Offline".equals(licenseType)) {
                String playAllowed = keyStatus.get("PlayAllowed");
                if (playAllowed != null && Boolean.parseBoolean(playAllowed)) {
                    // Assume an unbounded duration.
                    durationSec = Long.MAX_VALUE;
                    Log.w(TAG, "Updated license duration remaining to " + durationSec);
                }
            }
        }
        return durationSec;
    }

    /**
     * Requests one license synchronously: prepares scheme data, gets a key request, sends it
     * through the callback and provides the response. A failure to store the offline license is
     * only logged; true means a license was received, false that there was no callback or no
     * usable init data. Exceptions from the request propagate to the caller.
     */
    private boolean load(@NonNull byte[] sessionId, DrmInitData drmInitData, int licenseType) throws Exception {
        if (callback == null) {
            Log.e(TAG, "Unable to store offline key: no loader callback specified!");
            return false;
        }
        List<DrmInitData.SchemeData> schemeDatas = prepareSchemeDatas(drmInitData);
        if (schemeDatas.isEmpty()) {
            Log.e(TAG, "Unable to store offline key: no init data found!");
            return false;
        }
        ExoMediaDrm.KeyRequest keyRequest = mediaDrm.getKeyRequest(sessionId, schemeDatas, licenseType, optionalKeyRequestParameters);
        byte[] response = callback.executeKeyRequest(uuid, keyRequest);
        byte[] keySetId = mediaDrm.provideKeyResponse(sessionId, response);
        if (drmEventListener != null) {
            drmEventListener.onLicenseKeysLoaded();
        }
        if (!storeOfflineKey(sessionId, keySetId)) {
            Log.e(TAG, "Failed to store license");
        }
        return true;
    }

    @Nullable
    private UUID[] prepareDefaultKeyIds(@NonNull DrmInitData drmInitData) {
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            if (schemeData.keyIds != null) {
                return schemeData.keyIds;
            }
        }
        return null;
    }

    @NonNull
    private ArrayList<UUID> extractKeyIds(@NonNull List<DrmInitData.SchemeData> schemeDatas) {
        ArrayList<UUID> keys = new ArrayList<>();
        for (DrmInitData.SchemeData schemeData : schemeDatas) {
            UUID keyId = extractKeyId(schemeData);
            if (keyId != null) {
                keys.add(keyId);
            }
        }
        return keys;
    }

    @Nullable
    private UUID extractKeyId(@NonNull DrmInitData.SchemeData schemeData) {
        if (SdkConsts.WIDEVINE_UUID.equals(schemeData.getUuid())) {
            return DrmUtils.getKIDFromWidevineSchemeData(schemeData);
        } else {
            if (SdkConsts.PLAYREADY_UUID.equals(schemeData.getUuid())) {
                return DrmUtils.getKIDFromPlayreadySchemeData(schemeData);
            }
        }
        Log.w(TAG, "Parsing UUID = " + schemeData.getUuid() + " is not supported");
        return null;
    }

    @Nullable
    private DrmInitData.SchemeData buildSchemeDataFromWidevine(@NonNull DrmInitData.SchemeData widevineSchemeData) {
        if (widevineSchemeData.data == null) {
            return null;
        }

        Log.i(TAG, "Using Widevine data to generate header for " + uuid);
        byte[] wvHeader = PsshAtomUtil.parseSchemeSpecificData(widevineSchemeData.data, SdkConsts.WIDEVINE_UUID);
        // Data without a parsable PSSH box is used as the raw header.
        if (wvHeader == null) {
            wvHeader = widevineSchemeData.data;
        }

        String laUrl = drmConfiguration.url;
        DrmInitData.Laurl dashifLaurl = null;
        if (laUrl == null) {
            dashifLaurl = DrmInitData.selectLaurl(widevineSchemeData.dashifLaurls);
            laUrl = dashifLaurl != null ? dashifLaurl.url : null;
        }

        if (laUrl == null) {
            Log.w(TAG, "Unable to create header without url");
            return null;
        }

        byte[] prDrmSchemeData = null;

        if (uuid.equals(SdkConsts.PLAYREADY_UUID)) {
            byte[] prHeader = DrmUtils.generatePlayreadyHeader(wvHeader, laUrl);
            if (prHeader != null) {
                prDrmSchemeData = PsshAtomUtil.buildPsshAtom(SdkConsts.PLAYREADY_UUID, prHeader);
            } else {
                Log.w(TAG, "Unable to create Playready header from Widevine data!");
            }
        } else if (uuid.equals(SdkConsts.WISEPLAY_UUID)) {
            byte[] wpHeader = DrmUtils.generateWiseplayHeader(wvHeader, laUrl);
            if (wpHeader != null) {
                prDrmSchemeData = PsshAtomUtil.buildPsshAtom(SdkConsts.WISEPLAY_UUID, wpHeader);
            } else {
                Log.w(TAG, "Unable to create Wiseplay header from Widevine data!");
            }
        }

        if (prDrmSchemeData != null) {
            DrmInitData.Laurl[] urls = null;
            if (dashifLaurl != null) {
                urls = new DrmInitData.Laurl[]{dashifLaurl};
            }
            return new DrmInitData.SchemeData(uuid, null, widevineSchemeData.mimeType, prDrmSchemeData,
                    null, urls, widevineSchemeData.dashifAuthzurls);
        }
        return null;
    }

    @NonNull
    private List<DrmInitData.SchemeData> prepareSchemeDatas(@NonNull DrmInitData drmInitData) {
        ArrayList<DrmInitData.SchemeData> result = new ArrayList<>();

        // First try to find scheme data matching the UUID
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            if (schemeData.matches(uuid)) {
                result.add(schemeData);
            }
        }

        // If the UUID was not found try to find matching PSSHs and generate standard PSSH from it
        if (result.isEmpty()) {
            // For a WIDEVINE_UUID manager a header is generated from the key ID parsed out of each
            // PLAYREADY_UUID entry; with a DrmTodayConfiguration its merchant and the key bytes
            // are written in, otherwise empty values.
            if (uuid.equals(SdkConsts.WIDEVINE_UUID)) {
                for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                    DrmInitData.SchemeData schemeData = drmInitData.get(i);
                    if (schemeData.matches(SdkConsts.PLAYREADY_UUID)) {
                        if (schemeData.data != null) {
                            // Parse PlayReady and use key id to generate Widevine header
                            UUID keyId = DrmUtils.getKIDFromPlayreadySchemeData(schemeData);
                            Log.i(TAG, "Using PlayReady data to generate Widevine Header for key id: " + keyId);
                            if (keyId != null) {
                                byte[] contentId;
                                if (drmTodayConfiguration != null) {
                                    contentId = DrmUtils.generateWidvineCencHeader(keyId, DrmUtils.getBytes(keyId),
                                            drmTodayConfiguration.merchant, "default");
                                } else {
                                    contentId = DrmUtils.generateWidvineCencHeader(keyId, new byte[0], "", "");
                                }
                                contentId = PsshAtomUtil.buildPsshAtom(SdkConsts.WIDEVINE_UUID, contentId);
                                result.add(new DrmInitData.SchemeData(uuid, schemeData.mimeType, contentId));
                            }
                        }
                    }
                }
            } else if (uuid.equals(SdkConsts.PLAYREADY_UUID) || uuid.equals(SdkConsts.WISEPLAY_UUID)) {
                for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                    DrmInitData.SchemeData schemeData = drmInitData.get(i);
                    if (schemeData.matches(SdkConsts.WIDEVINE_UUID)) {
                        DrmInitData.SchemeData scheme = buildSchemeDataFromWidevine(schemeData);
                        if (scheme != null) {
                            result.add(scheme);
                        }
                    }
                }
            }
        }

        // No valid init data is present
        if (result.isEmpty()) {
            Log.d(TAG, "Unable to prepare scheme init data as it is empty");
            return result;
        }

        // Entries without data are removed. One with key IDs is replaced by a generated PSSH for
        // its first key ID, inserted at the iterator position so the loop does not visit it again;
        // entries that already have data stay as they are.
        if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
            // Filter/prepare init datas for Widevine DRM
            ListIterator<DrmInitData.SchemeData> iterator = result.listIterator();
            while (iterator.hasNext()) {
                DrmInitData.SchemeData schemeData = iterator.next();
                // Widevine requires PSSH boxes.
                // If we have only default keyId generate a pssh box for Widevine
                if (schemeData.data == null) {
                    // Remove scheme data
                    iterator.remove();
                    if (schemeData.keyIds != null && schemeData.keyIds.length != 0) {
                        Log.i(TAG, "Generating Widevine Header for KID: " + schemeData.keyIds[0]);
                        byte[] contentId;
                        if (drmTodayConfiguration != null) {
                            contentId = DrmUtils.generateWidvineCencHeader(schemeData.keyIds[0],
                                    DrmUtils.getBytes(schemeData.keyIds[0]), drmTodayConfiguration.merchant, "default");
                        } else {
                            contentId = DrmUtils.generateWidvineCencHeader(schemeData.keyIds[0], new byte[0], "", "");
                        }

                        contentId = PsshAtomUtil.buildPsshAtom(SdkConsts.WIDEVINE_UUID, contentId);
                        schemeData = new DrmInitData.SchemeData(uuid, null,
                                MimeTypes.VIDEO_MP4, contentId, schemeData.keyIds, schemeData.dashifLaurls, schemeData.dashifAuthzurls);
                    }
                    if (schemeData.data != null) {
                        iterator.add(schemeData);
                    }
                }
            }
        }

        // No valid init data is present
        if (result.isEmpty()) {
            Log.d(TAG, "Unable to prepare scheme init data as it is empty");
            return result;
        }

        // Below API 21, pass Widevine data without the PSSH box.
        if (Util.SDK_INT < 21 && SdkConsts.WIDEVINE_UUID.equals(uuid)) {
            ListIterator<DrmInitData.SchemeData> iterator = result.listIterator();
            while (iterator.hasNext()) {
                DrmInitData.SchemeData schemeData = iterator.next();
                // Entries whose data is not a WIDEVINE_UUID PSSH box stay untouched; replacements
                // keep only UUID, MIME type and payload, dropping key IDs and license URLs.
                byte[] WIDEVINE_PSSH_BOX = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkConsts.WIDEVINE_UUID);
                if (WIDEVINE_PSSH_BOX != null) {
                    iterator.remove();
                    iterator.add(new DrmInitData.SchemeData(uuid, schemeData.mimeType, WIDEVINE_PSSH_BOX));
                }
            }
        }

        // Amazon Fire TV devices get PlayReady data without the PSSH box.
        if (SdkConsts.PLAYREADY_UUID.equals(uuid) && Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
            ListIterator<DrmInitData.SchemeData> iterator = result.listIterator();
            while (iterator.hasNext()) {
                DrmInitData.SchemeData schemeData = iterator.next();
                byte[] data = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkConsts.PLAYREADY_UUID);
                if (data != null) {
                    iterator.remove();
                    iterator.add(new DrmInitData.SchemeData(uuid, schemeData.mimeType, data));
                }
            }
        }

        // Some debug logging
        if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
            for (DrmInitData.SchemeData schemeData : result) {
                if (schemeData.data != null) {
                    UUID keyId = DrmUtils.getKIDFromWidevineSchemeData(schemeData);
                    if (keyId == null) {
                        Log.w(TAG, "Unable to extract KID from Widevine header!");
                    } else {
                        Log.i(TAG, "Widevine KID: " + keyId);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Opens a MediaDrm session for the wrapper, creates its crypto config, makes it the current
     * sessionId and moves it to STATE_OPENED before asking for keys. NotProvisionedException
     * leaves it in STATE_OPENING and starts provisioning when allowed; after provisioning
     * postKeyRequest() reopens it with provisioning disallowed, so a second failure becomes an
     * error instead of a loop.
     */
    private void openInternal(boolean allowProvisioning, @NonNull DrmSessionWrapper session) {
        Log.d(TAG, "Opening session, allow provisioning = " + allowProvisioning);
        try {
            byte[] sessionId = openDrmSession();
            session.drmData.sessionId = sessionId;
            session.frameworkCryptoConfig = mediaDrm.createCryptoConfig(sessionId);
            this.sessionId = sessionId;
            session.setState(DrmSession.STATE_OPENED);
            postKeyRequest(session, optionalKeyRequestParameters);
        } catch (Exception e) {
            if (e instanceof NotProvisionedException) {
                if (allowProvisioning) {
                    session.setState(DrmSession.STATE_OPENING);
                    postProvisionRequest();
                } else {
                    session.setState(DrmSession.STATE_ERROR);
                    onError(e);
                }
            } else {
                session.setState(DrmSession.STATE_ERROR);
                onError(e);
            }
        }
    }

    @NonNull
    private byte[] openDrmSession() throws NotProvisionedException, BranovexMediaDrm.BranovexMediaDrmException {
        openSessionCounter++;
        byte[] sessionId;
        try {
            sessionId = mediaDrm.openSession();
        } catch (Exception exception) {
            if (exception instanceof NotProvisionedException) {
                throw (NotProvisionedException) exception;
            }
            throw new BranovexMediaDrm.BranovexMediaDrmException(0, exception);
        }
        Log.d(TAG, "Opened session with id = " + DrmUtils.bytesToString(sessionId) + ", total opened sessions = " + openSessionCounter);
        return sessionId;
    }

    /**
     * Closes one MediaDrm session, synchronously or not, and forgets the current sessionId and the
     * placeholder session when they hold this ID. Renewal rotation uses the synchronous form;
     * close and closeUnusedSessions use the asynchronous one.
     */
    private void closeDrmSession(byte[] sessionId, boolean sync) {
        openSessionCounter--;
        if (Arrays.equals(this.sessionId, sessionId)) {
            this.sessionId = null;
        }
        if (placeholderSession instanceof DrmSessionWrapper &&
                Arrays.equals(sessionId, ((DrmSessionWrapper) placeholderSession).drmData.sessionId)) {
            Log.d(TAG, "Release placeholder session");
            placeholderSession = null;
        }
        if (sync) {
            mediaDrm.closeSessionSync(sessionId);
            Log.d(TAG, "Closed DRM session (sync) " + DrmUtils.bytesToString(sessionId) + " Open sessions: " + openSessionCounter);
        } else {
            mediaDrm.closeSession(sessionId);
            Log.d(TAG, "Closed DRM session (async) " + DrmUtils.bytesToString(sessionId) + " Open sessions: " + openSessionCounter);
        }
    }

    /**
     * Starts provisioning through ProvisioningManager. Results go to the playback looper as
     * MSG_PROVISION, and only while its thread is alive. Errors other than code 8 are retried
     * after the provisioning counter's delay through MSG_RETRY_PROVISION until the counter returns
     * -1; allowProvisioning is already true again by then, so the retry can run.
     */
    private void postProvisionRequest() {
        if (!allowProvisioning) {
            return;
        }
        allowProvisioning = false;
        ProvisioningManager.sendProvisionRequest(uuid, mediaDrm, callback,
                new ProvisioningManager.ProvisionedCallback() {
                    @Override
                    public void onError(ProvisioningManager.ProvisionException e) {
                        allowProvisioning = true;

                        DrmTodayException exception = e != null ? Validate.instanceOf(e.getCause(), DrmTodayException.class) : null;
                        // Error code 8: no retry
                        if (exception != null && exception.getErrorCode() == 8) {
                            if (playbackLooper.getThread().isAlive()) {
                                postResponseHandler.obtainMessage(MSG_PROVISION, e).sendToTarget();
                            }
                        } else {
                            long delay = provisioningRetryCounter.attempt();
                            if (delay != -1L) {
                                Message message = postResponseHandler.obtainMessage(MSG_RETRY_PROVISION);
                                postResponseHandler.sendMessageDelayed(message, delay);
                            } else if (playbackLooper.getThread().isAlive()) {
                                postResponseHandler.obtainMessage(MSG_PROVISION, e).sendToTarget();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Object response) {
                        if (playbackLooper.getThread().isAlive()) {
                            postResponseHandler.obtainMessage(MSG_PROVISION, response).sendToTarget();
                        }
                    }
                });
    }

    /**
     * Runs on the playback looper. A null response only resumes key requests; an Exception puts
     * every session into error; bytes are handed to MediaDrm, then all waiting sessions request
     * keys. An exception while providing puts every session into error, a DeniedByServerException
     * as a ProvisionException.
     */
    private void onProvisionResponse(Object response) {
        if (response == null) {
            postKeyRequest();
            return;
        }
        if (response instanceof Exception) {
            for (DrmSessionWrapper session : sessions.values()) {
                session.setState(DrmSession.STATE_ERROR);
            }
            onError((Exception) response);
            return;
        }
        try {
            mediaDrm.provideProvisionResponse((byte[]) response);
            postKeyRequest();
        } catch (Exception exception) {
            if (exception instanceof DeniedByServerException) {
                for (DrmSessionWrapper session : sessions.values()) {
                    session.setState(DrmSession.STATE_ERROR);
                }
                onError(new ProvisioningManager.ProvisionException(exception));
            } else {
                for (DrmSessionWrapper session : sessions.values()) {
                    session.setState(DrmSession.STATE_ERROR);
                }
                onError(exception);
            }
        }
    }

    /**
     * Placeholders never request keys. A stored offline license is restored instead when possible;
     * otherwise the key request is built on this thread and queued to the request thread as
     * MSG_KEYS. Keys not yet Usable become Waiting, so keys that still work keep working during a
     * renewal.
     */
    private void postKeyRequest(@NonNull DrmSessionWrapper session, HashMap<String, String> optionalKeyRequestParameters) {
        if (session.isPlaceholder()) { // Do not fetch licence for placeholder
            return;
        }
        try {
            if (!session.disableRestoringOfflineKey && maybeRestoreOfflineKey(session)) {
                return;
            }
            int licenseType = isOfflineSupported() ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING;

            RequestWrapper wrapper = RequestWrapper.createKeyRequest(mediaDrm, session, licenseType, optionalKeyRequestParameters);
            postRequestHandler.obtainMessage(MSG_KEYS, wrapper).sendToTarget();
            session.setAllKeyIdsToStatus(KeyStatus.Waiting, KeyStatus.Usable);
        } catch (Exception e) {
            onKeysError(e, session);
        }
    }

    /**
     * Resumes every session after provisioning or a key-required event. Sessions still opening
     * either request keys or are reopened without provisioning; sessions with keys request a new
     * license and drop the supported-key list of the old one. Sessions in other states are left
     * alone.
     */
    private void postKeyRequest() {
        for (DrmSessionWrapper session : sessions.values()) {
            if (session.getState() == DrmSession.STATE_OPENING) {
                if (session.drmData.sessionId != null) {
                    postKeyRequest(session, optionalKeyRequestParameters);
                } else {
                    openInternal(false, session);
                }
            } else if (session.getState() == DrmSession.STATE_OPENED_WITH_KEYS) {
                Log.i(TAG, "Requesting license after license renewal");
                if (session.drmData.supportedKeyIds != null) {
                    Log.d(TAG, "Clear supported KIDs for existing session");
                    session.drmData.supportedKeyIds.clear();
                }
                if (session.drmData.sessionId != null) {
                    postKeyRequest(session, optionalKeyRequestParameters);
                } else {
                    openInternal(false, session);
                }
            }
        }
    }

    /**
     * True means the keys for the configured offlineId are already in this session or were
     * restored now; false means a network request is needed. Restoring sets the key set ID and
     * STATE_OPENED_WITH_KEYS, reports the HDCP level and the loaded keys, and marks keys Usable
     * itself when CDM key status is off. A failing restoreKeys is logged and falls back to a
     * request.
     */
    private boolean maybeRestoreOfflineKey(@NonNull DrmSessionWrapper session) {
        if (!isOfflineSupported()) {
            return false;
        }
        if (drmConfiguration != null &&
                (session.restoredOfflineId != null && session.restoredOfflineId.equals(drmConfiguration.offlineId))) {
            // keys already restored for the session
            return true;
        }

        DrmKeyStorage drmKeyStorage = getKeyStore().get(drmConfiguration.offlineId);
        if (drmKeyStorage == null) {
            return false;
        }
        if (session.drmData.sessionId == null) {
            return false;
        }
        try {
            if (drmHdcpListener != null) {
                drmHdcpListener.onLevelChanged(getHdcpLevel());
            }
            mediaDrm.restoreKeys(session.drmData.sessionId, drmKeyStorage.keySetId);
            session.keySetId = drmKeyStorage.keySetId;
            session.restoredOfflineId = drmConfiguration.offlineId;
            session.setState(DrmSession.STATE_OPENED_WITH_KEYS);
            if (!CDM_KEY_STATUS_ENABLED) {
                session.setAllKeyIdsToStatus(KeyStatus.Usable);
            }
            Log.d(TAG, "Restored keys for " + drmConfiguration.offlineId);
            Map<String, String> keyStatus = mediaDrm.queryKeyStatus(session.drmData.sessionId);
            for (Map.Entry<String, String> entry : keyStatus.entrySet()) {
                Log.i(TAG, "License Key Status for restored Offline License: " + entry.getKey() + " -> " + entry.getValue());
            }
            if (drmEventListener != null) {
                drmEventListener.onLicenseKeysLoaded();
            }
            return true;
        } catch (Exception error) {
            Log.e(TAG, "Error while restoring keys: ", error);
        }
        return false;
    }

    /**
     * Offline licenses need a configuration with a non-empty offlineId and an available KeyStore;
     * this decides between KEY_TYPE_OFFLINE and KEY_TYPE_STREAMING for every request.
     */
    private boolean isOfflineSupported() {
        return drmConfiguration != null &&
                drmConfiguration.offlineId != null &&
                !drmConfiguration.offlineId.isEmpty() &&
                getKeyStore() != null;
    }

    /**
     * Runs on the playback looper with the result from the request thread. It ignores responses
     * after close or for released sessions and routes failures to onKeysError. Otherwise it
     * provides the response, marks the session as having keys, stores an offline license when
     * configured and updates key statuses.
     */
    private synchronized void onKeyResponse(RequestWrapper request) {
        if (mediaDrm == null) {
            return;
        }
        if (request.drmSessionWrapper.getState() == DrmSession.STATE_RELEASED) {
            // Ignore response if the session is closed.
            Log.d(TAG, "Ignore response for the released session");
            return;
        }
        if (request.responseData instanceof Exception) {
            onKeysError((Exception) request.responseData, request.drmSessionWrapper);
            return;
        }
        try {
            byte[] keySetId = mediaDrm.provideKeyResponse(request.drmSessionWrapper.drmData.sessionId, (byte[]) request.responseData);
            request.drmSessionWrapper.setState(DrmSession.STATE_OPENED_WITH_KEYS);
            Log.d(TAG, "Received Key-Response for session " + DrmUtils.bytesToString(request.drmSessionWrapper.drmData.sessionId));
            if (drmHdcpListener != null) {
                drmHdcpListener.onLevelChanged(getHdcpLevel());
            }
            if (isOfflineSupported()) {
                Log.i(TAG, "Offline storage requested. Trying to store license.");
                if (request.drmSessionWrapper.drmData.sessionId == null) {
                    Log.e(TAG, "Error to store license: no sessionId");
                } else if (!storeOfflineKey(request.drmSessionWrapper.drmData.sessionId, keySetId)) {
                    Log.e(TAG, "Failed to store license");
                }
            }
            // The first response of a prefetched session clears its prefetching flag, which lets
            // closeUnusedSessions close it later; only responses that were not prefetches become
            // the manager's current sessionId.
            boolean prefetching = request.drmSessionWrapper.drmData.prefetching.getAndSet(false);
            if (!prefetching) {
                sessionId = request.drmSessionWrapper.drmData.sessionId;
            }
            if (request.drmSessionWrapper.drmData.sessionId != null) {
                Map<String, String> keyStatus = mediaDrm.queryKeyStatus(request.drmSessionWrapper.drmData.sessionId);
                for (Map.Entry<String, String> entry : keyStatus.entrySet()) {
                    Log.i(TAG, "License Key Status: " + entry.getKey() + " -> " + entry.getValue());
                }
            } else {
                Log.e(TAG, "License Key Status: no sessionId");
            }

            if (drmEventListener != null) {
                drmEventListener.onLicenseKeysLoaded();
            }

            // Without CDM status events, the keys the callback reported as supported become Usable
            // and the rest NotFound; with no such list every key becomes Usable.
            if (!CDM_KEY_STATUS_ENABLED) {
                if (request.drmSessionWrapper.drmData.supportedKeyIds != null &&
                        !request.drmSessionWrapper.drmData.supportedKeyIds.isEmpty()) {
                    request.drmSessionWrapper.setKeyIdsToStatus(request.drmSessionWrapper.drmData.supportedKeyIds,
                            KeyStatus.Usable, KeyStatus.NotFound);
                } else {
                    request.drmSessionWrapper.setAllKeyIdsToStatus(KeyStatus.Usable);
                }
            }

        } catch (Exception e) {
            onKeysError(e, request.drmSessionWrapper);
        }
    }

    /**
     * Close sessions that are not referenced by external clients.
     */
    private void closeUnusedSessions() {
        // Removing through the entry iterator is allowed by ConcurrentHashMap during iteration. A
        // session goes when its refCount is zero and it is not yet released; a prefetched session
        // with no reference stays.
        Iterator<Map.Entry<DrmInitData, DrmSessionWrapper>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            DrmSessionWrapper session = iterator.next().getValue();
            if (session.getState() != DrmSession.STATE_RELEASED && session.released()) {
                if (!session.drmData.prefetching.get()) { // Never close prefetched sessions
                    Log.d(TAG, "Remove session =  " + DrmUtils.bytesToString(session.drmData.sessionId) + ", state = " + session.getState());
                    session.setState(DrmSession.STATE_RELEASED);
                    iterator.remove();
                    closeDrmSession(session.drmData.sessionId, false);
                    if (session instanceof RenewableDrmSession) {
                        ((RenewableDrmSession) session).closeRenewalSessions();
                    }
                }
            }
        }
    }

    /**
     * Saves the key set ID under the configured offlineId, with timing info from getKeyStorage. It
     * refuses a null key set, a setup without offline support, or for WIDEVINE_UUID a license
     * whose PersistAllowed status is present and not True.
     */
    private boolean storeOfflineKey(@NonNull byte[] sessionId, @NonNull byte[] keySetId) {
        if (keySetId == null) {
            Log.e(TAG, "Unable to store offline key: no keySetID");
            return false;
        }
        if (!isOfflineSupported()) {
            String offlineId = drmConfiguration != null && drmConfiguration.offlineId != null ? drmConfiguration.offlineId : "<not-specified>";
            String keyStoreResult = getKeyStore() != null ? "yes" : "no";
            Log.e(TAG, "Unable to store offline key: no offline storage supported! Offline ID: "
                    + offlineId + " KeyStore: " + keyStoreResult);
            return false;
        }
        if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
            Map<String, String> status = mediaDrm.queryKeyStatus(sessionId);
            // If PersistAllowed is present and false, do not offline persist key
            if (status.containsKey("PersistAllowed") && !status.get("PersistAllowed").equalsIgnoreCase("True")) {
                Log.e(TAG, "Unable to store offline key: Widevine license does not permit storage!");
                return false;
            }
        }
        addToKeyStore(getKeyStorage(sessionId, keySetId));
        Map<String, String> keyStatus = mediaDrm.queryKeyStatus(sessionId);
        for (Map.Entry<String, String> entry : keyStatus.entrySet()) {
            Log.i(TAG, "License Key Status for stored License: " + entry.getKey() + " -> " + entry.getValue());
        }
        return true;
    }

    private KeyStore  getKeyStore() {
        // Always the SDK-wide DEFAULT_KEY_STORE, read again on each call; callers that check for
        // null treat it as optional.
        return PlayerSDK.DEFAULT_KEY_STORE;
    }

    private void addToKeyStore(DrmKeyStorage drmKeyStorage) {
        Log.d(TAG, "Storing keySetId for " + drmConfiguration.offlineId);
        getKeyStore().add(drmConfiguration.offlineId, drmKeyStorage);
    }

    /**
     * NotProvisionedException sends the session back to STATE_OPENING and starts provisioning,
     * after which postKeyRequest() retries it; any other error is final for that session and
     * becomes the manager error.
     */
    private void onKeysError(Exception e, DrmSessionWrapper session) {
        if (e instanceof NotProvisionedException) {
            session.setState(DrmSession.STATE_OPENING);
            postProvisionRequest();
        } else {
            session.setState(DrmSession.STATE_ERROR);
            onError(e);
        }
    }

    /**
     * Wraps the exception with the fixed code 6000 and replaces any earlier error.
     */
    private void onError(Exception e) {
        synchronized (this) {
            lastException = new DrmSession.DrmSessionException(e, 6000);
        }
    }

    private void onError(DrmSession.DrmSessionException e) {
        synchronized (this) {
            lastException = e;
        }
    }

    /**
     * Swaps in a new configuration and tells the callback when it listens for changes; offlineId,
     * the renewal threshold and offline decisions use the new values from then on.
     */
    void updateConfig(@NonNull DrmConfiguration drmConfiguration) {
        this.drmConfiguration = drmConfiguration;
        if (callback instanceof DrmConfigurationListener) {
            ((DrmConfigurationListener) callback).onDrmConfigurationChanged(this.drmConfiguration);
        }
    }

    @NonNull
    KeyStatus getVideoDrmKeyStatus(@NonNull VideoTrackQuality videoTrackQuality) {
        return getVideoDrmKeyStatus(videoTrackQuality.getDrmInitData());
    }

    @NonNull
    KeyStatus getVideoDrmKeyStatus(@NonNull Format format) {
        return getVideoDrmKeyStatus(format.drmInitData);
    }

    /**
     * Finds the first key ID of the format, from common PSSH default IDs or else parsed from the
     * scheme data of this or the other scheme, and looks it up in every session not released. A
     * video session's status wins; an audio session's status counts only for a manager of type
     * Other; otherwise the result is Unknown.
     */
    @NonNull
    private KeyStatus getVideoDrmKeyStatus(@Nullable DrmInitData drmInitData) {
        if (drmInitData == null) {
            return KeyStatus.Unknown;
        }

        UUID firstKey = null;
        DrmInitData.SchemeData schemeData = DrmUtils.getFirstSchemeDataByUuid(drmInitData, SdkConsts.COMMON_PSSH_UUID);
        if (schemeData != null && schemeData.keyIds != null && schemeData.keyIds.length > 0) {
            firstKey = schemeData.keyIds[0];
        }

        if (firstKey == null) {
            if (SdkConsts.WIDEVINE_UUID.equals(uuid)) {
                schemeData = DrmUtils.getFirstSchemeDataByUuid(drmInitData, SdkConsts.WIDEVINE_UUID);
                if (schemeData != null) {
                    firstKey = DrmUtils.getKIDFromWidevineSchemeData(schemeData);
                } else {
                    schemeData = DrmUtils.getFirstSchemeDataByUuid(drmInitData, SdkConsts.PLAYREADY_UUID);
                    if (schemeData != null) {
                        firstKey = DrmUtils.getKIDFromPlayreadySchemeData(schemeData);
                    }
                }
            } else if (SdkConsts.PLAYREADY_UUID.equals(uuid)) {
                schemeData = DrmUtils.getFirstSchemeDataByUuid(drmInitData, SdkConsts.PLAYREADY_UUID);
                if (schemeData != null) {
                    firstKey = DrmUtils.getKIDFromPlayreadySchemeData(schemeData);
                } else {
                    schemeData = DrmUtils.getFirstSchemeDataByUuid(drmInitData, SdkConsts.WIDEVINE_UUID);
                    if (schemeData != null) {
                        firstKey = DrmUtils.getKIDFromWidevineSchemeData(schemeData);
                    }
                }
            }
        }

        if (firstKey == null) {
            return KeyStatus.Unknown;
        }

        KeyStatus audioStatus = null;
        KeyStatus videoStatus = null;
        for (DrmSessionWrapper session : sessions.values()) {
            if (session.getState() != DrmSession.STATE_RELEASED) {
                KeyStatus sessionStatus = session.getKeyStatus(firstKey);
                if (sessionStatus != null) {
                    if (session.drmData.trackType == C.TRACK_TYPE_AUDIO) {
                        audioStatus = sessionStatus;
                    } else if (session.drmData.trackType == C.TRACK_TYPE_VIDEO) {
                        videoStatus = sessionStatus;
                    }
                }
            }
        }
        if (videoStatus != null) {
            return videoStatus;
        }
        if (audioStatus != null && getTrackType() == TrackRendererPlugin.Type.Other) {
            return audioStatus;
        }
        return KeyStatus.Unknown;
    }

    //##### Factory methods ######

    @NonNull
    public static BranovexDrmSessionManager newWidevineInstance(DrmConfiguration drmConfiguration, TrackRendererPlugin.Type type,
                                                                @Nullable DrmEventListener drmEventListener,
                                                                @Nullable DrmHdcpListener drmHdcpListener,
                                                                @Nullable ConfigurationProvider configurationProvider,
                                                                @Nullable SSLSocketFactory sslSocketFactory,
                                                                @NonNull DataSourceFactory dataSourceFactory,
                                                                @NonNull NetworkConfiguration networkConfiguration,
                                                                @NonNull List<RequestModifier> requestModifiers,
                                                                @NonNull List<ResponseModifier> responseModifiers)
            throws UnsupportedDrmException {
        // The factories pass no optional key request parameters; the UUID alone selects the
        // callback variant in the constructor.
        return new BranovexDrmSessionManager(SdkConsts.WIDEVINE_UUID, drmConfiguration, null, type,
                drmEventListener, drmHdcpListener, configurationProvider, sslSocketFactory, dataSourceFactory,
                networkConfiguration, requestModifiers, responseModifiers);
    }

    @NonNull
    public static BranovexDrmSessionManager newWiseplayInstance(DrmConfiguration drmConfiguration, TrackRendererPlugin.Type type,
                                                                @Nullable DrmEventListener drmEventListener,
                                                                @Nullable DrmHdcpListener drmHdcpListener,
                                                                @Nullable ConfigurationProvider configurationProvider,
                                                                @Nullable SSLSocketFactory sslSocketFactory,
                                                                @NonNull DataSourceFactory dataSourceFactory,
                                                                @NonNull NetworkConfiguration networkConfiguration,
                                                                @NonNull List<RequestModifier> requestModifiers,
                                                                @NonNull List<ResponseModifier> responseModifiers)
            throws UnsupportedDrmException {
        return new BranovexDrmSessionManager(SdkConsts.WISEPLAY_UUID, drmConfiguration, null, type,
                drmEventListener, drmHdcpListener, configurationProvider, sslSocketFactory, dataSourceFactory,
                networkConfiguration, requestModifiers, responseModifiers);
    }


    @NonNull
    public static BranovexDrmSessionManager newPlayreadyInstance(DrmConfiguration drmConfiguration, TrackRendererPlugin.Type type,
                                                                 @Nullable DrmEventListener drmEventListener,
                                                                 @Nullable DrmHdcpListener drmHdcpListener,
                                                                 @Nullable ConfigurationProvider configurationProvider,
                                                                 @Nullable SSLSocketFactory sslSocketFactory,
                                                                 @NonNull DataSourceFactory dataSourceFactory,
                                                                 @NonNull NetworkConfiguration networkConfiguration,
                                                                 @NonNull List<RequestModifier> requestModifiers,
                                                                 @NonNull List<ResponseModifier> responseModifiers)
            throws UnsupportedDrmException {
        return new BranovexDrmSessionManager(SdkConsts.PLAYREADY_UUID, drmConfiguration, null, type,
                drmEventListener, drmHdcpListener, configurationProvider, sslSocketFactory, dataSourceFactory,
                networkConfiguration, requestModifiers, responseModifiers);
    }

    /**
     * Carries one key request from the playback thread to the request thread and back.
     * responseData is filled on the request thread with the response bytes or the Exception, and
     * the same wrapper is queued again on retry.
     */
    private static class RequestWrapper {

        final ExoMediaDrm.KeyRequest keyRequest;
        final DrmSessionWrapper drmSessionWrapper;
        final HashMap<String, String> optionalKeyRequestParameters;
        final int keyType;

        Object responseData;

        private RequestWrapper(ExoMediaDrm.KeyRequest keyRequest, DrmSessionWrapper drmSessionWrapper,
                               HashMap<String, String> optionalKeyRequestParameters, int keyType) {
            this.keyRequest = keyRequest;
            this.drmSessionWrapper = drmSessionWrapper;
            this.optionalKeyRequestParameters = optionalKeyRequestParameters;
            this.keyType = keyType;
        }

        /**
         * Builds the MediaDrm key request on the calling thread, so NotProvisionedException
         * reaches postKeyRequest before anything is queued.
         */
        static RequestWrapper createKeyRequest(BranovexMediaDrm mediaDrm, DrmSessionWrapper sessionWrapper,
                                               int keyType, HashMap<String, String> optionalKeyRequestParameters)
                throws NotProvisionedException {
            ExoMediaDrm.KeyRequest keysRequest = mediaDrm.getKeyRequest(sessionWrapper.drmData.sessionId, sessionWrapper.drmData.schemeDatas,
                    keyType, optionalKeyRequestParameters);
            return new RequestWrapper(keysRequest, sessionWrapper, optionalKeyRequestParameters, keyType);
        }
    }

    /**
     * Returns a session fixed in STATE_ERROR, so getSession can answer with an error object
     * instead of throwing or returning null.
     */
    @NonNull
    private ErrorStateDrmSessionWrapper createDrmSession(@NonNull Exception error) {
        return new ErrorStateDrmSessionWrapper(error);
    }

    /**
     * Session that is in error state. Used if session creation fails.
     *
     * @see #createDrmSession(Exception)
     */
    final class ErrorStateDrmSessionWrapper extends DrmSession {

        /**
         * The wrapped error uses the same code 6000 as onError. Acquire and release do nothing, so
         * its reference count plays no role.
         */
        @NonNull
        final DrmSession.DrmSessionException error;

        ErrorStateDrmSessionWrapper(@NonNull Exception error) {
            this.error = new DrmSession.DrmSessionException(error, 6000);
        }

        @Override
        public @NonNull UUID getSchemeUuid() {
            return uuid;
        }

        @Override
        public void acquire(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        }

        @Override
        public void release(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        }

        @Override
        public @Nullable CryptoConfig getCryptoConfig() {
            return null;
        }

        @Override
        public boolean canHandleCryptoException(int trackType, @NonNull MediaCodec.CryptoException exception,
                                                @NonNull byte[] keyId) {
            return false;
        }

        @Override
        public int getState() {
            return STATE_ERROR;
        }

        @NonNull
        @Override
        public DrmSession.DrmSessionException getError() {
            return error;
        }

        @Override
        public Map<String, String> queryKeyStatus() {
            return null;
        }

        @Override
        public byte[] getOfflineLicenseKeySetId() {
            return null;
        }

        @Override
        public boolean requiresSecureDecoder(@NonNull String mimeType) {
            return false;
        }
    }

    /**
     * Represents DRM session.
     */
    class DrmSessionWrapper extends DrmSession {

        /**
         * Session tracked by the manager: drmData holds the MediaDrm ID, state and prepared scheme
         * data, while the wrapper adds reference counting, per-key status and grouping.
         */
        @NonNull
        final DrmData drmData;
        @Nullable
        final UUID[] defaultKeyIds;
        @Nullable
        FrameworkCryptoConfig frameworkCryptoConfig;
        /**
         * Set on renewal sessions so they fetch a fresh license instead of restoring the stored
         * offline one.
         */
        boolean disableRestoringOfflineKey;
        boolean disableSchemeDataSupport;
        @Nullable
        DrmSessionStateListener drmSessionStateListener;
        /**
         * Count of acquire minus release calls; at zero closeUnusedSessions closes the session
         * unless it is still prefetching.
         */
        int refCount;
        final boolean placeholder;
        /**
         * Set by discard; canReuseSession then opens a new session instead of reusing this one.
         */
        boolean discarded;
        /** The time when {@link KeyStatus#OutputNotAllowed} was received. */
        long outputNotAllowedTimestampMs;
        /**
         * Key whose OutputNotAllowed timeout is running; only queries for this key advance or
         * clear the timer.
         */
        @Nullable
        byte[] keyIdForOutputNotAllowed;
        /**
         * Group found from the first key ID when key grouping is on; later init data of the same
         * group is matched to this session through it.
         */
        @Nullable
        Object groupId;
        /**
         * Key set of a restored offline license; remove uses it to find the session to release.
         */
        @Nullable
        byte[] keySetId;

        /**
         * Per-key status reported to the player; filled with Unknown entries on creation and
         * cleared on release.
         */
        @NonNull
        final Map<UUID, KeyStatus> keyIdToStatus;
        @Nullable
        String restoredOfflineId;

        /**
         * Seeds key IDs from default IDs or parsed PSSH data, then with key grouping adds every
         * key of the group of the first key in the map; with several keys, HashMap order decides
         * which one that is.
         */
        DrmSessionWrapper(@NonNull DrmData drmData, @Nullable UUID[] defaultKeyIds,
                          @Nullable DrmSessionStateListener drmSessionStateListener, boolean placeholder) {
            this.drmData = drmData;
            this.defaultKeyIds = defaultKeyIds;
            this.drmSessionStateListener = drmSessionStateListener;
            this.placeholder = placeholder;

            keyIdToStatus = new HashMap<>();
            addKeyIdsFromDrmData();

            if (isKeyGrouping && !keyIdToStatus.isEmpty()) {
                UUID firstKey = keyIdToStatus.keySet().iterator().next();
                groupId = findGroupId(firstKey);
                addKeyIdsFromGroup();
            }

            if (drmEventListener != null) {
                drmEventListener.onLicenseKeysChanged();
            }

            if (DEBUG) {
                logInfo();
            }
        }

        @Nullable
        KeyStatus getKeyStatus(@NonNull UUID sample) {
            return keyIdToStatus.get(sample);
        }

        /**
         * Arrays.equals treats two null IDs as equal, so a session not yet opened matches a null
         * ID.
         */
        boolean containsSessionId(@NonNull byte[] sessionId) {
            return Arrays.equals(drmData.sessionId, sessionId);
        }

        /**
         * Session-ID-aware form used by the key-status listener; this class ignores the ID, while
         * RenewableDrmSession uses it to route the update to the right sub-session.
         */
        void setKeyIdsToStatus(@NonNull byte[] sessionId, @NonNull List<ExoMediaDrm.KeyStatus> keyStatuses,
                               @NonNull KeyStatus ifNotPresent) {
            setKeyIdsToStatus(keyStatuses, ifNotPresent);
        }

        /**
         * Marks every known key ifNotPresentStatus, then the targets ifPresentStatus, adding
         * targets not seen before. Example: known keys A and B with targets [B, C], Usable and
         * NotFound give A NotFound, B Usable and C Usable.
         */
        synchronized void setKeyIdsToStatus(@NonNull List<UUID> targets, @NonNull KeyStatus ifPresentStatus,
                                            @NonNull KeyStatus ifNotPresentStatus) {
            for (Map.Entry<UUID, KeyStatus> entry : keyIdToStatus.entrySet()) {
                entry.setValue(ifNotPresentStatus);
            }
            for (UUID uuid : targets) {
                keyIdToStatus.put(uuid, ifPresentStatus);
            }
            if (drmEventListener != null) {
                drmEventListener.onLicenseKeysChanged();
            }

            if (DEBUG) {
                logInfo();
            }
        }

        /**
         * Same pattern for CDM key statuses: keys absent from the event get ifNotPresentStatus,
         * listed keys get their mapped status, and new key IDs are added.
         */
        synchronized void setKeyIdsToStatus(@NonNull List<ExoMediaDrm.KeyStatus> keyStatuses, @NonNull KeyStatus ifNotPresentStatus) {
            for (Map.Entry<UUID, KeyStatus> entry : keyIdToStatus.entrySet()) {
                entry.setValue(ifNotPresentStatus);
            }
            for (ExoMediaDrm.KeyStatus offlineKeyStatus : keyStatuses) {
                keyIdToStatus.put(DrmUtils.createUuid(offlineKeyStatus.getKeyId()),
                        fromExoMediaDrm(offlineKeyStatus.getStatusCode()));
            }
            if (drmEventListener != null) {
                drmEventListener.onLicenseKeysChanged();
            }

            if (DEBUG) {
                logInfo();
            }
        }

        synchronized void setAllKeyIdsToStatus(@NonNull KeyStatus keyStatus) {
            for (Map.Entry<UUID, KeyStatus> entry : keyIdToStatus.entrySet()) {
                entry.setValue(keyStatus);
            }
            if (drmEventListener != null) {
                drmEventListener.onLicenseKeysChanged();
            }

            if (DEBUG) {
                logInfo();
            }
        }

        /**
         * Keys already equal to ifNotEqual are skipped; postKeyRequest uses this to set Waiting
         * without touching Usable keys.
         */
        synchronized void setAllKeyIdsToStatus(@NonNull KeyStatus keyStatus, @NonNull KeyStatus ifNotEqual) {
            for (Map.Entry<UUID, KeyStatus> entry : keyIdToStatus.entrySet()) {
                if (entry.getValue() != ifNotEqual) {
                    entry.setValue(keyStatus);
                }
            }
            if (drmEventListener != null) {
                drmEventListener.onLicenseKeysChanged();
            }

            if (DEBUG) {
                logInfo();
            }
        }

        @NonNull
        private KeyStatus fromExoMediaDrm(int status) {
            switch (status) {
                case MediaDrm.KeyStatus.STATUS_USABLE:
                    return KeyStatus.Usable;
                case MediaDrm.KeyStatus.STATUS_EXPIRED:
                    return KeyStatus.Invalid;
                case MediaDrm.KeyStatus.STATUS_OUTPUT_NOT_ALLOWED:
                    return KeyStatus.OutputNotAllowed;
                case MediaDrm.KeyStatus.STATUS_PENDING:
                    return KeyStatus.Invalid;
                case MediaDrm.KeyStatus.STATUS_INTERNAL_ERROR:
                default:
                    return KeyStatus.Invalid;
            }
        }

        void logInfo() {
            Log.d(TAG, "> SESSION" + System.lineSeparator() +
                    " sessionId = " + DrmUtils.bytesToString(drmData.sessionId) + System.lineSeparator() +
                    " groupId = " + (groupId != null ? groupId.hashCode() : null) + System.lineSeparator() +
                    " ref = " + refCount);
            StringBuilder text = new StringBuilder();
            Iterator<Map.Entry<UUID, KeyStatus>> iterator = keyIdToStatus.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, KeyStatus> data = iterator.next();
                text.append(" keyId = ").append(data.getKey()).append(", status = ").append(data.getValue());
                if (iterator.hasNext()) {
                    text.append(System.lineSeparator());
                }
            }
            Log.d(TAG, text.toString());
        }

        /**
         * Default key IDs win; parsed PSSH key IDs are used only when there are none.
         */
        private void addKeyIdsFromDrmData() {
            if (defaultKeyIds != null && defaultKeyIds.length != 0) {
                for (UUID uuid : defaultKeyIds) {
                    keyIdToStatus.put(uuid, KeyStatus.Unknown);
                }
                return ;
            }
            List<UUID> extractedKeyIds = extractKeyIds(drmData.schemeDatas);
            for (UUID uuid : extractedKeyIds) {
                keyIdToStatus.put(uuid, KeyStatus.Unknown);
            }
        }

        /**
         * Adds the group's keys as Unknown; keys registered for the group after construction are
         * not added to this session.
         */
        private void addKeyIdsFromGroup() {
            if (groupId == null) { // ungrouped
                return;
            }
            Set<UUID> groupKeyIds = groupIdToKeyIds.get(groupId);
            if (groupKeyIds != null) {
                for (UUID entry : groupKeyIds) {
                    keyIdToStatus.put(entry, KeyStatus.Unknown);
                }
            }
        }

        @Nullable
        @Override
        public String getId() {
            return DrmUtils.bytesToString(drmData.sessionId);
        }

        @Override
        public boolean sessionSharingEnabled() {
            return sessionSharingEnabled;
        }

        @Override
        public void discard() {
            discarded = true;
        }

        boolean isPlaceholder() {
            return placeholder;
        }

        /**
         * Acts only on a real change. STATE_RELEASED also drops the key statuses and the key set
         * ID, and any state listener, which renewal uses, is told of each change.
         */
        void setState(int state) {
            if (drmData.state != state) {
                drmData.state = state;
                if (state == DrmSession.STATE_ERROR) {
                    Log.e(TAG, "Session state is set to 1");
                } else if (state == STATE_RELEASED) {
                    synchronized (this) {
                        keyIdToStatus.clear();
                    }
                    keySetId = null;
                    if (drmEventListener != null) {
                        drmEventListener.onLicenseKeysChanged();
                    }
                }

                if (drmSessionStateListener != null) {
                    drmSessionStateListener.onStateChanged(state);
                }
            }
        }

        /**
         * Sets a KeysExpiredException as the manager error; RenewableDrmSession overrides this to
         * only log.
         */
        void onKeyExpired() {
            BranovexDrmSessionManager.this.onError(new KeysExpiredException());
        }

        @Override
        public @NonNull UUID getSchemeUuid() {
            return uuid;
        }

        /**
         * Acts only while no error is set: if the license reports at most 1 s left, the key is
         * marked Invalid and expiry is reported. C.TIME_UNSET, meaning no duration data, never
         * triggers it.
         */
        void maybeSetKeyExpiredException(@NonNull byte[] recipient) {
            if (BranovexDrmSessionManager.this.getError() == null && drmData.sessionId != null) {
                long remainingDurationSec = BranovexDrmSessionManager.this.getRemainingDurationSec(drmData.sessionId);
                if (remainingDurationSec != C.TIME_UNSET && remainingDurationSec <= 1) {
                    Log.d(TAG, "Remaining duration is " + remainingDurationSec + " sec, setting key expired");
                    synchronized (this) {
                        keyIdToStatus.put(DrmUtils.createUuid(recipient), KeyStatus.Invalid);
                    }
                    if (drmEventListener != null) {
                        drmEventListener.onLicenseKeysChanged();
                    }
                    onKeyExpired();
                }
            }
        }

        /**
         * Decides whether a codec crypto error is absorbed by a key status change; true means it
         * was. Only managers of type Other or Video with an open session take part. Insufficient
         * output protection becomes OutputNotAllowed when CDM status is on and no force flag is
         * set. A missing key first checks expiry, then becomes NotFound unless it is already
         * Invalid or the track is audio.
         */
        @Override
        public boolean canHandleCryptoException(int trackType, @NonNull MediaCodec.CryptoException exception,
                                                @NonNull byte[] recipient) {
            boolean supportedStream = false;
            if (type == TrackRendererPlugin.Type.Other || type == TrackRendererPlugin.Type.Video) {
                supportedStream = true;
            }
            if (supportedStream && drmData.sessionId != null) {
                Log.d(TAG, "Crypto exception error code " + exception.getErrorCode() + " for key " +
                        DrmUtils.createUuid(recipient));
                if (exception.getErrorCode() == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
                    if (!PlayerSDK.FORCE_HDCP_EXCEPTION && !PlayerSDK.FORCE_REOPEN_ON_HDCP_STATE_CHANGE &&
                            CDM_KEY_STATUS_ENABLED) {
                        synchronized (this) {
                            keyIdToStatus.put(DrmUtils.createUuid(recipient), KeyStatus.OutputNotAllowed);
                        }
                        if (drmEventListener != null) {
                            drmEventListener.onLicenseKeysChanged();
                        }
                        return true;
                    }
                } else if (exception.getErrorCode() == MediaCodec.CryptoException.ERROR_NO_KEY) {
                    maybeSetKeyExpiredException(recipient);
                    KeyStatus status;
                    synchronized (this) {
                        status = keyIdToStatus.get(DrmUtils.createUuid(recipient));
                    }
                    if (status == KeyStatus.Invalid) {
                        return false;
                    } else {
                        // Do not update status for audio
                        if (trackType == C.TRACK_TYPE_AUDIO) {
                            return false;
                        }
                        synchronized (this) {
                            keyIdToStatus.put(DrmUtils.createUuid(recipient), KeyStatus.NotFound);
                        }
                        if (drmEventListener != null) {
                            drmEventListener.onLicenseKeysChanged();
                        }
                        return true;
                    }
                }
            }
            maybeSetKeyExpiredException(recipient);
            return false;
        }

        @Override
        public int getState() {
            return drmData.state;
        }

        @Override
        public boolean playClearSamplesWithoutKeys() {
            // Placeholders always play clear samples; other sessions follow the configuration.
            return isPlaceholder() || (drmConfiguration != null && drmConfiguration.playClearSamplesWithoutKeys);
        }

        /**
         * Turns the status of one key into a session state. The error state and keys without a
         * status return the session state; Usable and Waiting map to opened with or without keys,
         * and Invalid, NotFound and OutputNotAllowed return 6, 5 and 7.
         */
        @Override
        public synchronized int getState(@Nullable byte[] recipient) {
            int state = getState();
            if (recipient == null || state == STATE_ERROR) {
                return state;
            }
            KeyStatus keyStatus = keyIdToStatus.get(DrmUtils.createUuid(recipient));
            if (keyStatus == null) {
                return state;
            }
            switch (keyStatus) {
                case Usable: {
                    // A key that was OutputNotAllowed and is Usable again stays STATE_OPENED until
                    // the HDCP level is unreadable or contains HDCP, or the timeout has passed;
                    // then the timer is cleared and the listener gets the level.
                    if (outputNotAllowedTimestampMs != 0 &&
                            Arrays.equals(recipient, keyIdForOutputNotAllowed)) {
                        String hdcpLevel = getHdcpLevel();
                        if (hdcpLevel == null || hdcpLevel.toUpperCase().contains("HDCP") ||
                                System.currentTimeMillis() - outputNotAllowedTimestampMs > PlayerSDK.HDCP_EXCEPTION_TIMEOUT_MS) {
                            outputNotAllowedTimestampMs = 0;
                            keyIdForOutputNotAllowed = null;
                            if (drmHdcpListener != null) {
                                drmHdcpListener.onLevelChanged(hdcpLevel);
                            }
                        } else {
                            return STATE_OPENED;
                        }
                    }
                    return STATE_OPENED_WITH_KEYS;
                }
                case Waiting: {
                    return STATE_OPENED;
                }
                case Invalid: {
                    return 6;
                }
                case OutputNotAllowed: {
                    // With a positive HDCP_EXCEPTION_TIMEOUT_MS the first query starts a timer and
                    // reports STATE_OPENED. Example with 3000 ms: queries at 0 and 2000 ms return
                    // STATE_OPENED, and one at 3500 ms clears the timer and returns 7. Other keys
                    // get STATE_OPENED while the timer belongs to a different key.
                    if (PlayerSDK.HDCP_EXCEPTION_TIMEOUT_MS > 0) {
                        if (outputNotAllowedTimestampMs == 0) {
                            outputNotAllowedTimestampMs = System.currentTimeMillis();
                            keyIdForOutputNotAllowed = recipient;
                            Log.d(TAG, "Key status OutputNotAllowed, starting timeout");
                            return STATE_OPENED;
                        } else if (Arrays.equals(recipient, keyIdForOutputNotAllowed)) {
                            if (System.currentTimeMillis() - outputNotAllowedTimestampMs
                                    > PlayerSDK.HDCP_EXCEPTION_TIMEOUT_MS) {
                                Log.w(TAG, "Key status OutputNotAllowed not changed within " +
                                        PlayerSDK.HDCP_EXCEPTION_TIMEOUT_MS + " ms");
                                outputNotAllowedTimestampMs = 0;
                                keyIdForOutputNotAllowed = null;
                            } else {
                                return STATE_OPENED;
                            }
                        } else {
                            return STATE_OPENED;
                        }
                    }
                    return 7;
                }
                case NotFound: {
                    return 5;
                }
                case Unknown:
                default:
                    return state;
            }
        }

        @Override
        public DrmSession.DrmSessionException getError() {
            return BranovexDrmSessionManager.this.getError();
        }

        @Override
        public @Nullable CryptoConfig getCryptoConfig() {
            return frameworkCryptoConfig;
        }

        @Override
        public Map<String, String> queryKeyStatus() {
            // Null until the session has a MediaDrm ID.
            if (drmData.sessionId == null) {
                return null;
            }
            return mediaDrm.queryKeyStatus(drmData.sessionId);
        }

        @Override
        public byte[] getOfflineLicenseKeySetId() {
            return BranovexDrmSessionManager.this.getOfflineLicenseKeySetId();
        }

        @Override
        public boolean requiresSecureDecoder(@NonNull String mimeType) {
            // checkStateNotNull throws if this is called before the session has an ID.
            return mediaDrm.requiresSecureDecoder(Assertions.checkStateNotNull(drmData.sessionId), mimeType);
        }

        public boolean released() {
            return refCount == 0;
        }

        @Override
        public synchronized void acquire(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
            // Each acquire must be matched by a release; acquireSession and getSession call it on
            // the caller's behalf.
            refCount++;
            Log.d(TAG, "Session acquire, ref = " + refCount + " sessionId = " + DrmUtils.bytesToString(drmData.sessionId));
        }

        @Override
        public synchronized void release(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
            // Releases at zero are ignored, so the count never goes negative, and each real
            // release notifies the components. The MediaDrm session is closed later by
            // closeUnusedSessions, not here.
            if (refCount > 0) {
                refCount--;
                sessionReleased(this);
            } else {
                Log.i(TAG, "Releasing session " + DrmUtils.bytesToString(drmData.sessionId) + " with ref = 0. Ignoring.");
            }
            Log.d(TAG, "Session release, ref = " + refCount + " sessionId = " + DrmUtils.bytesToString(drmData.sessionId));
        }

        long getRemainingDurationSec() {
            return drmData.sessionId != null ?
                    BranovexDrmSessionManager.this.getRemainingDurationSec(drmData.sessionId) : C.TIME_UNSET;
        }
    }

    /**
     * Reads LicenseDurationRemaining and PlaybackDurationRemaining from MediaDrm and returns the
     * smaller, or whichever one exists, or C.TIME_UNSET; unparsable values count as absent.
     * Example: 3600 and 600 give 600; only 3600 gives 3600; an offline license reporting 0 with
     * PlayAllowed true counts as Long.MAX_VALUE.
     */
    private long getRemainingDurationSec(@NonNull byte[] sessionId) {
        long remainingSec = C.TIME_UNSET;
        long licenseDurationRemainingSec = C.TIME_UNSET;
        long playbackDurationRemainingSec = C.TIME_UNSET;

        Map<String, String> keyStatus = mediaDrm.queryKeyStatus(sessionId);
        String licenseDurationString = keyStatus.get("LicenseDurationRemaining");
        if (licenseDurationString != null) {
            try {
                licenseDurationRemainingSec = Long.parseLong(licenseDurationString);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Could not parse LicenseDurationRemaining, " + e);
            }
        }
        licenseDurationRemainingSec = maybeUpdateLicenseDurationRemaining(licenseDurationRemainingSec, keyStatus);

        String playbackDurationString = keyStatus.get("PlaybackDurationRemaining");
        if (playbackDurationString != null) {
            try {
                playbackDurationRemainingSec = Long.parseLong(playbackDurationString);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Could not parse PlaybackDurationRemaining, " + e);
            }
        }

        if (licenseDurationRemainingSec != C.TIME_UNSET && playbackDurationRemainingSec != C.TIME_UNSET) {
            remainingSec = Math.min(licenseDurationRemainingSec, playbackDurationRemainingSec);
        } else if (licenseDurationRemainingSec != C.TIME_UNSET) {
            remainingSec = licenseDurationRemainingSec;
        } else if (playbackDurationRemainingSec != C.TIME_UNSET) {
            remainingSec = playbackDurationRemainingSec;
        }
        return remainingSec;
    }

    /**
     * Lets RenewableDrmSession follow the state of a pending renewal session, which is not in the
     * sessions map.
     */
    interface DrmSessionStateListener {
        void onStateChanged(int state);
    }

    /**
     * Keeps a license valid by opening a new MediaDrm session shortly before the current one
     * expires. The primary is the session itself, pendingSession is the renewal in progress, and
     * secondarySession is the latest renewed session, which then serves key statuses and the
     * crypto config. Renewal is checked whenever getState(recipient) is called, and a pending
     * session is promoted once it has keys.
     */
    class RenewableDrmSession extends DrmSessionWrapper {

        @Nullable
        private DrmSessionWrapper secondarySession;
        @Nullable
        private DrmSessionWrapper pendingSession;
        private long initialRemainingDurationMs;
        private long initialSystemTimeMs;

        /**
         * Margin before expiry from which the pending session's state replaces the current one.
         */
        private static final long SESSION_VALIDITY_THRESHOLD_MS = 5000L;

        RenewableDrmSession(@NonNull DrmData drmData, @Nullable UUID[] defaultKeyIds) {
            super(drmData, defaultKeyIds, null, false);
            initialRemainingDurationMs = C.TIME_UNSET;
            initialSystemTimeMs = C.TIME_UNSET;
        }

        /**
         * Once the pending session has keys, the previous secondary is closed synchronously and
         * the pending one takes its place, then fireOnRenewed runs; a DrmSessionException from it
         * becomes the manager error. The primary is never closed here.
         */
        private void maybeRotateSessions() {
            if (pendingSession != null && pendingSession.drmData.state == STATE_OPENED_WITH_KEYS) {
                if (secondarySession != null) {
                    closeDrmSession(secondarySession.drmData.sessionId, true);
                    secondarySession = null;
                }
                secondarySession = pendingSession;
                pendingSession = null;
                Log.d(TAG, "Renewed secondary is changed to " + DrmUtils.bytesToString(secondarySession.drmData.sessionId));
                if (drmEventListener != null) {
                    drmEventListener.onLicenseKeysChanged();
                }

                try {
                    fireOnRenewed();
                } catch (DrmSession.DrmSessionException e) {
                    BranovexDrmSessionManager.this.onError(e);
                }
            }
        }

        @Override
        synchronized void setState(int state) {
            super.setState(state);
            handleStateChanged(state);
        }

        /**
         * Closes the renewed and the pending MediaDrm sessions; the primary is closed by the caller.
         */
        private synchronized void closeRenewalSessions() {
            if (secondarySession != null) {
                secondarySession.setState(STATE_RELEASED);
                closeDrmSession(secondarySession.drmData.sessionId, false);
                secondarySession = null;
            }
            if (pendingSession != null) {
                pendingSession.setState(STATE_RELEASED);
                if (pendingSession.drmData.sessionId != null) {
                    closeDrmSession(pendingSession.drmData.sessionId, false);
                }
                pendingSession = null;
            }
        }

        @Override
        synchronized void onKeyExpired() {
            Log.d(TAG, "Ignoring EVENT_KEY_EXPIRED sessionId = " + DrmUtils.bytesToString(drmData.sessionId));
        }

        @Override
        @Nullable
        synchronized KeyStatus getKeyStatus(@NonNull UUID sample) {
            return secondarySession != null ? secondarySession.getKeyStatus(sample) : super.getKeyStatus(sample);
        }

        @Override
        synchronized boolean containsSessionId(@NonNull byte[] sessionId) {
            return super.containsSessionId(sessionId) ||
                    (secondarySession != null && secondarySession.containsSessionId(sessionId)) ||
                    (pendingSession != null && pendingSession.containsSessionId(sessionId));
        }

        @Override
        synchronized void setKeyIdsToStatus(@NonNull byte[] sessionId, @NonNull List<ExoMediaDrm.KeyStatus> keyStatuses,
                                            @NonNull KeyStatus ifNotPresent) {
            if (super.containsSessionId(sessionId)) {
                super.setKeyIdsToStatus(keyStatuses, ifNotPresent);

            } else if (secondarySession != null && secondarySession.containsSessionId(sessionId)) {
                secondarySession.setKeyIdsToStatus(keyStatuses, ifNotPresent);

            } else if (pendingSession != null && pendingSession.containsSessionId(sessionId)) {
                pendingSession.setKeyIdsToStatus(keyStatuses, ifNotPresent);
            }
        }

        @Override
        public @Nullable CryptoConfig getCryptoConfig() {
            if (secondarySession != null) {
                return secondarySession.getCryptoConfig();
            } else {
                return frameworkCryptoConfig; // could be null
            }
        }

        @Override
        public synchronized int getState() {
            return getStateInternal();
        }

        @Override
        public synchronized int getState(@Nullable byte[] recipient) {
            maybeStartSessionRenewal();
            return getStateInternal();
        }

        /**
         * Called for the primary through setState and for the pending session through its
         * listener. When either gets keys it records the remaining license time and the current
         * elapsed time as the new renewal baseline, then promotes a pending session that has keys.
         * Example: 600 s left gives a baseline of 600000 ms.
         */
        private void handleStateChanged(int state) {
            if (state == STATE_OPENED_WITH_KEYS) {
                long remainingDurationSec = pendingSession == null ? getRemainingDurationSec() : pendingSession.getRemainingDurationSec();
                initialRemainingDurationMs = remainingDurationSec != C.TIME_UNSET ? TimeUtils.s2ms(remainingDurationSec) : C.TIME_UNSET;
                initialSystemTimeMs = SystemClock.elapsedRealtime();
                Log.d(TAG, "Setup initial remaining duration of session with id " + (
                        pendingSession != null ?
                                DrmUtils.bytesToString(pendingSession.drmData.sessionId) :
                                DrmUtils.bytesToString(drmData.sessionId)) +
                        " to : " + initialRemainingDurationMs + " ms");
                maybeRotateSessions();
            }
        }

        /**
         * While a renewal is pending and less than SESSION_VALIDITY_THRESHOLD_MS of the baseline
         * remains, the pending session's state is reported; with a 60000 ms baseline that starts
         * 55000 ms after it. Otherwise the secondary state, or the primary state before any
         * rotation.
         */
        private int getStateInternal() {
            if (pendingSession != null) {
                if (SystemClock.elapsedRealtime() - initialSystemTimeMs >= initialRemainingDurationMs - SESSION_VALIDITY_THRESHOLD_MS) {
                    return pendingSession.getState();
                }
            }
            if (secondarySession != null) {
                return secondarySession.getState();
            } else {
                return super.getState();
            }
        }

        /**
         * Asks the provider for a configuration derived from the current one before each renewal;
         * null keeps the current configuration.
         */
        private void maybeUpdateDrmConfiguration() {
            if (configurationProvider != null) {
                DrmConfiguration configuration = configurationProvider.getDrmConfiguration(drmConfiguration);
                if (configuration != null) {
                    updateConfig(configuration);
                }
            }
        }

        /**
         * Starts at most one renewal at a time, once elapsed time reaches the remaining duration
         * minus renewalThresholdMs. Example: 60000 ms remaining and a 10000 ms threshold start
         * renewal 50000 ms after the baseline. The pending session reuses the primary's scheme
         * data, skips offline restore, opens without provisioning and is not added to sessions.
         */
        private void maybeStartSessionRenewal() {
            if (pendingSession != null) {
                return;
            }

            boolean needStartRenewal = initialRemainingDurationMs != C.TIME_UNSET &&
                    (SystemClock.elapsedRealtime() - initialSystemTimeMs) >=
                            (initialRemainingDurationMs - drmConfiguration.renewalThresholdMs);
            if (!needStartRenewal) return;

            DrmSessionStateListener pendingSessionStateListener = new DrmSessionStateListener() {
                @Override
                public void onStateChanged(int state) {
                    RenewableDrmSession.this.handleStateChanged(state);
                }
            };

            Log.d(TAG, "Start session renewal");
            pendingSession = new DrmSessionWrapper(
                    new DrmData(drmData.schemeDatas, false, drmData.trackType, drmData.trackId),
                    defaultKeyIds, pendingSessionStateListener,
                    false);
            pendingSession.disableRestoringOfflineKey = true;
            pendingSession.disableSchemeDataSupport = true;
            maybeUpdateDrmConfiguration();
            openInternal(false, pendingSession);
        }
    }

    /**
     * Contains data for a DRM session.
     */
    class DrmData {
        /**
         * schemeDatas is the prepared data sent to MediaDrm, not the raw init data; sessionId
         * stays null until MediaDrm opens a session, and state starts at STATE_OPENING.
         */
        @NonNull
        final List<DrmInitData.SchemeData> schemeDatas;
        @Nullable
        byte[] sessionId;
        int state;
        /**
         * Filled on the request thread from an ExtendedMediaDrmCallback after each request;
         * onKeyResponse uses it to decide which keys become Usable.
         */
        @Nullable
        List<UUID> supportedKeyIds;
        final int trackType;
        @Nullable
        final String trackId;
        /**
         * Atomic because it is cleared with getAndSet in onKeyResponse and read in
         * closeUnusedSessions.
         */
        final AtomicBoolean prefetching;

        DrmData(@NonNull List<DrmInitData.SchemeData> schemeDatas, boolean prefetching, int trackType, @Nullable String trackId) {
            this.schemeDatas = schemeDatas;
            this.state = DrmSession.STATE_OPENING;
            this.prefetching = new AtomicBoolean(prefetching);
            this.trackType = trackType;
            this.trackId = trackId;
        }
    }

    /**
     * Key expiry is handled directly in the callback by the session with the same ID; other events
     * go to MediaDrmHandler on the playback looper while its thread is alive, otherwise they are
     * logged and dropped.
     */
    private class MediaDrmEventListener implements ExoMediaDrm.OnEventListener {

        @Override
        public void onEvent(ExoMediaDrm md, byte[] sessionId, int event, int extra, byte[] data) {
            if (event == MediaDrm.EVENT_KEY_EXPIRED) {
                for (DrmSessionWrapper session : sessions.values()) {
                    if (Arrays.equals(sessionId, session.drmData.sessionId)) {
                        session.onKeyExpired();
                    }
                }
            } else if (playbackLooper != null && mediaDrmHandler != null && playbackLooper.getThread().isAlive()) {
                mediaDrmHandler.sendEmptyMessage(event);
            } else {
                if (event == MediaDrm.EVENT_PROVISION_REQUIRED) {
                    Log.i(TAG, "Ignoring EVENT_PROVISION_REQUIRED event in MediaDrmEventListener");
                } else {
                    Log.w(TAG, "Unexpected event in MediaDrmEventListener: " + event);
                }
            }
        }
    }

    /**
     * Locks the manager so the update cannot interleave with session creation or key responses;
     * keys with no status in the event become NotFound.
     */
    private class MediaDrmKeyStatusListener implements ExoMediaDrm.OnKeyStatusChangeListener {

        @Override
        public void onKeyStatusChange(@NonNull ExoMediaDrm mediaDrm, @NonNull byte[] sessionId,
                                      @NonNull List<ExoMediaDrm.KeyStatus> keyStatuses, boolean hasNewUsableKey) {
            synchronized (BranovexDrmSessionManager.this) {
                DrmSessionWrapper session = findDrmSessionBySessionId(sessionId);
                if (session != null) {
                    session.setKeyIdsToStatus(sessionId, keyStatuses, KeyStatus.NotFound);
                }
            }
        }
    }

    /**
     * Handles MediaDrm events on the playback looper and does nothing once all sessions are gone.
     * Key-required triggers postKeyRequest() for all sessions, except for WISEPLAY_UUID when the
     * current session reports RenewAllowed as False.
     */
    @SuppressLint("HandlerLeak")
    private class MediaDrmHandler extends Handler {

        public MediaDrmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (sessions.isEmpty()) {
                return;
            }
            switch (msg.what) {
                case MediaDrm.EVENT_KEY_REQUIRED:
                    if (SdkConsts.WISEPLAY_UUID.equals(uuid) && BranovexDrmSessionManager.this.sessionId != null) {
                        Map<String, String> keyStatus = BranovexDrmSessionManager.this.queryKeyStatus();
                        if ("False".equals(keyStatus.get("RenewAllowed"))) {
                            return;
                        }
                    }
                    BranovexDrmSessionManager.this.postKeyRequest();
                    break;
                case MediaDrm.EVENT_KEY_EXPIRED:
                    BranovexDrmSessionManager.this.onError(new KeysExpiredException());
                    return;
                case MediaDrm.EVENT_PROVISION_REQUIRED:
                    BranovexDrmSessionManager.this.postProvisionRequest();
                    break;
            }
        }
    }

    /**
     * Dispatches the results from the request thread and the provisioning retries on the playback
     * looper.
     */
    @SuppressLint("HandlerLeak")
    private class PostResponseHandler extends Handler {
        public PostResponseHandler(Looper playbackLooper) {
            super(playbackLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROVISION: {
                    onProvisionResponse(msg.obj);
                    break;
                }
                case MSG_KEYS: {
                    BranovexDrmSessionManager.this.onKeyResponse((RequestWrapper) msg.obj);
                    break;
                }
                case MSG_RETRY_PROVISION: {
                    BranovexDrmSessionManager.this.postProvisionRequest();
                    break;
                }
            }
        }
    }

    /**
     * Runs on the DrmRequestHandler thread and performs the blocking license request. On failure
     * the listener gets the current attempt and the maximum; a retryable error is queued again
     * after the counter's delay, and when retries run out or do not apply the Exception itself is
     * forwarded as the response.
     */
    @SuppressLint("HandlerLeak")
    private class PostKeyRequestHandler extends Handler {

        public PostKeyRequestHandler(Looper backgroundLooper) {
            super(backgroundLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (callback == null) return; // Nothing to do..
            Object responseData;
            RequestWrapper requestWrapper = (RequestWrapper) msg.obj;
            try {
                switch (msg.what) {
                    case MSG_KEYS:
                        responseData = callback.executeKeyRequest(uuid, requestWrapper.keyRequest);
                        retryCounter.reset();
                        break;
                    default:
                        throw new RuntimeException();
                }
            } catch (Exception e) {
                if (drmEventListener != null) {
                    drmEventListener.onLicenseLoadError(retryCounter.getCurrentAttempt(),
                            retryCounter.maxAttempts, DownloadException.create(e));
                }
                if (attemptRetry(e)) {
                    long delayMs = retryCounter.attempt();
                    if (delayMs != -1L) {
                        Log.d(TAG, "Next attempt in " + delayMs + " ms");
                        sendMessageDelayed(obtainMessage(MSG_KEYS, requestWrapper), delayMs);
                        return;
                    }
                }
                responseData = e;
            }
            if (playbackLooper.getThread().isAlive()) { // Skip if the playback ended or released
                requestWrapper.responseData = responseData;
                // The supported key IDs of the last request are read right after it, on this
                // thread, and attached to the session before the response is posted.
                if (callback instanceof ExtendedMediaDrmCallback) {
                    requestWrapper.drmSessionWrapper.drmData.supportedKeyIds = ((ExtendedMediaDrmCallback) callback).getSupportedKeyIdsForLastRequest();
                }
                postResponseHandler.obtainMessage(msg.what, requestWrapper).sendToTarget();
            }
        }

        /**
         * Retries when a DrmTodayException code matches the retry configuration, or when the
         * configuration accepts the exception itself.
         */
        private boolean attemptRetry(@NonNull Exception error) {
            DrmTodayException exception = Validate.instanceOf(error, DrmTodayException.class);
            if (exception != null && retryConfiguration.retryCode(exception.getErrorCode())) {
                Log.d(TAG, "Retry matched by error code");
                return true;
            }
            if (retryConfiguration.retryException(error)) {
                Log.d(TAG, "Retry matched by Exception");
                return true;
            }
            return false;
        }
    }
}
