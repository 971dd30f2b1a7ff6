/*
 * Sets up one playback session once its track renderers are available. onRenderers collects the
 * renderer containers and builds or reuses a track selector, load control and ExoPlayer, taking
 * reusable ones from pendingResources. It attaches listeners, DRM key groups and the surface, then
 * either prepares the media source directly or waits for the ad loader to supply one. Track
 * selection callbacks from the selector come back into this class, which updates the selected and
 * activated tracks and fires the PlayerListeners events. The openCounter value ties DRM key groups
 * and player event listeners to the current open.
 */
package com.branovex.android.player;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Surface;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.KeyStatus;
import com.branovex.android.player.exceptions.BlocklistException;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.FilterException;
import com.branovex.android.player.exceptions.TunnelingException;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.state.PlaybackStateMachine;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.Renderer;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.utils.TimeUtils;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The central class of the PlayerSDK that manages an individual playback session
 */
public class PlayerController {

  /**
   * Assigned in onRenderers only when no ad media source hook is needed; on the ad path the source
   * goes straight to prepareMediaSource from the ad loader callback.
   */
  protected MediaSource mediaSource;
  private final Context context;
  protected final PlayerListeners playerListeners;
  private final PlaybackStateMachine playbackStateMachine;

  /**
   * onRenderers sets this inside a block synchronized on this reference, so the player and its
   * listeners are installed together; it is null until then.
   */
  private final AtomicReference<ExoPlayer> player;
  private AtomicReference<ExtendedTrackSelector> trackSelector;
  /**
   * Holds a track selector, load control and player that can be reused; each is taken with
   * getAndSet(null), so it is reused at most once.
   */
  private final PendingResources pendingResources;
  private final Handler mainHandler;
  private final Looper playerLooper;
  /**
   * Released in onRenderers after the new player is fully configured, before the ad loader and
   * media source steps run.
   */
  private final Semaphore openReleaseLock;

  /**
   * When this holds null, onRenderers prepares the view components and then returns without
   * building a selector or player.
   */
  protected AtomicReference<PlayerConfig> originalPlayerConfig;
  /**
   * onRenderers appends to this list, and the renderers factory turns the whole list into the
   * player's renderer array in list order.
   */
  private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;

  /**
   * A single instance shared by every player this controller builds; it is added to each new
   * player in onRenderers.
   */
  private final ExoPlayerMediaPeriodListener exoPlayerMediaPeriodListener = new ExoPlayerMediaPeriodListener();
  // Defines the currently visible player view for displaying the video
  @Nullable
  private volatile IPlayerView playerView;

  /**
   * Compared with each activated non-ad model selection to decide whether firePlayerModelChanged
   * must be sent.
   */
  @NonNull
  private PlayerModel playerModel;
  private final TimelineManager timelineManager;
  private final BandwidthMeterWrapper bandwidthMeterWrapper;
  private AtomicReference<AdLoader> adLoader;

  @Nullable
  private ExoPlayerEventListener exoPlayerEventListener;

  /**
   * Reapplied to a newly built player only when it differs from 1f.
   */
  private float volume = 1f;

  /**
   * Becomes true on the first activated selection that is not an ad.
   */
  private boolean firstTrackSelectionCompleted;
  @NonNull
  protected final List<DrmLicenseManager> drmLicenseManagers;
  @Nullable
  private VideoTrack selectedVideoTrack;
  // Contains the track that is activated, which can differ from selectedVideoTrack at the
  // beginning of the playback until audio/video transition time stamps are found.
  @Nullable
  private VideoTrack activatedVideoTrack;
  /**
   * The audio track most recently chosen by the track selector.
   */
  @Nullable
  private AudioTrack selectedAudioTrack;
  /**
   * The audio track last reported to listeners; compared with each new selection so an audio
   * change event fires only on a real change.
   */
  @Nullable
  private AudioTrack activatedAudioTrack;
  // Stores the active open counter
  private int openCounter;
  /**
   * The subtitle track most recently chosen by the track selector.
   */
  @Nullable
  private SubtitleTrack selectedSubtitleTrack;
  /**
   * The subtitle track last reported to listeners, kept so repeated selections of the same track
   * fire no event.
   */
  @Nullable
  private SubtitleTrack activatedSubtitleTrack;

