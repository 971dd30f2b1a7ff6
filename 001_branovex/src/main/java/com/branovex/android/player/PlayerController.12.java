/*
 * Turns playback failures of an ExoPlayer-based controller into recovery or fatal reports, and
 * opens the player asynchronously. Each onPlayerException overload picks a path by exception type:
 * HTTP errors during an ad become ad errors, DRM failures retry with a fallback DRM, manifest
 * failures may restart with a config from externalSourceSelector, and crypto errors after an HDCP
 * change save state and release the player. Everything else goes through onFatalPlayerException,
 * which runs on the player handler's looper. AsyncPlayerLoader waits for SDK initialization on a
 * worker thread, then takes openReleaseLock on the callback looper, reuses or builds renderer
 * containers, registers a media router callback, moves to Preparing and hands the renderers to
 * onRenderers.
 */
package com.branovex.android.player;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.BranovexMediaDrm;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.player.exceptions.AdException;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.state.PlaybackStateMachine;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.PlayerMessage;
import com.branovex.media3.exoplayer.audio.AudioMismatchListener;
import com.branovex.media3.exoplayer.dash.DashPeriodNotFoundException;
import com.branovex.media3.exoplayer.source.ManifestFallbackException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController{
    /**
     * HDCP recovery in the crypto handler runs only when this is true: the SDK is not forced to
     * raise the HDCP exception and the device runs API level 21 or later.
     */
    private static final boolean ENABLED_HDCP_HANDLING = !PlayerSDK.FORCE_HDCP_EXCEPTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    @NonNull
    private final Context context;
    @NonNull
    protected final PlayerListeners playerListeners;

    //region Playback state management
    public enum State {
        Idle,  //!< The player is initialized but nothing is loaded
        Preparing,  //!< The player is preparing to start playing
        Buffering,  //!< The player is playing but it has buffered not enough data to render the next frame
        Pausing,  //!< The player is pausing
        Playing,  //!< The player is currently playing
        Finished,  //!< The player finished playing
    }

    @NonNull
    private final PlaybackStateMachine playbackStateMachine;
    @Nullable
    private DisplayHelper.MediaRouterCallback mediaRouterCallback;

    //endregion

    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @NonNull
    private final PendingResources pendingResources;
    /**
     * onFatalPlayerException compares this handler's looper with the calling thread's looper and
     * re-posts itself here when they differ.
     */
    @NonNull
    private final Handler playerHandler;

    /**
     * Use this to block Threads when they are trying to open/close the player
     */
    @NonNull
    private final Semaphore openReleaseLock;

    /**
     * Besides the open path, the error handlers read it to pick the preserve flags passed to
     * releaseInternal.
     */
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;   //only take if you already have openReleaseLock
    /**
     * waitForMessages sends one blocking message to the renderer of each container in this list.
     */
    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;

    /**
     * Consulted only for Parsing or Restarting manifest fallbacks; a null config from onRestart
     * makes the manifest error fatal.
     */
    @Nullable
    private ExternalSourceSelector externalSourceSelector;

    /**
     * Optional; during DRM fallback it may supply a refreshed DrmConfiguration, and a null result
     * keeps the current one.
     */
    @Nullable
    private ConfigurationProvider configurationProvider;
    @NonNull
    private final AdInterfaceImpl adInterfaceImpl;
    @NonNull
    private final AdHelper adHelper;

    /**
     * onPostExecute tests bit 8 of getSecondaryDisplay(); a media router callback is registered
     * only when that bit is clear.
     */
    private int secondaryDisplay = MediaRouter.ROUTE_TYPE_LIVE_AUDIO;
    /**
     * Set together with recoveringHdmi when the crypto handler has saved state and released the
     * player.
     */
    private boolean waitingForHdmiToConnect;
    /**
     * While true, any crypto error restarts HDCP recovery even if the HDCP level has not changed.
     */
    private boolean recoveringHdmi;
    @NonNull
    private HdmiState hdmiState = HdmiState.Unknown;
    /**
     * Compared with the level reported by getHdcpLevel; a difference starts recovery, and it is
     * updated only when saving state fails.
     */
    @Nullable
    private String lastHdcpLevel;
    /**
     * Receives the state saved before release; it is reset to null when saveState reports failure.
     */
    @Nullable
    private Bundle openBundleOnHdmiConnected;

    //region Drm
    @NonNull
    protected final List<DrmLicenseManager> drmLicenseManagers;

    /**
     * Collects every DRM whose license handling failed; fallback selection excludes them, and a
     * non-empty set allows fallback even when the configured DRM is fixed.
     */
    @NonNull
    private Set<Drm> failedDrms;

    /**
     * Its language becomes the preferred audio language of a fallback config.
     */
    @Nullable
    private AudioTrack selectedAudioTrack;

    /**
     * Its language becomes the preferred text language of a fallback config.
     */
    @Nullable
    private SubtitleTrack selectedSubtitleTrack;

    /**
     * Renderers get it through getAudioMismatchListener; AudioMismatchListenerImpl forwards both
     * callbacks to playerListeners.
     */
    private AudioMismatchListener audioMismatchListener;

    @Nullable
    private AudioTrackBufferSizeProvider audioTrackBufferSizeProvider;

    /**
     * Carries extra flags from the loader to onRenderers; the loader passes it through unchanged
     * and may hold null.
     */
    protected static final class ExtraParameters {
        protected final boolean hdmiStateChanged;

        protected ExtraParameters(boolean hdmiStateChanged) {
            this.hdmiStateChanged = hdmiStateChanged;
        }
    }

    /**
     * During an ad the error is not fatal: the player seeks to its default position and the ad
     * interface gets code 36 for adHelper.ad. Outside ads, e.getCause() and not the cause argument
     * picks the code: 37 for an unknown host, 38 for a socket timeout, otherwise a
     * DownloadException built from cause.
     */
    private void onPlayerException(@NonNull final HttpDataSource.HttpDataSourceException e, @NonNull Throwable cause) {
        if (player.get().isPlayingAd()) {
            player.get().seekToDefaultPosition();
            AdException error = new AdException(AdException.Type.AD_PLAYER_ERROR, "An error happened during ads", e);
            adInterfaceImpl.adError(adHelper.ad, new BranovexPlayerException(1, 36, error.getMessage(), error));
        } else {
            if(e.getCause() instanceof UnknownHostException) {
                onFatalPlayerException(BranovexPlayerException.createFatal(e, 37));
            } else if (e.getCause() instanceof SocketTimeoutException) {
                onFatalPlayerException(BranovexPlayerException.createFatal(e, 38));
            } else {
                onFatalPlayerException(BranovexPlayerException.createFatal(DownloadException.create(cause)));
            }
        }
    }

    /**
     * No recovery is tried; a missing DASH period always ends playback.
     */
    private void onPlayerException(@NonNull final DashPeriodNotFoundException e, @NonNull Throwable cause) {
        onFatalPlayerException(BranovexPlayerException.createFatal(e));
    }

    /**
     * Synchronized so HDCP fields are read and changed by one caller at a time. If recovery starts
     * and saveState succeeds, it fires a non-fatal code 35 error and releases the player, keeping
     * resources or the view surface only when the config asks for it, with false for both when the
     * config is null. If saveState fails, it records the new level and falls through to the fatal
     * report.
     */
    private synchronized void onPlayerException(@NonNull final MediaCodec.CryptoException e, @NonNull Throwable cause, @TrackType int trackType) {
        if (ENABLED_HDCP_HANDLING) {
            Log.d("PlayerController", "Crypto exception error code = " + e.getErrorCode());
            String hdcpLevelNow = null;
            hdcpLevelNow = getHdcpLevel();
            Log.d("PlayerController", "HDCP level was " + lastHdcpLevel + " now " + hdcpLevelNow + ", HDMI state = " + hdmiState
                    + ", recovering = " + recoveringHdmi);
            // Example: lastHdcpLevel is null and a session manager now reports a level, so
            // areEqual is false and recovery starts; with equal levels, recovery starts only if
            // recoveringHdmi is already set.
            if (!Util.areEqual(hdcpLevelNow, lastHdcpLevel) || recoveringHdmi) {
                //HDCP Exception and it really seems to be no fix for this other then to by reinit everything
                openBundleOnHdmiConnected = new Bundle();
                if (saveState(openBundleOnHdmiConnected)) {
                    waitingForHdmiToConnect = true;
                    recoveringHdmi = true;
                    playerListeners.fireError(createOutputNotAllowedException(e));
                    PlayerConfig playerConfig = originalPlayerConfig.get();
                    releaseInternal(playerConfig != null? playerConfig.preservePlayerResources: false,
                            playerConfig != null? playerConfig.preservePlayerViewSurface: false);
                    return;
                } else {
                    openBundleOnHdmiConnected = null;
                    updateHdcpLevel(hdcpLevelNow);
                }
            }
        }

        // Audio tracks give fatal code 4 and all other track types give 6; the detail string adds
        // the crypto error code to the message.
        int fatalError;
        String message;
        if(trackType == C.TRACK_TYPE_AUDIO) {
            fatalError = 4;
            message = "Error decrypting audio data";
        } else {
            fatalError = 6;
            message = "Error decrypting video data";
        }
        onFatalPlayerException(new BranovexPlayerException(2, fatalError,
                message, e, e.getMessage() + " " + e.getErrorCode()));
    }

    @NonNull
    private BranovexPlayerException createOutputNotAllowedException(@Nullable Throwable e) {
        return new BranovexPlayerException(1,
                35, "HDCP Connection Error", e);
    }

    @Nullable
    private String getHdcpLevel() {
        String hdcpLevelNow = null;
        if (drmLicenseManagers.size() > 0) {
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                    hdcpLevelNow = ((BranovexDrmSessionManager)drmLicenseManager).getHdcpLevel();
                    break;
                }
            }
        }
        return hdcpLevelNow;
    }

    /**
     * Returns true only when it has reopened the player with another DRM; false tells the caller
     * no fallback applied. Only DrmTodayConfiguration configs qualify, and only when the DRM is
     * BestAvailable or an earlier fallback already filled failedDrms.
     */
    private boolean onPlayerException(@NonNull final BranovexMediaDrm.BranovexMediaDrmException e) {
        if (!PlayerSDK.ENABLE_DRM_FALLBACK) {
            Log.d("PlayerController", "DRM fallback is disabled");
            return false;
        }
        PlayerConfig playerConfig = getPlayerConfig();
        if (playerConfig == null ||
                !(playerConfig.drmConfiguration instanceof DrmTodayConfiguration) ||
                (playerConfig.drmConfiguration.drm != Drm.BestAvailable && failedDrms.isEmpty())){
            return false;
        } else {
            Drm oldDrm = playerConfig.drmConfiguration.resolvedDrm();
            Drm oldDrmAudio = playerConfig.drmConfiguration.resolvedAudioDrm();
            if (oldDrm == null) {
                Log.d("PlayerController", "DRM can not be resolved");
                return false;
            }
            // The resolved video DRM is marked failed before selection, so a set repeats no DRM
            // and fallback ends with false once nothing remains.
            failedDrms.add(oldDrm);
            // select a new subset of drms ignoring all that failed
            Drm newDrm = DrmUtils.selectBestDrmExcluded(failedDrms);
            if (newDrm == null) {
                Log.d("PlayerController", "DRM fallback not available");
                return false;
            }
            //only update the drm and audioDrm parameters
            DrmConfiguration freshDrmConfig = playerConfig.drmConfiguration;
            if (configurationProvider != null) {
                DrmConfiguration refreshedConfig = configurationProvider.getDrmConfiguration(playerConfig.drmConfiguration);
                if(refreshedConfig != null) {
                    freshDrmConfig = refreshedConfig;
                }
            }
            // The audio DRM is chosen for the new video DRM, also skipping failed ones; the
            // builder copies the config and replaces only drm and audioDrm.
            Drm newAudioDrm = DrmUtils.selectAudioDrm(newDrm, Drm.BestAvailable, failedDrms);
            Log.d("PlayerController", "DRM fallback video: " + oldDrm + " to " + newDrm + ", audio: " + oldDrmAudio + " to " + newAudioDrm);
            DrmTodayConfiguration newDrmConfig = new DrmTodayConfiguration.Builder((DrmTodayConfiguration) freshDrmConfig)
                    .drm(newDrm).audioDrm(newAudioDrm).get();
            playerConfig = new PlayerConfig.Builder(playerConfig).drmConfiguration(newDrmConfig).get();
            //force re-initialization
            release();
            // Pending resources are dropped as well, because the loader would otherwise weigh
            // reusing pending renderer containers built for the old DRM.
            pendingResources.release();

            open(playerConfig);
            return true;
        }
    }

    private void onPlayerException(@NonNull final ManifestFallbackException e, @NonNull Throwable cause) {
        // Restart is tried only for Parsing or Restarting failures that name a manifest URL, with
        // a selector and a current config present; every other case ends in fatal code 7.
        PlayerConfig apply = null;
        if ((e.type == ManifestFallbackException.Type.Parsing || e.type == ManifestFallbackException.Type.Restarting) && e.manifestUrl != null
                && externalSourceSelector != null) {
            PlayerConfig currentConfig = getPlayerConfig();
            if (currentConfig != null) {

                apply = externalSourceSelector.onRestart(e.manifestUrl, currentConfig);
            }
        }

        if (apply != null) {
            Log.w("PlayerController", "Trying to recover by restarting the playback with manifest: " + e.manifestUrl);
            // The restart config keeps position, volume, manual video quality and chosen languages
            // from the running session.
            apply = maybeUpdateFallbackPlayerConfig(apply);
            //force re-initialization
            release();
            pendingResources.release();
            open(apply);
        } else {
            onFatalPlayerException(new BranovexPlayerException(2, 7,
                    e.getMessage(), e, e.getMessage()));
        }
    }

    /**
     * Order matters: the state machine and fatal listeners learn of the error before release, and
     * listeners get the same exception through fireError only after cleanup.
     */
    void onFatalPlayerException(@NonNull final BranovexPlayerException exception) {
        if (playerHandler.getLooper() != Looper.myLooper()) {
            playerHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFatalPlayerException(exception);
                }
            });
            return;
        }
        playbackStateMachine.onFatalError();
        playerListeners.fireFatalErrorOccurred(exception);
        //clean up player resources
        //call release listeners
        release();
        pendingResources.release();
        //report the original error to listeners
        playerListeners.fireError(exception);
    }
    //region helper methods and classes


    private final class AsyncPlayerLoader {
        /**
         * Asked for renderer containers only when no pending containers can be reused.
         */
        @NonNull
        private final PlayerPlugin plugin;
        @Nullable
        private final ExtraParameters extraParameters;
        /**
         * Single-threaded so the background step runs off the callback looper; it is shut down
         * after the result callback has run.
         */
        @NonNull
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        @NonNull
        private final Handler callbackHandler;
        /**
         * Checked only after openReleaseLock is acquired, so a release during loading stops the
         * open without touching player state.
         */
        private boolean released;

        AsyncPlayerLoader(@NonNull Looper callbackLooper, @NonNull PlayerPlugin plugin, @Nullable ExtraParameters extraParameters) {
            this.callbackHandler = new Handler(callbackLooper);
            this.plugin = plugin;
            this.extraParameters = extraParameters;
        }

        /**
         * Only sets the flag; background work still completes, and onPostExecute then returns
         * early.
         */
        void release() {
            released = true;
        }

        /**
         * The result crosses threads as a value: the worker computes it, and the callback handler
         * posts it to onPostExecute.
         */
        void execute() {
            executor.execute(() -> {
                Throwable result = doInBackground();
                callbackHandler.post(() -> {
                    try {
                        onPostExecute(result);
                    } finally {
                        executor.shutdown();
                    }
                });
            });
        }

        /**
         * Returns the failure rather than throwing it, so the callback looper can report it as
         * fatal code 8; the DRM query and crash log info run only when the config has a DRM
         * configuration.
         */
        private Throwable doInBackground() {
            try {
                PlayerSDK.waitForInitialization();
                if(originalPlayerConfig.get().drmConfiguration != null) {
                    // query the supported DRMs in the background
                    DrmUtils.getSupportedDRM();

                    setDrmCrashlogInfo(originalPlayerConfig.get());
                }
                return null;
            } catch (Throwable t) {
                return t;
            }
        }

        /**
         * Every early exit leaves openReleaseLock unheld, releasing it before any fatal report;
         * the success path still holds it when it calls onRenderers.
         */
        private void onPostExecute(@Nullable Throwable error)  {
            try {
                openReleaseLock.acquire();
            } catch (InterruptedException e) {
                onFatalPlayerException(new BranovexPlayerException(2,
                        0, "Exception during opening player: " + e.getMessage(), e, null));
                return;
            }
            if (released) {
                Log.d("PlayerController", "Stop opening released player");
                openReleaseLock.release();
                return;
            }
            if (error != null) {
                //we will be in released state
                openReleaseLock.release();
                onFatalPlayerException(new BranovexPlayerException(2, 8, "Error while initializing the SDK", error, null));
                return;
            }
            PlayerConfig playerConfig = originalPlayerConfig.get();
            if (playerConfig == null) {
                //we will be in released state
                openReleaseLock.release();
                onFatalPlayerException(new BranovexPlayerException(2, 8, "No PlayerConfig available, unable to start playback", null, null));
                return;
            }
            // Pending containers are reused when both configs lack DRM, when only the pending
            // config had DRM, or when both use the same drm and audioDrm. Example: no pending DRM
            // but a new one with DRM makes it release the pending resources and build new
            // containers.
            List<TrackRendererPlugin.TrackRendererContainer> renderers = null;
            if (!pendingResources.trackRendererContainers.isEmpty()) {
                PlayerConfig pendingPlayerConfig = pendingResources.playerConfig.get();
                if (pendingPlayerConfig != null && ((pendingPlayerConfig.drmConfiguration == null && playerConfig.drmConfiguration == null)
                        || (pendingPlayerConfig.drmConfiguration != null && playerConfig.drmConfiguration == null)
                        || (pendingPlayerConfig.drmConfiguration != null && playerConfig.drmConfiguration != null &&
                            pendingPlayerConfig.drmConfiguration.drm == playerConfig.drmConfiguration.drm &&
                            pendingPlayerConfig.drmConfiguration.audioDrm == playerConfig.drmConfiguration.audioDrm))) {
                    // The list is copied and then cleared, so ownership passes to this open and
                    // pendingResources no longer hold the containers.
                    renderers = new ArrayList<>(pendingResources.trackRendererContainers);
                    pendingResources.trackRendererContainers.clear();
                } else {
                    pendingResources.release();
                }
            }
            if (renderers == null) {
                //no reusable renderer containers, create new ones
                try {
                    DrmConfiguration rendererDrmConfig = onCreateRendererContainers(playerConfig);
                    renderers = plugin.createRendererContainers(PlayerController.this, rendererDrmConfig);
                } catch (BranovexPlayerException e) {
                    Log.e("PlayerController", "Error while creating renderers: " + e.getMessage());
                    //we will be in released state
                    openReleaseLock.release();
                    onFatalPlayerException(e);
                    return;
                }
            }

            //region check we are allowed to change display config
            DisplayHelper.MediaRouterCallback callback = mediaRouterCallback;
            int displayConfig = getSecondaryDisplay();
            // Example: a value of 9 has bit 8 set, so addCallback is false and no callback is
            // added; 1 leaves it clear.
            boolean addCallback = (displayConfig & 8) != 8;
            if (addCallback && callback == null) {
                //open up the open-lock, as we are going to block on mediarouter initializaton (as there might not be any primary there yet)
                openReleaseLock.release();
                callback = DisplayHelper.createCallback(getContext().getApplicationContext(), PlayerController.this);
                try {
                    DisplayHelper.addCallback(context.getApplicationContext(), callback);
                } catch (Exception e) {
                    //we will be in released state
                    onFatalPlayerException(new BranovexPlayerException(2, 8,
                            "Exception trying to add MediaRouter callback: " + e.getMessage(), e, null));
                    return;
                }
                try {
                    openReleaseLock.acquire();
                } catch (InterruptedException e) {
                    onFatalPlayerException(new BranovexPlayerException(2,
                            0, "Exception during opening player: " + e.getMessage(), e, null));
                    return;
                }
                // Checked again because a release may have run while the lock was free.
                if (released) {
                    Log.d("PlayerController", "Stop opening released player");
                    openReleaseLock.release();
                    return;
                }
                // Stored only after the re-check, so a released loader leaves mediaRouterCallback
                // unset.
                mediaRouterCallback = callback;
            }
            //endregion

            //region recreate player
            maybeChangePlayerState(State.Preparing);
            onRenderers(plugin, extraParameters, renderers);
            //endregion
        }

    }

    @Nullable
    protected DrmConfiguration onCreateRendererContainers(@NonNull PlayerConfig playerConfig) {
        return playerConfig.drmConfiguration;
    }

    @NonNull
    private PlayerConfig maybeUpdateFallbackPlayerConfig(@NonNull PlayerConfig playerConfig) {
        PlayerConfig oldPlayerConfig = getPlayerConfig();
        if (oldPlayerConfig == null) {
            Log.e("PlayerController", "Can't apply current playback settings");
            return playerConfig;
        } else {
            PlayerConfig.Builder builder = new PlayerConfig.Builder(playerConfig);
            builder.positionUs(oldPlayerConfig.positionUs);
            builder.volume(oldPlayerConfig.volume);

            //keep a manually selected video quality
            if (getVideoQualityMode() == -2) {
                VideoTrackQuality videoTrackQuality = getVideoQuality();
                if (videoTrackQuality != null) {
                    AbrConfiguration abrConfiguration = getAbrConfiguration().update().manualSelection(videoTrackQuality.getFormat()).get();
                    builder.abrConfiguration(abrConfiguration);
                }
            }
            if (selectedAudioTrack != null) {
                String languageAudio = selectedAudioTrack.getLanguage();
                if (languageAudio != null) {
                    builder.preferredAudioLanguage(languageAudio);
                }
            }
            if (selectedSubtitleTrack != null) {
                String languageSubtitle =  selectedSubtitleTrack.getLanguage();
                if (languageSubtitle != null) {
                    builder.preferredTextLanguage(languageSubtitle);
                }
            }
            return builder.get();
        }
    }

    // ----------------- debug -------------------

    /**
     * Use this only in non-time-critical context such as on the UI thread when a touch is triggered; used for testing/debugging
     */
    public boolean waitForMessages() {
        ExoPlayer player = this.player.get();
        if (player != null && trackRendererContainers.size() > 0) {
            for (TrackRendererPlugin.TrackRendererContainer container: trackRendererContainers) {
                PlayerMessage message = player.createMessage(container.renderer);
                try {
                    message.setType(10000).send().blockUntilDelivered();
                } catch (InterruptedException e) {
                    Log.e("PlayerController", "Interrupted while waiting for messages to be delivered");
                }
            }
            return true;
        } else {
            return false;
        }
    }
    // ----------------- debug -------------------



    // ----------------- renderer -------------------
    protected AudioMismatchListener getAudioMismatchListener() {
        return audioMismatchListener;
    }

    @Nullable
    protected AudioTrackBufferSizeProvider getAudioTrackBufferSizeProvider() {
        return audioTrackBufferSizeProvider;
    }

    /**
     * Forwards audio timestamp mismatches from the audio renderer to playerListeners without
     * changing the values.
     */
    private class AudioMismatchListenerImpl implements AudioMismatchListener {
        @Override
        public void onPositionFramesMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs, long systemTimeUs, long playbackPositionUs) {
            playerListeners.firePositionFramesMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs, systemTimeUs, playbackPositionUs);
        }

        @Override
        public void onSystemTimeUsMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs, long systemTimeUs, long playbackPositionUs) {
            playerListeners.fireSystemTimeUsMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs, systemTimeUs, playbackPositionUs);
        }
    }

    //endregion

    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackType {
    }

    /**
     * Delegate for the playback control operations of the controller
     */
    private interface ControllerAPIDelegate {
        void pause();

        void play();

        void setPosition(long position);

        void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration);

        void attach(@NonNull PlayerController playerController);

        void detach(@NonNull PlayerController playerController, boolean isReplayedPlayer);

        void saveState(Bundle savedStates);
    }
}
