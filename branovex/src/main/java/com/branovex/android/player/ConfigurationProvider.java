/*
 * Lets an application refresh configurations the player is about to reuse: the DRM configuration
 * before a licence renewal or a DRM fallback (for example with a new token), and the PlayerConfig
 * before playback resumes once an HDMI display is connected. Returning null keeps the current
 * configuration.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;

/**
 * Provides updated configurations.
 */
public interface ConfigurationProvider {

    /**
     * @param current the DRM configuration in use.
     * @return the configuration to use from now on, or null to keep the current one.
     */
    @Nullable
    DrmConfiguration getDrmConfiguration(@Nullable DrmConfiguration current);

    /**
     * @param current the config about to be opened.
     * @return the config to open instead, or null to open the given one.
     */
    @Nullable
    PlayerConfig getPlayerConfig(@NonNull PlayerConfig current);
}
