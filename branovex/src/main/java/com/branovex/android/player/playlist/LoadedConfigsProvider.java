/*
 * Tells the controller pool which configs must stay loaded (the current item and the items being
 * preloaded), so that when every holder is busy it can reclaim one holding a config no longer
 * needed.
 */
package com.branovex.android.player.playlist;

import androidx.annotation.NonNull;

import com.branovex.android.player.PlayerConfig;

import java.util.Collection;

interface LoadedConfigsProvider {

    /**
     * The configs that must stay loaded, compared by identity.
     */
    @NonNull
    Collection<PlayerConfig> getLoadedConfigs();
}
