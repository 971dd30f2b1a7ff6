/*
 * Supplies MediaCodec renderers for PlayReady-protected audio and video, and the session managers
 * that obtain their licenses. isTypeSupported decides eligibility from the track type, the
 * device's PlayReady support and the configuration's resolved DRM. createSessionManager builds a
 * BranovexDrmSessionManager for each track type, or one shared manager when
 * PlayerSDK.FORCE_SINGLE_DRM_SESSION is set. maybeRegisterSessionManager then hands each manager
 * to the PlayerController.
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

class PlayreadyTrackRendererBuilder extends MediaCodecTrackRendererBuilder {

    private static final String TAG = "PlayreadyTrackRendererBuilder";

    @Nullable
    private BranovexDrmSessionManager singleSessionManager;

    @Override
    public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration configuration) {
        if (type != TrackRendererPlugin.Type.Audio && type != TrackRendererPlugin.Type.Video) {
            return false;
        }
        if (configuration == null) {
            return false;
        }
        // Device support is checked only after the argument tests, so it is queried only for audio
        // or video tracks that have a configuration.
        if (!DrmUtils.isDrmSupported(Drm.Playready)) {
            return false;
        }
        // Audio and video can resolve to different DRM systems, so each type is checked against
        // its own resolution.
        if (type == TrackRendererPlugin.Type.Audio) {
            return configuration.resolvedAudioDrm() == Drm.Playready;
        } else {
            return configuration.resolvedDrm() == Drm.Playready;
        }
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    protected void maybeRegisterSessionManager(@NonNull PlayerController playerController, @NonNull DrmLicenseManager drmSessionManager) {
        playerController.registerDrmSessionManager(drmSessionManager);
    }

    @NonNull
    @Override
    protected DrmLicenseManager createSessionManager(@Nullable DrmConfiguration configuration, Type type, @Nullable DrmEventListener drmEventListener,
                                                     @Nullable DrmHdcpListener drmHdcpListener,
                                                     @Nullable ConfigurationProvider configurationProvider, @Nullable SSLSocketFactory sslSocketFactory, @NonNull DataSourceFactory dataSourceFactory, @NonNull NetworkConfiguration networkConfiguration, @NonNull List<RequestModifier> requestModifiers, @NonNull List<ResponseModifier> responseModifiers) throws BranovexPlayerException {
        checkApiLevel(18);
        // The flag is read on every call, not once per builder.
        final boolean useSingleSessionForAllTracks = PlayerSDK.FORCE_SINGLE_DRM_SESSION;
        if (useSingleSessionForAllTracks && singleSessionManager != null) {
            return singleSessionManager;
        }
        try {
            // In single-session mode the manager is built for Type.Other instead of the requesting
            // type, so one session serves both audio and video.
            BranovexDrmSessionManager sessionManager = BranovexDrmSessionManager.newPlayreadyInstance(configuration,
                    useSingleSessionForAllTracks ? Type.Other : type,
                    drmEventListener, drmHdcpListener, configurationProvider, sslSocketFactory, dataSourceFactory, networkConfiguration, requestModifiers, responseModifiers);
            if (useSingleSessionForAllTracks) {
                singleSessionManager = sessionManager;
                Log.i(TAG, "Using a single DRM session for all tracks");
            }
            return sessionManager;
        } catch (UnsupportedDrmException e) {
            // An unsupported DRM system surfaces as a BranovexPlayerException whose cause is the
            // original exception.
            throw new BranovexPlayerException(2, 13, null, e);
        }
    }
}