  /**
   * Filled from pendingResources in onRenderers, so it holds null when nothing was pending.
   */
  private final AtomicReference<BranovexLoadControl> loadControl;
  @NonNull
  private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;
  @Nullable
  private VideoFilterConfiguration adsFilterConfiguration = null;
  /**
   * Handed to the track selector in onRenderers and then cleared, so each pending filter list is
   * added once.
   */
  @Nullable
  private List<PlayerModelFilter> pendingPlayerModelFilters;
  /**
   * Applied through setSurface once a player exists, then cleared.
   */
  @Nullable
  private Surface pendingSurface;
  /**
   * Passed to every player built or reused in onRenderers.
   */
  private int videoChangeFrameRateStrategy = 0;
  /**
   * Tells each BranovexDrmSessionManager which key IDs belong to the selected model. Managers of
   * type Other get both video and audio keys. Video or Audio managers get their own type's keys
   * only when PlayerSDK.FORCE_SINGLE_DRM_SESSION is set, and otherwise get nothing here. Example:
   * an Other manager and a model with two video qualities, each with one scheme data holding key
   * IDs, leads to two addGroupWithKeys calls on the same group.
   */
  private void setKeyIdsToDrmSessionManagers(@NonNull ExtendedTrackSelector.ModelSelection selectedPlayerModel) {
    for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
      if (drmLicenseManager instanceof BranovexDrmSessionManager) {
        BranovexDrmSessionManager pluginDrmLicenseManager = (BranovexDrmSessionManager) drmLicenseManager;
        // The group id pairs the open counter with the model uid, so it differs whenever either of
        // them differs.
        Object groupIds = new Pair<>(openCounter, selectedPlayerModel.uid);
        if (pluginDrmLicenseManager.getTrackType() == TrackRendererPlugin.Type.Other ||
            (pluginDrmLicenseManager.getTrackType() == TrackRendererPlugin.Type.Video && PlayerSDK.FORCE_SINGLE_DRM_SESSION)) {
          // Add the keys to the group
          for (VideoTrack videoTrack : selectedPlayerModel.playerModel.getVideoTracks()) {
            for (VideoTrackQuality videoTrackQuality : videoTrack.getQualities()) {
              DrmInitData drmInitData = videoTrackQuality.getDrmInitData();

              if (drmInitData != null) {
                for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                  DrmInitData.SchemeData schemeData = drmInitData.get(i);
                  // Scheme data without key IDs, or with an empty array, adds no group.
                  if (schemeData.keyIds != null && schemeData.keyIds.length != 0) {
                    pluginDrmLicenseManager.addGroupWithKeys(groupIds, schemeData.keyIds);
                  }
                }
              }
            }
          }
        }

        // Same rule as for video: Other managers always, Audio managers only in forced
        // single-session mode.
        if (pluginDrmLicenseManager.getTrackType() == TrackRendererPlugin.Type.Other ||
            (pluginDrmLicenseManager.getTrackType() == TrackRendererPlugin.Type.Audio && PlayerSDK.FORCE_SINGLE_DRM_SESSION)) {
          // Add the keys to the group
          for (AudioTrack audioTrack : selectedPlayerModel.playerModel.getAudioTracks()) {
            DrmInitData drmInitData = audioTrack.getDrmInitData();
            if (drmInitData != null) {
              for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                DrmInitData.SchemeData schemeData = drmInitData.get(i);
                if (schemeData.keyIds != null && schemeData.keyIds.length != 0) {
                  pluginDrmLicenseManager.addGroupWithKeys(groupIds, schemeData.keyIds);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   *
   * @return true if at least one video is allowed to be output or no video track is found at all
   */
  private boolean isVideoOutputAllowed(@NonNull PlayerModel playerModel) {
    // A model without video tracks counts as allowed.
    if (playerModel.getVideoTracks().isEmpty()) {
      // Audio only is always allowed
      return true;
    }
    boolean outputAllowed = false;
    // Use allowed state of the track
    for (VideoTrack videoTrack : playerModel.getVideoTracks()) {
      // Trick-mode tracks never count, even if their output is allowed. Example: tracks [trick
      // allowed, normal not allowed] give false, because the loop ends with the second track's
      // result.
      outputAllowed = !videoTrack.isTrickModeTrack() && videoTrack.isOutputAllowed();
      if (outputAllowed) {
        break;
      }
    }
    return outputAllowed;
  }

  /**
   * Runs once the plugin has created the renderers. It builds the whole player pipeline in a fixed
   * order: view components, track selector, load control, track preferences and filters, the
   * player and its listeners, the surface, the ad loader, and finally the media source. Reused
   * objects from pendingResources replace newly built ones where they exist.
   */
  private synchronized void onRenderers(@NonNull final PlayerPlugin playerPlugin, @Nullable final ExtraParameters extraParameters,
                                        @NonNull List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers) {
    this.trackRendererContainers.addAll(trackRendererContainers);

    Renderer videoRenderer = null;
    // No break, so with several video renderers the last one is used; with none, null goes to the
    // track selection factory.
    for (int i = 0; i < trackRendererContainers.size(); i++) {
      if (trackRendererContainers.get(i).renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
        videoRenderer = trackRendererContainers.get(i).renderer;
      }
    }

    // View components are always prepared on the main thread, right away if already there,
    // otherwise by posting.
    if (isOnHandlerThread(mainHandler)) {
      preparePlayerViewComponents();
    } else {
      mainHandler.post(this::preparePlayerViewComponents);
    }

    final PlayerConfig config = this.originalPlayerConfig.get();
    if (config == null) {
      // No configuration available, nothing to set up
      return;
    }

    ExtendedTrackSelector trackSelector = null;
    VideoTrackSelection.Factory trackSelectionFactory = new VideoTrackSelection.Factory(this, videoRenderer);

    // If there was a trackSelector object, we reuse it
    ExtendedTrackSelector endSelector = (ExtendedTrackSelector) this.pendingResources.trackSelector.getAndSet(null);
    // No pending selector, so a new one is built with callbacks that read player state and DRM key
    // status from this controller.
    if (endSelector == null) {
      trackSelector = new ExtendedTrackSelector(getViewportSize(this.playerView),
          trackSelectionFactory,
          new ExtendedTrackSelector.PlayerInfoProvider() {
            @Override
            public int getCurrentPeriodIndexInCurrentWindow() {
              ExoPlayer player = PlayerController.this.player.get();
              // Before a player is set there is no period, so -1 is returned.
              if (player == null) {
                return -1;
              }
              return PlayerController.getCurrentPeriodIndexInCurrentWindow(player);
            }

            @NonNull
            @Override
            public KeyStatus getDrmKeyStatus(@NonNull VideoTrackQuality videoTrackQuality, @Nullable Format videoInputFormat) {
              // The first manager of type Video or Other decides the result, even when its answer
              // is Unknown after the fallback; without such a manager the status is Unknown.
              for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                if (drmLicenseManager instanceof BranovexDrmSessionManager) {
                  BranovexDrmSessionManager sessionManager = (BranovexDrmSessionManager) drmLicenseManager;
                  if (sessionManager.getTrackType() == TrackRendererPlugin.Type.Video || sessionManager.getTrackType() == TrackRendererPlugin.Type.Other) {
                    KeyStatus status = sessionManager.getVideoDrmKeyStatus(videoTrackQuality);
                    if (status == KeyStatus.Unknown && videoInputFormat != null) {
                      // We know about this quality, but it is unknown. This means we should check if the input format provides
                      // better insights.
                      status = sessionManager.getVideoDrmKeyStatus(videoInputFormat);
                    }
                    return status;
                  }
                }
              }
              return KeyStatus.Unknown;
            }
          }, new ExtendedTrackSelector.EventListener() {
        @Override
        public void onTrackSelectionActivated(@NonNull ExtendedTrackSelector.ModelSelection modelSelection) {
          // Ad selections change neither the stored tracks nor the state machine, and fire no
          // events.
          if (modelSelection.isAd) {
            // No need to activate an ad track here
            return;
          }
          firstTrackSelectionCompleted = true;
          // Worked out before migrateFromPlayerModel, so the comparison uses the model held before
          // this selection.
          boolean playerModelChanged = !PlayerController.this.playerModel.equals(modelSelection.playerModel);

          PlayerController.this.migrateFromPlayerModel(modelSelection.playerModel);

          // Store the new selections
          selectedVideoTrack = modelSelection.selectedVideoTrack;
          selectedAudioTrack = modelSelection.selectedAudioTrack;
          selectedSubtitleTrack = modelSelection.selectedSubtitleTrack;

          if (playerModelChanged) {
            playerListeners.firePlayerModelChanged();
          }
          // Compared with the previously activated tracks, which are updated only further down, so
          // each change event fires only when the track actually differs.
          if (!Util.areEqual(activatedVideoTrack, modelSelection.selectedVideoTrack)) {
            playerListeners.fireVideoTrackChanged(modelSelection.selectedVideoTrack);
          }
          if (!Util.areEqual(activatedAudioTrack, modelSelection.selectedAudioTrack)) {
            playerListeners.fireAudioTrackChanged(modelSelection.selectedAudioTrack);
          }
          if (!Util.areEqual(activatedSubtitleTrack, modelSelection.selectedSubtitleTrack)) {
            playerListeners.fireSubtitleTrackChanged(modelSelection.selectedSubtitleTrack);
          }
          // True only when no video track was selected and no non-trick video track allows output;
          // in that case an output-not-allowed error is fired.
          boolean videoOutputAllowed = modelSelection.selectedVideoTrack == null && !isVideoOutputAllowed(modelSelection.playerModel);
          if (videoOutputAllowed) {
            BranovexPlayerException error = createOutputNotAllowedException(null);
            playerListeners.fireError(error);
          }

          // Updated after the events, so the next activation compares against this selection.
          activatedVideoTrack = modelSelection.selectedVideoTrack;
          activatedAudioTrack = modelSelection.selectedAudioTrack;
          activatedSubtitleTrack = modelSelection.selectedSubtitleTrack;

          // The pause happens only in the output-blocked case and only when pause on HDMI
          // disconnect is configured.
          if (videoOutputAllowed && isPauseOnHdmiDisconnected()) {
            // If the video output is stopped (because of a HDMI connected that currently has a video
            // track in it that is not allowed) we pause if pause on HDMI disconnected option
            // has been specified by the user
            pause();
          }
          // The state machine is told the tracks are ready only after all selections and events
          // have been handled.
          playbackStateMachine.onTrackModelReady();
          startDispatchingPlaybackObservations();
        }

        @Override
        public void onTrackSelection(@NonNull ExtendedTrackSelector.ModelSelection modelSelection) {
          // We have selected different tracks, let the DrmSessionManagers know which keys they have to care for now
          setKeyIdsToDrmSessionManagers(modelSelection);
        }

        @Override
        public void onVideoKeyStatusChanged(List<VideoTrackQuality> qualities) {
          playerListeners.fireTrackKeyStatusChanged(qualities);
        }

        @Override
        public void onUnsupportedContent(int trackType, int filterReason) {
          // A track filtered out for a reason becomes a FilterException carrying the reason as
          // text.
          playerListeners.fireError(FilterException.create(trackType, filterReason, SdkConsts.filterReasonToString(filterReason)));
        }

        @Override
        public void onNoRendererFound(int trackType) {
          Log.w("PlayerController", "No renderer found for content type: " + SdkConsts.mediaTypeToString(trackType));
        }

        @Override
        public void onTunnelingError(@NonNull TunnelingException tunnelingException) {
          // Tunneling failures are forwarded as player errors that keep the original exception as
          // cause.
          playerListeners.fireError(new BranovexPlayerException(1, 40, tunnelingException.reasonString(), tunnelingException));
        }

        @Override
        public void onVideoBlocklistError(@NonNull BlocklistException failure) {
          playerListeners.fireError(new BranovexPlayerException(1, 41, "Video blocklist error", failure));
        }
      }, config);
    } else {
      // There was already a track selector, we carry over the PlayerConfig to it
      trackSelector = endSelector;
      // A reused selector keeps its state but takes the current config.
      trackSelector.setPlayerConfig(config);
    }
    this.trackSelector.set(trackSelector);
    // Runs for both new and reused selectors, so the viewport always matches the current view.
    trackSelector.setViewportSize(getViewportSize(this.playerView));


    // Reuse a LoadControl object if there is one
    BranovexLoadControl endControl = (BranovexLoadControl) this.pendingResources.loadControl.getAndSet(null);
    this.loadControl.set(endControl);

    // Preselections, the HD limit, the initial video track, filters and codec preferences are set
    // before the player uses the selector.
    setDownloaderPreselectedTracks(trackSelector, config);
    setVideoHdEnabled(trackSelector, isHdPlaybackEnabled());
    setInitialVideoTrack(trackSelector, config);
    setVideoFilterConfiguration(videoFilterConfiguration, adsFilterConfiguration);
    setVideoCodec(trackSelector, getMediaCodecSelector(), config);
    // Set preference audio track ID
    setAudioPreferredTrack(trackSelector, config);
    // Set preference subtitle track ID
    setSubtitlePreferredTrack(trackSelector, config);

    // Filters are added only after the tracks have been set
    trackSelector.addPlayerModelFilters(pendingPlayerModelFilters);
    // Cleared so a later onRenderers call does not add the same filters twice.
    pendingPlayerModelFilters = null;


    applyExoConfiguration();

    final ExoPlayer player;
    // A reused player skips the builder, so the current buffer configuration is pushed to its load
    // control directly.
    if (pendingResources.player.get() != null) {
      player = (ExoPlayer) pendingResources.player.getAndSet(null);
      getLoadControl().updateBufferConfiguration(this.getBufferConfiguration());
    } else {
      ExoPlayer.Builder exoBuilder = new ExoPlayer.Builder(context)
          .setRenderersFactory((eventHandler, videoRendererEventListener, audioRendererEventListener, textRendererOutput, metadataRendererOutput) -> {
            Renderer[] renderers = new Renderer[PlayerController.this.trackRendererContainers.size()];
            int index = 0;
            for (TrackRendererPlugin.TrackRendererContainer trackRendererContainer : PlayerController.this.trackRendererContainers) {
              renderers[index++] = trackRendererContainer.renderer;
            }
            return renderers;
          })
          .setTrackSelector(trackSelector)
          .setLoadControl(getLoadControl())
          .setBandwidthMeter(bandwidthMeterWrapper)
          .setLooper(playerLooper)
          .setThrowsWhenUsingWrongThread(PlayerSDK.THROWS_WHEN_USING_WRONG_THREAD_DEBUG)
          .setReleaseTimeoutMs(PlayerSDK.PLAYER_RELEASE_TIMEOUT_MS);
      player = exoBuilder.build();
    }


    player.setUseStandaloneMediaClock(config.useStandaloneMediaClock);

    // Holding the lock while setting the player and attaching listeners means code that syncs on
    // the same reference never sees the new player without its listeners.
    synchronized (PlayerController.this.player) {
      PlayerController.this.player.set(player);

      // Create the player listener for the new player instance
      exoPlayerEventListener = new ExoPlayerEventListener(openCounter);
      player.addListener(exoPlayerEventListener);
      player.addMediaPeriodListener(exoPlayerMediaPeriodListener);
      applyAudioFocusConfiguration();
    }
    updateRendererBufferConfiguration();
    setTrickplayConfiguration(getTrickplayConfiguration());
    Log.d("PlayerController", "Setting FrameRate Strategy to " + videoChangeFrameRateStrategy);
    player.setVideoChangeFrameRateStrategy(videoChangeFrameRateStrategy);
    player.setSeekParameters(getSeekParameters(PlayerSDK.SEEK_MODE));
    // Add our listeners to the track selector
    addDrmEventListener(trackSelector);
    addVideoRendererListener(trackSelector);
    // A surface set before any player existed is applied now and then dropped.
    if (pendingSurface != null) {
      setSurface(pendingSurface);
      pendingSurface = null;
    }
    // On API 21 and later a new audio session id is generated for tunneling.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setTunnelingSessionId(C.generateAudioSessionIdV21(PlayerSDK.getContext()));
    }

    // Video metadata reporting is only turned on when someone listens for it.
    if (!playerListeners.getVideoMetadataListeners().isEmpty()) {
      enableVideoMetadataListener(player, true);
    }

    openReleaseLock.release();
    // Apply the volume on the new player instance
    if (volume != 1f) {
      // Only apply when volume has another value than 1f
      setVolume(volume);
    }

    // An existing ad loader is pointed at this controller; otherwise the config may create one.
    AdLoader adLoader = PlayerController.this.adLoader.get();
    if (adLoader != null) {
      adLoader.setPlayerController(this);
    }
    if (adLoader == null) {
      // Trigger the ad creation
      adLoader = createAdLoader(config);
      if (adLoader != null) {
        PlayerController.this.setAdLoader(adLoader);
        // Call after setAdLoader()
        adLoader.setPlayerController(this);
      } else if (config.adRequest != null || config.adSchedule != null) {
        BranovexPlayerException se =
                new BranovexPlayerException(
                        2,
                        31,
                        "Ad request is not supported", null, null);
        onFatalPlayerException(se);
        return;
      }
    }

    // The surface and ad container are prepared on the main thread; the posted task checks that
    // the same view is still current.
    final IPlayerView currentPlayerView = playerView;
    if (currentPlayerView != null) {
      if (isOnHandlerThread(mainHandler)) {
        preparePlayerViewSurface(currentPlayerView);
        preparePlayerViewAdContainer(currentPlayerView);
      } else {
        final IPlayerView playerView = currentPlayerView;
        mainHandler.post(() -> {
          if (PlayerController.this.playerView == playerView) {
            preparePlayerViewSurface(playerView);
            preparePlayerViewAdContainer(playerView);
          }
        });
      }
    }

    // SingleControllerPlaylist instances never wait for the ad hook.
    boolean requiresMediaSourceHook = adLoader != null && adLoader.requiresMediaSourceHook() && !(this instanceof SingleControllerPlaylist);
    if (!requiresMediaSourceHook) {
      // We are not waiting for the ad call, so the media source can be created right away
      this.mediaSource = createMediaSource(playerPlugin);
      this.prepareMediaSource(player, mediaSource);
      // Initial seek if instructed
      if (config.positionUs > 0) {
        if (timelineManager.getProvider() != null) {
          Log.w("PlayerController", "Ignoring configuration positionUs since an InitialPositionProvider is set");
        } else {
          player.seekTo(TimeUtils.us2ms(config.positionUs));
        }
      }
      // Playback stays paused when the open was caused by an HDMI state change and pause on HDMI
      // disconnect is set.
      boolean startPaused = config.pauseOnHdmiDisconnected && extraParameters != null && extraParameters.hdmiStateChanged;
      if (this.isPlayWhenReady() && !startPaused) {
        this.play();
      }
    } else {
      /* If the ad creation is pending we do not create the media source in this thread
       * instead we wait either for the success or for failure
       */
      try {
        final PlayerConfig finalConfig = config;
        // Media source creation is left to the ad loader; preparing, seeking and starting happen
        // in its callbacks.
        adLoader.createMediaSource(this.createAdsId(finalConfig), finalConfig, playerPlugin, new AdLoader.Listener() {
          @Override
          public void onMediaSource(@NonNull MediaSource mediaSource) {
            final ExoPlayer player = PlayerController.this.player.get();
            // The player may have been cleared before the callback runs, which is reported as a
            // fatal error.
            if (player != null) {
              PlayerController.this.prepareMediaSource(player, mediaSource);
              // Initial seek if instructed
              if (finalConfig.positionUs > 0) {
                player.seekTo(TimeUtils.us2ms(finalConfig.positionUs));
              }
              if (PlayerController.this.isPlayWhenReady()) {
                PlayerController.this.play();
              }
            } else {
              BranovexPlayerException se =
                  new BranovexPlayerException(
                      2,
                      31,
                      "Error player is null", null, null);
              onFatalPlayerException(se);
            }
          }

          @Override
          public void onError(@NonNull Exception e) {
            BranovexPlayerException se =
                new BranovexPlayerException(
                    2,
                    31,
                    "Error creating media source", e, null);
            onFatalPlayerException(se);
          }
        });
      } catch (Exception e) {
        // A synchronous failure inside createMediaSource is handled like an asynchronous onError.
        BranovexPlayerException se =
            new BranovexPlayerException(
                2,
                31,
                "Error creating media source", e, null);
        onFatalPlayerException(se);
      }

    }
  }

  /**
   * Carries whether this open was triggered by an HDMI state change; onRenderers reads it only to
   * decide whether to start paused.
   */
  protected static final class ExtraParameters {
    protected final boolean hdmiStateChanged;

    protected ExtraParameters(boolean hdmiStateChanged) {
      this.hdmiStateChanged = hdmiStateChanged;
    }
  }
}
