/*
 * Picks and builds MediaCodec renderers for audio and video tracks whose resolved DRM is Clearkey,
 * and only on devices that support it. The base builder obtains a licence manager through
 * createSessionManager and then hands it to maybeRegisterSessionManager with the controller. Here
 * that manager is always one shared ClearkeySessionManager, which the registration step connects
 * to the controller for request rewriting.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class ClearkeyTrackRendererBuilder extends MediaCodecTrackRendererBuilder {

    /**
     * This is created lazily on the first createSessionManager call and reused afterwards, so
     * every track built by this instance shares one manager.
     */
    ClearkeySessionManager sessionManager;

    @Override
    public boolean isTypeSupported(@NonNull TrackRendererPlugin.Type target, @Nullable DrmConfiguration drmConfiguration) {
        // Text and other track types are rejected first.
        if (target != TrackRendererPlugin.Type.Audio && target != TrackRendererPlugin.Type.Video) {
            return false;
        }

        // Clear content has no DRM configuration and is left to the clear-track plugin.
        if (drmConfiguration == null) {
            return false;
        }

        // The device must report Clearkey support before the configuration is looked at.
        if (!DrmUtils.isDrmSupported(Drm.Clearkey)) {
            return false;
        }

        // Audio and video can resolve to different DRM systems. For example, a configuration whose
        // video resolves to Clearkey but whose audio does not is accepted for video only.
        if (target == TrackRendererPlugin.Type.Audio) {
            return drmConfiguration.resolvedAudioDrm() == Drm.Clearkey;
        } else {
            return drmConfiguration.resolvedDrm() == Drm.Clearkey;
        }
    }

    @Override
    public boolean isDefault() {
        // Never a default choice; it is picked only through a matching Clearkey configuration.
        return false;
    }

    @Override
    protected void maybeRegisterSessionManager(@NonNull PlayerController controller, @NonNull DrmLicenseManager sessionManager) throws BranovexPlayerException {
        // A matching manager is connected to the controller, which registers it as a request
        // modifier when it holds a DrmTodayConfiguration.
        if (sessionManager instanceof ClearkeySessionManager) {
            ((ClearkeySessionManager) sessionManager).setPlayerController(controller);
        } else {
            // Any other manager type is rejected with an exception instead of being used silently.
            throw new BranovexPlayerException(2, 13, "ClearkeySessionManager is expected");
        }
    }

    @NonNull
    @Override
    protected DrmLicenseManager createSessionManager(@Nullable DrmConfiguration drmConfiguration, TrackRendererPlugin.Type target, @Nullable DrmEventListener drmEventListener, @Nullable DrmHdcpListener drmHdcpListener, @Nullable ConfigurationProvider karConfigurationProvider, @Nullable SSLSocketFactory sslSocketFactory, @NonNull DataSourceFactory dataSourceFactory, @NonNull NetworkConfiguration networkConfiguration, @NonNull List<RequestModifier> requestModifiers, @NonNull List<ResponseModifier> responseModifiers) throws BranovexPlayerException {
        // Only the first call's DRM configuration is used. Later calls return the existing manager
        // and ignore all their arguments.
        if (sessionManager == null) {
            sessionManager = new ClearkeySessionManager(drmConfiguration);
        }
        return sessionManager;
    }
}
