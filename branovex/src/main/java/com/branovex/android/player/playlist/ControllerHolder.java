/*
 * One PlayerController of a MultiControllerPlaylist's pool and the item loaded into it. create()
 * makes the controller, load() opens an item paused (optionally in the background state, with
 * video rendering off) so it is ready when its turn comes, release() frees the player and the
 * holder for another item, destroy() ends the controller. A holder is free while loadedConfig is
 * null. When the loaded item finishes playing, the holder tells the playlist listener.
 */
package com.branovex.android.player.playlist;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.AbrConfiguration;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.logutils.Log;

class ControllerHolder {

    private static final String TAG = "ControllerHolder";

    @NonNull
    private final Context context;
    @Nullable
    private final MultiControllerPlaylist.PlaylistListener listener;
    /**
     * Whether a preloaded item is kept in the background state until it is played.
     */
    private final boolean keepInBackground;
    @Nullable
    private PlayerController controller;
    /**
     * The item loaded into the controller, as the playlist holds it; null while the holder is
     * free.
     */
    @Nullable
    volatile PlayerConfig loadedConfig;

    /**
     * Whether the loaded item is being preloaded, not played.
     */
    private volatile boolean preloading;

    /**
     * Puts a preloaded item into the background state once its player exists (the state needs
     * the track selector made while preparing), and reports the end of the loaded item.
     */
    private final AbstractPlayerListener stateListener = new AbstractPlayerListener() {
        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            final PlayerConfig config = loadedConfig;
            final PlayerController current = controller;
            if (current == null || config == null) {
                return;
            }
            if (preloading && keepInBackground && state != PlayerController.State.Idle && !current.isBackgrounded()) {
                current.setBackgrounded(true);
            }
            if (state == PlayerController.State.Finished && listener != null) {
                listener.onItemEnded(config, current);
            }
        }
    };

    ControllerHolder(@NonNull Context context, @Nullable MultiControllerPlaylist.PlaylistListener listener, boolean keepInBackground) {
        this.context = context;
        this.listener = listener;
        this.keepInBackground = keepInBackground;
    }

    /**
     * Makes the controller if there is none yet.
     */
    void create() {
        if (controller == null) {
            controller = new PlayerController(context);
            controller.addPlayerListener(stateListener);
        }
    }

    /**
     * The controller, or null before create() and after destroy().
     */
    @Nullable
    PlayerController get() {
        return controller;
    }

    /**
     * Opens the item paused. The bandwidth the previous controller measured becomes the new
     * item's initial estimate, so its first quality fits the network.
     */
    void load(@NonNull PlayerConfig playerConfig, @Nullable PlayerController previousController) {
        create();
        final PlayerController current = controller;
        loadedConfig = playerConfig;
        preloading = true;
        final PlayerConfig.Builder builder = new PlayerConfig.Builder(playerConfig).autoPlay(false);
        if (previousController != null && previousController != current) {
            final long estimate = previousController.getBitrateEstimate();
            if (estimate > 0) {
                final AbrConfiguration abr = playerConfig.abrConfiguration != null
                        ? playerConfig.abrConfiguration : new AbrConfiguration.Builder().get();
                builder.abrConfiguration(abr.update().maxInitialBitrate(estimate).get());
            }
        }
        try {
            current.open(builder.get());
        } catch (Exception e) {
            Log.e(TAG, "Error while preloading " + playerConfig.contentUrl + ": " + e.getMessage(), e);
        }
    }

    /**
     * The loaded item becomes the one played: the background state ends and video renders.
     */
    void activate() {
        preloading = false;
        if (controller != null && controller.isBackgrounded()) {
            controller.setBackgrounded(false);
        }
    }

    /**
     * Releases the player and frees the holder; the controller is kept for the next item.
     */
    void release() {
        loadedConfig = null;
        if (controller != null) {
            controller.release();
        }
    }

    /**
     * Ends the controller and frees the holder.
     */
    void destroy() {
        loadedConfig = null;
        if (controller != null) {
            controller.removePlayerListener(stateListener);
            controller.destroy();
            controller = null;
        }
    }
}
