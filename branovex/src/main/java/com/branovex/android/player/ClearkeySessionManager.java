/*
 * Acts as a DRM licence manager for Clearkey playback whose only real job is adding request
 * properties to outgoing network requests. When it is built with a DrmTodayConfiguration and then
 * given a PlayerController, it registers itself as a request modifier on that controller. It then
 * rewrites matching requests in onRequest until release unregisters it. All licence, session and
 * key-loading callbacks do nothing, and acquireSession returns no session.
 */
package com.branovex.android.player;

import com.branovex.android.player.TrackRendererPlugin.Type;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmLicenseManagerComponent;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.logutils.Log;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.analytics.PlayerId;
import com.branovex.media3.exoplayer.drm.DrmSession;
import com.branovex.media3.exoplayer.drm.DrmSessionEventListener;
import com.branovex.media3.extractor.TrackOutput;

import java.util.Locale;

/**
 * Simple session manager to add authentication headers.
 */
class ClearkeySessionManager implements DrmLicenseManager, RequestModifier {
    private static final String TAG = "ClearkeySessionManager";

    /**
     * This is null when the constructor got any other DrmConfiguration type, and that disables
     * request modification entirely.
     */
    private final DrmTodayConfiguration configuration;
    @Nullable
    private PlayerController playerController;


    public ClearkeySessionManager(@Nullable DrmConfiguration drmConfiguration) {
        if (drmConfiguration instanceof DrmTodayConfiguration) {
            configuration = (DrmTodayConfiguration) drmConfiguration;
        } else {
            // A null or foreign configuration is only logged; construction still succeeds.
            Log.w(TAG, "Initializing ClearkeySessionManager with non-DrmTodayConfiguration: " + drmConfiguration);
            configuration = null;
        }
    }

    /**
     * Called by the plugin.
     *
     * @param playerController to deliver update events to
     */
    public void setPlayerController(@NonNull PlayerController playerController) {
        // Registration happens at most once, and never without a DrmTodayConfiguration. Later
        // calls with another controller are ignored until release clears the field.
        if (this.playerController == null && configuration != null) {
            this.playerController = playerController;
            this.playerController.addRequestModifier(this);
        }
    }

    /**
     * Unregisters from the controller and clears the reference, so a later setPlayerController can
     * register again. A second call does nothing.
     */
    public void release() {
        if (playerController != null) {
            playerController.removeRequestModifier(this);
            playerController = null;
        }
    }

    @Override
    public void onComponentError(@NonNull DrmLicenseManagerComponent component, @NonNull Exception error) {
        // NOP
    }

    @Override
    public void fetchLicence(@NonNull Format format, @Nullable DrmConfiguration additionalTargetDrm) {
        // NOP
    }

    @Override
    public int getCryptoType(@NonNull Format format) {
        // Always reports crypto type 0 for every format.
        return 0;
    }

    public void setPlayer(@NonNull Looper playbackLooper, @NonNull PlayerId playerId) {
        // nothing to do
    }

    @Nullable
    public DrmSession acquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher, @NonNull Format format, @Nullable TrackOutput.Origin origin) {
        // No DRM session is ever created here, for any format.
        return null;
    }

    @NonNull
    @Override
    public Request onRequest(@NonNull Request request) {
        // Append parameters for DRM Today to licence requests.
        final String host = request.getUri().getAuthority().toLowerCase(Locale.US);
        // Only requests whose host ends with this suffix are changed; all others are returned
        // untouched.
        if (host.endsWith("drmtoday.com")) {
            Log.i(TAG, "Adding DRMToday properties to request");
            // The properties are written into the request's own headers map, so the same Request
            // object is returned, now modified.
            DrmTodayUriFactory.appendRequestProperties(configuration, request.headers);
        }

        return request;
    }

    @Override
    @Nullable
    public Type getTrackType() {
        return Type.Other;
    }

    @Override
    public void load(@Nullable DrmInitData videoInitData, @Nullable DrmInitData audioInitData) throws Exception {
        // NOP
    }

    @Override
    public void remove(@NonNull String offlineId) throws Exception {
        // NOP
    }

    @Override
    public void close() {
        // NOP
    }
}
