/*
 * Decides whether Widevine should handle an audio or video track, and hands out the
 * DrmLicenseManager for it. The caller first asks isTypeSupported, then gets a manager from
 * createSessionManager and passes it to the PlayerController through maybeRegisterSessionManager.
 * The singleSessionManager field carries state from one createSessionManager call to the next. In
 * shared mode (a DRMtoday configuration or the forced single-session flag), the first manager
 * built is returned for every later track. Otherwise each call builds a new manager and overwrites
 * the field.
 */
package com.branovex.android.player;

import com.branovex.android.player.TrackRendererPlugin.Type;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmHdcpListener;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.branovex.media3.exoplayer.drm.UnsupportedDrmException;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Widevine specific implementation for creating or reusing the Widevine {@link DrmLicenseManager}.
 */
class WidevineTrackRendererBuilder extends MediaCodecTrackRendererBuilder {
    private static final String TAG = "WidevineTrackBuilder";

    /**
     * Reused {@link BranovexDrmSessionManager} if suited for the current playback.
     *
     */
    BranovexDrmSessionManager singleSessionManager;

    /**
     * Accepts only Audio and Video tracks, with a non-null configuration, on a device where
     * Widevine is available. Audio is matched against the resolved audio DRM and video against the
     * resolved main DRM, so the two track types are judged independently.
     */
    @Override
    public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
        if (type != Type.Audio && type != Type.Video) {
            return false;
        }
        if (drmConfiguration == null) {
            return false;
        }
        if (!DrmUtils.isDrmSupported(Drm.Widevine)) {
            return false;
        }
        if (type == Type.Audio) {
            return drmConfiguration.resolvedAudioDrm() == Drm.Widevine;
        } else {
            return drmConfiguration.resolvedDrm() == Drm.Widevine;
        }
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    /**
     * Registers whatever manager it is given, with no check here for whether that same instance
     * was registered before.
     */
    @Override
    protected void maybeRegisterSessionManager(@NonNull PlayerController playerController, @NonNull DrmLicenseManager drmSessionManager) {
        playerController.registerDrmSessionManager(drmSessionManager);
    }

    @NonNull
    @Override
    protected DrmLicenseManager createSessionManager(@Nullable DrmConfiguration drmConfiguration, Type type, @Nullable DrmEventListener drmEventListener, @Nullable DrmHdcpListener drmHdcpListener, @Nullable ConfigurationProvider configProvider, @Nullable SSLSocketFactory sslSocketFactory, @NonNull DataSourceFactory dataSourceFactory, @NonNull NetworkConfiguration networkConfiguration, @NonNull List<RequestModifier> requestModifiers, @NonNull List<ResponseModifier> responseModifiers) throws BranovexPlayerException {
        checkApiLevel(18);
        try {
            // Per-track sessions are the default; either of the two checks below switches to one
            // shared session for all tracks.
            boolean createDrmForEachTrack = true;
            DrmTodayConfiguration drmTodayConfig = null;
            // instanceof is false for null, so a null configuration keeps per-track sessions
            // unless the global flag is set.
            if (drmConfiguration instanceof DrmTodayConfiguration) {
                drmTodayConfig = (DrmTodayConfiguration) drmConfiguration;
            }
            if (drmTodayConfig != null) {
                Log.i(TAG, "Using DRMtoday configuration. Disable multiple DRM sessions");
                createDrmForEachTrack = false;
            }
            if (PlayerSDK.FORCE_SINGLE_DRM_SESSION) {
                Log.i(TAG, "Forcing single DRM session");
                createDrmForEachTrack = false;
            }

            // Worked cases: in per-track mode every call builds a fresh manager tagged with the
            // track type. In shared mode a manager is built only while the field is null, tagged
            // Type.Other, so a Video call followed by an Audio call with a DRMtoday configuration
            // returns the same instance both times. The shared manager keeps the configuration,
            // listeners and network settings from the first call; arguments passed to later calls
            // are not applied to it.
            if (createDrmForEachTrack || singleSessionManager == null) {
                singleSessionManager = BranovexDrmSessionManager.newWidevineInstance(
                        drmConfiguration,
                        createDrmForEachTrack ? type : Type.Other,
                        drmEventListener,
                        drmHdcpListener, configProvider,
                        sslSocketFactory, dataSourceFactory, networkConfiguration, requestModifiers, responseModifiers);
                if (createDrmForEachTrack) {
                    Log.i(TAG, "Using multiple DRM Sessions. One for each track.");
                } else {
                    Log.i(TAG, "Using a single DRM Sessions for all tracks.");
                }
            }
            return singleSessionManager;

        } catch (UnsupportedDrmException e) {
            // An UnsupportedDrmException from building the manager is rethrown as a
            // BranovexPlayerException that keeps it as the cause, so callers deal with one
            // exception type.
            throw new BranovexPlayerException(2, 13, null, e);
        }
    }


}
