/*
 * Implemented by DRM callbacks that need the current DrmConfiguration (licence URL, headers,
 * tokens); the DRM session manager passes it on whenever it changes.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.drm.DrmConfiguration;

/**
 * Receives DRM configuration changes.
 */
public interface DrmConfigurationListener {

    void onDrmConfigurationChanged(@NonNull DrmConfiguration drmConfiguration);
}
