/*
 * An SDK-wide extension of the DRM session managers, registered once with
 * PlayerSDK.registerDrmLicenseManagerComponent. Every BranovexDrmSessionManager initialises each
 * registered component and tells it when a DRM session is acquired, released and when the
 * manager is closed; a component reports failures back through
 * DrmLicenseManager.onComponentError.
 */
package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.exoplayer.drm.DrmSession;

public interface DrmLicenseManagerComponent {

    /**
     * Called once on registration; an exception keeps the component from being registered.
     */
    void register() throws Exception;

    /**
     * Called by each new session manager with itself (the target of onComponentError) and its DRM
     * configuration.
     */
    void init(@NonNull DrmLicenseManager drmLicenseManager, @Nullable DrmConfiguration drmConfiguration);

    void sessionAcquired(@Nullable DrmInitData drmInitData);

    void sessionReleased(@NonNull DrmSession drmSession);

    void sessionClosed();
}
