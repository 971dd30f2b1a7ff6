/*
 * Runs a Youbora analytics session for a PlayerController. startInternal builds plugin options
 * from the session metadata and creates or reuses the plugin; on the first start it attaches a
 * player adapter and an ad adapter that wrap the controller. Later calls pass controller states,
 * ad starts and stops, seeks and errors to those adapters, mostly returning early when no plugin
 * or adapter exists. The attached controller is read back from the player adapter's player.
 * Detaching therefore clears it, and unsetPlugin drops both adapters and the initialized flag, so
 * the next start builds everything again.
 */
package com.branovex.sdk.youbora;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerContext;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;

/**
 * A AnalyticsSession implementation that logs player analytics data to Youbora.
 */
public class YouboraAnalyticsSession extends AnalyticsSession {
    private static final String TAG = "YouboraAnalyticsSession";

    /**
     * Supplied by the caller or created on the first start. It becomes null again after release,
     * onDestroy or setPlugin(null).
     */
    @Nullable
    private Plugin youboraPlugin;
    @NonNull
    private final String systemId;
    private final boolean  reportWarnings;

    /**
     * True once adapters are attached to the current plugin. Later starts reset the existing
     * adapters instead of creating new ones.
     */
    private boolean initialized;

    YouboraAnalyticsSession(@NonNull String systemId, @Nullable Plugin youboraPlugin, boolean reportWarnings) {
        this.systemId = systemId;
        this.youboraPlugin = youboraPlugin;
        this.reportWarnings = reportWarnings;
        this.initialized = false;
    }

    /**
     * Options start from the metadata extras, then the account, viewer and live flag are always
     * set. Content id, duration and resource fill in only what the extras left empty, and a
     * duration of 0 leaves the duration unset.
     */
    private Options prepareOptions(PlayerController controller, AnalyticsMetaData meta) {
        Bundle extraData = meta.extra;

        Options options = new Options(extraData);

        options.setAccountCode(systemId);
        options.setUsername(meta.viewerId);
        options.setContentIsLive(meta.live);

        Bundle contentMetada = options.getContentMetadata();
        if (!contentMetada.containsKey("content_id")) {
            contentMetada.putString("content_id", meta.assetId);
            options.setContentMetadata(contentMetada);
        }


        if (options.getContentDuration() == null) {
            if (meta.durationSeconds != 0) {
                options.setContentDuration((double)meta.durationSeconds);
            }
        }

        if (options.getContentResource() == null) {
            String path = controller.getPath();
            options.setContentResource(path);
        }


        return options;
    }

    public void startInternal(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData meta) {
        PlayerController attachedController = this.attachedController();
        // Starting while a different controller is attached throws. The same controller, or none,
        // proceeds.
        if (attachedController != null && attachedController != playerController) {
            throw new IllegalStateException("Cannot start session while being attached to another PlayerController. Missing detachFromController() call?");
        }

        Options options = prepareOptions(playerController, meta);

        String controllerPath = playerController.getPath();
        // A controller path beginning with file: marks the session offline even when the extras
        // did not.
        boolean offline = options.isOffline() || (controllerPath != null && controllerPath.startsWith("file:"));
        options.setOffline(offline);

        // Returns before any plugin is created or configured.
        if (offline && !YouboraPlugin.ENABLE_OFFLINE_ANALYTICS) {
            Log.i(TAG, "Preventing Youbora session start, offline analytics disabled");
            return;
        }

        if (youboraPlugin == null) {
            youboraPlugin = new Plugin(options, PlayerSDK.getContext());
        } else {
            youboraPlugin.setOptions(options);
        }

        // Stored events are flushed only for sessions that are not offline.
        if (!offline) {
            YouboraPlugin.flushYouboraEvents(playerController.getContext(), systemId, youboraPlugin);
        }

        // The first start attaches fresh adapters and fires init only if playback starts
        // automatically. A repeat start resets both adapters and reattaches the controller only
        // when none is attached.
        if (!initialized) {
            youboraPlugin.setAdapter(new BranovexAdapter(new PlayerControllerContext(playerController), reportWarnings, null));
            youboraPlugin.setAdsAdapter(new BranovexAdAdapter(new PlayerControllerContext(playerController), this));
            if (playerController.isPlayWhenReady()) {
                youboraPlugin.fireInit();
            }
            this.initialized = true;
        } else {
            ((BranovexAdapter)youboraPlugin.getAdapter()).reset();
            ((BranovexAdAdapter)youboraPlugin.getAdsAdapter()).reset();
            if (attachedController == null) {
                youboraPlugin.getAdapter().setPlayer(new PlayerControllerContext(playerController));
            }
        }
    }

