/*
 * A plugin that handles ads stitched into the content on the server: for a config without a
 * client ad request, the player asks each provider registered with Adverts for an AdLoader.
 */
package com.branovex.android.adverts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;

public interface ServerAdProvider {

    /**
     * @return A loader for the config, or null if this provider does not handle it.
     */
    @Nullable
    AdLoader createAdLoader(@NonNull PlayerConfig playerConfig);

    /**
     * @return The provider's display name.
     */
    @NonNull
    String getName();
}
