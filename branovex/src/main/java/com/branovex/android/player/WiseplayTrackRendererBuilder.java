/*
 * Decides whether Wiseplay should handle an audio or video track, and supplies the
 * DrmLicenseManager for it. The flow is isTypeSupported, then createSessionManager, then
 * maybeRegisterSessionManager with the PlayerController. The singleSessionManager field carries
 * state between calls. With a DRMtoday configuration or the forced single-session flag, the first
 * manager built is reused for every later track. Otherwise each call builds a new manager and
 * overwrites the field.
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
 * Wiseplay specific implementation for creating or reusing the Wiseplay {@link DrmLicenseManager}.
 */
class WiseplayTrackRendererBuilder extends MediaCodecTrackRendererBuilder {
    private static final String TAG = "WiseplayTrackBuilder";

    /**
     * Reused {@link BranovexDrmSessionManager} if suited for the current playback.
     *
     */
    BranovexDrmSessionManager singleSessionManager;

    /**
     * Accepts only Audio and Video tracks with a non-null configuration on a device where Wiseplay
     * is available. It compares the configuration's audioDrm and drm fields as stored, so an audio
     * track is accepted only when audioDrm itself is Wiseplay.
     */
    @Override
    public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
        if (type != Type.Audio && type != Type.Video) {
            return false;
        }
        if (drmConfiguration == null) {
            return false;
        }
        if (!DrmUtils.isDrmSupported(Drm.Wiseplay)) {
            return false;
        }
        if (type == Type.Audio) {
            return drmConfiguration.audioDrm == Drm.Wiseplay;
        } else {
            return drmConfiguration.drm == Drm.Wiseplay;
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
            boolean createDrmForEachTrack = true;
            DrmTodayConfiguration drmTodayConfig = null;
            // instanceof is already false for null, so a null configuration keeps per-track
            // sessions unless the global flag is set.
            if (drmConfiguration != null && drmConfiguration instanceof DrmTodayConfiguration) {
                drmTodayConfig = (DrmTodayConfiguration) drmConfiguration;
            }

            // A DRMtoday configuration switches to a single shared session; unlike the forced flag
            // below, this case writes no log line.
            if (drmTodayConfig != null) {
                createDrmForEachTrack = false;
            }
            if (PlayerSDK.FORCE_SINGLE_DRM_SESSION) {
                Log.i(TAG, "Forcing single DRM session");
                createDrmForEachTrack = false;
            }

            // Worked cases: in per-track mode every call builds a new manager tagged with the
            // track type. In shared mode one is built only while the field is null, tagged
            // Type.Other, so a Video call followed by an Audio call returns the same instance. The
            // shared manager keeps the first call's configuration, listeners and network settings;
            // arguments passed to later calls are not applied to it.
            if (createDrmForEachTrack || singleSessionManager == null) {
                singleSessionManager = BranovexDrmSessionManager.newWiseplayInstance(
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
            // BranovexPlayerException that keeps it as the cause.
            throw new BranovexPlayerException(2, 13, null, e);
        }
    }


}
