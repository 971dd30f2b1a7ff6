/*
 * Builds the CMCD configuration for a player config, and DEFAULT provides the standard
 * implementation.
 */
package com.branovex.android.player;

import com.branovex.media3.exoplayer.upstream.CmcdConfiguration;

import java.util.UUID;

public interface CmcdConfigurationFactory {
    /**
     * Each call makes a fresh random UUID, takes the asset id from analytics metadata or an empty
     * string when none exists, and uses a request config with no overrides.
     */
    CmcdConfigurationFactory DEFAULT = playerConfig -> new CmcdConfiguration(
            UUID.randomUUID().toString(),
            playerConfig.analyticsMetaData != null ? playerConfig.analyticsMetaData.assetId : "",
            new CmcdConfiguration.RequestConfig() {}
    );

    CmcdConfiguration createCmcdConfiguration(PlayerConfig playerConfig);
}
