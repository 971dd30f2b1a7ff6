/*
 * Keeps a fixed set of ControllerHolder objects and assigns PlayerConfigs to them so playlist
 * items can be preloaded. A holder is free while its loadedConfig is null. prepareController
 * rejects a config that is already loaded, takes a free holder, creates its controller, turns off
 * audio focus and optionally analytics, and then loads the config. When no holder is free,
 * getFreeHolder reclaims one whose config the provider no longer reports, and otherwise reclaims
 * holder 0. prepareControllers loads a range of indices and releases holders whose config has left
 * the list.
 */
package com.branovex.android.player.playlist;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.logutils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class ControllerPool {
    private static final String TAG = "ControllerPool";
    @NonNull
    private final List<ControllerHolder> holders;
    /**
     * The pool does not keep the provider alive, yet getFreeHolder calls get() on it directly, so
     * the provider must still be reachable when every holder is busy.
     */
    @NonNull
    private final WeakReference<LoadedConfigsProvider> loadedConfigsProvider;
    private final boolean justEnableAnalyticsForCurrentItem;

    ControllerPool(final int numControllers, @NonNull final LoadedConfigsProvider loadedConfigsProvider, 
                   @NonNull final Context context, @Nullable MultiControllerPlaylist.PlaylistListener listener,
                   @Nullable ControllerHolder initialController, boolean backgroundPlayback,
                   boolean justEnableForCurrent) {
        // Zero is accepted, in which case the pool holds only initialController, if one is given.
        if (numControllers < 0) {
            throw new IllegalArgumentException("The number of Player controllers can't be negative: " + numControllers);
        }
        // One extra slot is reserved for the optional initialController.
        this.holders = new ArrayList<>(numControllers + 1);
        for (int i = 0; i < numControllers; i++) {
            holders.add(createHolder(context, listener, backgroundPlayback)
            );
        }
        if (initialController != null) {
            holders.add(initialController);
        }
        this.loadedConfigsProvider = new WeakReference<>(loadedConfigsProvider);
        this.justEnableAnalyticsForCurrentItem = justEnableForCurrent;
    }

    ControllerHolder getControllerForConfig(final PlayerConfig playerConfig) {
        for (ControllerHolder holder : holders) {
            // Matches by identity, so a different but equal PlayerConfig instance is not treated
            // as loaded.
            if (holder.loadedConfig != null && holder.loadedConfig == playerConfig) {
                return holder;
            }
        }
        return null;
    }

    /**
     * Loads the given configuration into a free holder.
     *
     * @param previousController holder whose controller is handed to the newly loaded one, may be null
     * @return the prepared holder, or null if the configuration is already loaded or no holder is available
     */
    ControllerHolder prepareController(@NonNull final PlayerConfig playerConfig, @Nullable final ControllerHolder previousController) {
        Log.d(TAG, "Preparing controller for: " + playerConfig.contentUrl);
        final ControllerHolder previousColl = getControllerForConfig(playerConfig);
        if (previousColl != null) {
            Log.i(TAG, "Controller for " + playerConfig.contentUrl + " already prepared");
            return null;
        }
        ControllerHolder holder = getFreeHolder();
        if (holder == null) {
            Log.w(TAG, "No more available ControllerHolders");
            return null;
        }
        PlayerController previousPlayerController = null;
        if (previousController != null) {
            previousPlayerController = previousController.get();
        }
        // The previous controller is captured before this holder is created and configured, and is
        // handed to load() afterwards.
        holder.create();

        // Preloaded controllers don't take the audio focus
        holder.get().setAudioFocusActive(false);

        // Keep analytics of preloaded controllers disabled
        if (justEnableAnalyticsForCurrentItem) {
            
            // A session is created first if none exists, so there is always something to disable
            // before loading.
            if (holder.get().getAnalyticsSession() == null) {
                holder.get().prepareAnalyticsSession(playerConfig);
            }
            
            final AnalyticsSession analyticsSession = holder.get().getAnalyticsSession();
            if (analyticsSession != null) {
                analyticsSession.setEnabled(false);
            }
        }
        // Loading happens last, after audio focus and analytics have been set for a preloaded
        // controller.
        holder.load(playerConfig, previousPlayerController);
        return holder;
    }

    @Nullable
    private ControllerHolder getFreeHolder() {
        // With no holders, prepareController logs a warning and returns null.
        if (holders.size() == 0) {
            Log.w(TAG, "No holders");
            return null;
        }
        for (ControllerHolder holder : holders) {
            if (holder.loadedConfig == null) {
                return holder;
            }
        }
        // Example: holders hold cfg1 and cfg2, and the provider lists cfg1 and cfg3; the holder
        // with cfg2 is released and returned.
        Collection<PlayerConfig> loadedConfigs = loadedConfigsProvider.get().getLoadedConfigs();
        for (ControllerHolder holder : holders) {
            if (!loadedConfigs.contains(holder.loadedConfig)) {
                holder.release();
                return holder;
            }
        }
        // Get the first one
        Log.w(TAG, "No available ControllerHolder, releasing first one for re-use");
        // This last resort evicts holder 0 even if its config is still needed.
        holders.get(0).release();
        return holders.get(0);

    }

    boolean isLoaded(PlayerConfig playerConfig) {
        return getControllerForConfig(playerConfig) != null;
    }

    Collection<ControllerHolder> holders() {
        return Collections.unmodifiableCollection(holders);
    }

    /**
     * Example: with configs [c0, c1, c2] and range {1, 2}, c1 and c2 are prepared, and any holder
     * loaded with something outside the list is then released; indices outside the list are
     * ignored.
     */
    void prepareControllers(@Nullable final List<PlayerConfig> playerConfigs, final Collection<Integer> rangeToPrepare,
                            final ControllerHolder previousController) {
        if (playerConfigs != null) {
            for (int i = 0; i < playerConfigs.size(); i++) {
                if (rangeToPrepare.contains(i)) {
                    final PlayerConfig playerConfig = playerConfigs.get(i);
                    prepareController(playerConfig, previousController);
                }
            }
        }
        // This runs after preparing, so the configs just loaded are kept, and a null list releases
        // every loaded holder.
        for (ControllerHolder holder : holders) {
            if (holder.loadedConfig != null) {
                if (playerConfigs == null || !playerConfigs.contains(holder.loadedConfig)) {
                    holder.release();
                }
            }
        }
    }

    /**
     * The constructor calls this once for each pooled holder, passing backgroundPlayback as
     * keepInBackground.
     */
    ControllerHolder createHolder(@NonNull final Context context,
                                  @Nullable final MultiControllerPlaylist.PlaylistListener listener,
                                  final boolean keepInBackground) {
        return new ControllerHolder(context, listener, keepInBackground);
    }

    /**
     * The initial controller is destroyed too, and the holders remain in the list afterwards.
     */
    void destroyAll() {
        for (ControllerHolder holder : holders) {
            holder.destroy();
        }
    }
}