    public void detachFromControllerInternal() {
        if (this.youboraPlugin == null || this.youboraPlugin.getAdapter() == null) {
            return;
        }
        // Clearing the adapter's player is what makes attachedController return null.
        youboraPlugin.getAdapter().setPlayer(null);
    }

    public void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        // Only a player set to play when ready triggers the adapter's start event.
        if (!playWhenReady) {
            return;
        }

        if (this.youboraPlugin == null || this.youboraPlugin.getAdapter() == null) {
            return;
        }

        this.youboraPlugin.getAdapter().fireStart();
    }

    /**
     * Unwraps the controller from the PlayerControllerContext that the player adapter holds. It
     * returns null without a plugin, an adapter or a player.
     */
    @Nullable
    private PlayerController attachedController() {
        if (this.youboraPlugin == null || this.youboraPlugin.getAdapter() == null) {
            return null;
        }
        if (this.youboraPlugin.getAdapter().getPlayer() != null) {
            return ((PlayerControllerContext) this.youboraPlugin.getAdapter().getPlayer()).player;
        }
        return null;
    }

    public void stopInternal() {
        // Fires stop only while a controller is attached.
        if (this.attachedController() == null || this.youboraPlugin == null || this.youboraPlugin.getAdapter() == null) {
            return;
        }

        this.youboraPlugin.getAdapter().fireStop();
    }

    public void releaseInternal() {
        this.unsetPlugin();
    }

    public void adWillStartInternal(Ad ad) {
    }

    /**
     * Init is fired before the ad start, and the ad's position is passed so the ad adapter records
     * pre, mid or post.
     */
    public void adStartInternal(Ad ad) {
        if (youboraPlugin == null || youboraPlugin.getAdsAdapter() == null) {
            return;
        }
        youboraPlugin.fireInit();
        ((BranovexAdAdapter)youboraPlugin.getAdsAdapter()).fireStart(ad.position);
    }

    public void adStopInternal() {
        if (youboraPlugin == null || youboraPlugin.getAdsAdapter() == null) {
            return;
        }
        youboraPlugin.getAdsAdapter().fireStop();
    }

    public void adErrorInternal(Ad ad, BranovexPlayerException e) {
    }

    public void adSkippedInternal() {
    }

    public void reportPlayerStateInternal(PlayerController.State state) {
        if (youboraPlugin == null) {
            return;
        }
        ((BranovexAdapter)youboraPlugin.getAdapter()).reportPlayerState(state);
    }

    public void sendErrorInternal(String code, String message, int severity) {
        if (youboraPlugin == null) {
            return;
        }
        // The code is passed as both the first and second argument of the plugin's fireError, with
        // the message as the third.
        youboraPlugin.fireError(code, code, message);
    }

    public void seekStartInternal(long newPosition) {
        if (this.youboraPlugin != null && this.youboraPlugin.getAdapter() != null) {
            this.youboraPlugin.getAdapter().fireSeekBegin();
        }
    }

    public void seekEndInternal() {
        // The end of a seek operation is reported as full state change (pausing) or playing state change
    }

    public void seekProcessedInternal() {
        // Ignore
    }

    /**
     * @return The plugin used by the session.
     */
    @Nullable
    public Plugin getYouboraPlugin() {
        return this.youboraPlugin;
    }

    @NonNull
    public Class id() {
        return getClass();
    }

    /**
     * Tears down only if the destroyed controller is the attached one. Otherwise it logs a warning
     * and keeps the session as it is.
     */
    public void onDestroy(@NonNull PlayerController newController) {
        if (this.attachedController() == newController) {
            this.detachFromController();
            this.unsetPlugin();
        } else {
            Log.w(TAG, "Received onDestroy from un-attached PlayerController");
        }
    }

    public void onOpenBundle(@NonNull PlayerController newController, @NonNull Bundle metaData) { }

    public void onOpenState(PlayerController newController, PlayerConfig config) {
    }

    /**
     * Both adapters are removed before the plugin is dropped, and initialized is cleared, so the
     * next startInternal attaches new adapters.
     */
    private void unsetPlugin() {
        if (this.youboraPlugin != null) {
            this.youboraPlugin.removeAdsAdapter();
            this.youboraPlugin.removeAdapter();
            this.youboraPlugin = null;
            this.initialized = false;
        }
    }

    /**
     * Set the plugin to be used by the session.
     * @param youboraPlugin The plugin. Pass in null to delete any internally allocated plugins.
     */
    public void setPlugin(@Nullable Plugin youboraPlugin) {
        // The current plugin is detached and unset before the new one is stored, so the new plugin
        // gets fresh adapters on its next start.
        this.detachFromController();
        this.unsetPlugin();

        this.youboraPlugin = youboraPlugin;
    }
}
