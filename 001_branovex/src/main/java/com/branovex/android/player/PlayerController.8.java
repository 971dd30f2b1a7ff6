/*
 * Wraps an ExoPlayer instance and keeps the player, track selector, ad loader and opened config in
 * atomic references, so other threads can read them and find them empty. Config values are turned
 * into track selector settings such as downloaded-track preselection, audio and subtitle
 * overrides, codec filters and disabled renderers. Audio focus changes go through an
 * AudioFocusCoordinator and are re-applied on the player looper. View changes are made on the main
 * thread, while load errors are handled on the player handler. When a display rejects
 * secondary-display output, the state is saved to a Bundle, playback is paused, and it is reopened
 * once the display is allowed again.
 */
package com.branovex.android.player;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.downloader.DownloadInfo;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.network.HttpListener;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.audiofocus.AudioFocusLossListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.utils.ScreenUtils;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.AudioFocusCallback;
import com.branovex.media3.exoplayer.ExoConfiguration;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.Renderer;
import com.branovex.media3.exoplayer.SeekParameters;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;
import com.branovex.media3.exoplayer.source.MediaSource;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {

    /**
     * Lifecycle states kept in playerState; onStreamingLoadError checks for Idle so that no
     * warning is raised when nothing is loaded.
     */
    public enum State {
        Idle,
        Preparing,
        Buffering,
        Pausing,
        Playing,
        Finished
    }

    @NonNull
    private final Context context;

    /**
     * The holder may be empty, so readers such as preparePlayerViewSurface and the audio focus
     * calls pass or test player.get() without assuming a player exists.
     */
    @NonNull
    private final AtomicReference<ExoPlayer> player;

    /**
     * May hold null; every use here reads it into a local and checks for null before calling the
     * selector.
     */
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;

    @NonNull
    private final Handler mainHandler;

    /**
     * onStreamingLoadError re-posts itself to this handler, so its checks and listener calls
     * always run on this handler's looper.
     */
    @NonNull
    private final Handler playerHandler;

    /**
     * updateAudioFocusConfiguration compares this against the calling thread's looper to decide
     * whether to apply focus settings now or post them.
     */
    @NonNull
    private final Looper playerLooper;

    @NonNull
    protected final PlayerListeners playerListeners;

    /**
     * Config the content was opened with; it is the fallback for audio focus, the source of the
     * HDMI pause flag and the base for createMediaSource, and a null value suppresses load-error
     * warnings.
     */
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;

    /**
     * Volatile because onDisplayInfoChanged reads it from other threads; callers copy it to a
     * local first so a concurrent setPlayerView cannot change it between the null check and the
     * posted lambda.
     */
    @Nullable
    private volatile IPlayerView playerView;

    /**
     * Replaced through migrateFromPlayerModel so that sideloaded thumbnail tracks survive the
     * swap; setDownloaderPreselectedTracks reads its sideloaded subtitles.
     */
    @NonNull
    private PlayerModel playerModel;

    /**
     * Its setters return a boolean, and the callers below re-apply the focus configuration only
     * when that result is true.
     */
    private final AudioFocusCoordinator audioFocusCoordinator = new AudioFocusCoordinator();

    @NonNull
    private AtomicReference<AdLoader> adLoader;

    /**
     * Non-null only while playback is held back by a rejected display; it stores the state saved
     * at the first rejection and is cleared after a successful reopen.
     */
    @Nullable
    private Bundle secondaryDisplayPlayerConfig;

    @NonNull
    private State playerState = State.Idle;

    /**
     * Always returns a Uri and never null. When there is no ad request, no request bundle, or no
     * TAG_URL_KEY entry, Uri.EMPTY is returned so callers get a stable id without an ad tag.
     */
    @NonNull
    private Object createAdsId(@NonNull PlayerConfig playerConfig) {
        String tagUrl = null;
        if (playerConfig.adRequest != null && playerConfig.adRequest.request != null) {
            tagUrl = playerConfig.adRequest.request.getString("TAG_URL_KEY");
        }
        if (tagUrl != null) {
            return Uri.parse(tagUrl);
        } else {
            return Uri.EMPTY;
        }
    }

    /**
     * Maps the integer seek mode to the shared SeekParameters constants: 1 gives PREVIOUS_SYNC, 2
     * gives NEXT_SYNC and 3 gives CLOSEST_SYNC. Every other value, including 0 and negatives,
     * gives EXACT.
     */
    @NonNull
    private SeekParameters getSeekParameters(int seekMode) {
        switch (seekMode) {
            case 1:
                return SeekParameters.PREVIOUS_SYNC;
            case 2:
                return SeekParameters.NEXT_SYNC;
            case 3:
                return SeekParameters.CLOSEST_SYNC;
            default:
                return SeekParameters.EXACT;
        }
    }

    /**
     * Inverse of getSeekParameters that compares by reference, so only the shared constants map
     * back. Any other instance, even one with equal tolerances, yields 0, and
     * getSeekMode(getSeekParameters(7)) is 0.
     */
    private int getSeekMode(@NonNull SeekParameters seekParameters) {
        int seekMode = 0;
        if (seekParameters == SeekParameters.PREVIOUS_SYNC) {
            seekMode = 1;
        } else if (seekParameters == SeekParameters.NEXT_SYNC) {
            seekMode = 2;
        } else if (seekParameters == SeekParameters.CLOSEST_SYNC) {
            seekMode = 3;
        }
        return seekMode;
    }

    /**
     * Writes static ExoConfiguration fields, so the values hold for every player in the process,
     * not only this controller. Four flags mirror PlayerSDK, and the last two are always forced to
     * true.
     */
    private void applyExoConfiguration() {

        /*
         * ExoPlayer config
         */
        ExoConfiguration.FORCE_TEXT_FATAL_EXCEPTION = PlayerSDK.FORCE_TEXT_FATAL_EXCEPTION;
        ExoConfiguration.ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION = PlayerSDK.ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION;

        ExoConfiguration.FORCE_VIDEO_CODEC_KEEP_PRIMARY_DRM_SESSION = PlayerSDK.FORCE_VIDEO_CODEC_KEEP_PRIMARY_DRM_SESSION;
        ExoConfiguration.DISCARD_VIDEO_CODEC_DRM_SESSION_ON_RELEASE = PlayerSDK.DISCARD_VIDEO_CODEC_DRM_SESSION_ON_RELEASE;
        ExoConfiguration.FORCE_AUDIO_CODEC_KEEP_PRIMARY_DRM_SESSION = PlayerSDK.FORCE_AUDIO_CODEC_KEEP_PRIMARY_DRM_SESSION;
        ExoConfiguration.DISCARD_AUDIO_CODEC_DRM_SESSION_ON_RELEASE = PlayerSDK.DISCARD_AUDIO_CODEC_DRM_SESSION_ON_RELEASE;

        ExoConfiguration.ENABLE_DYNAMIC_RENDERING_INTERVAL = true;
        ExoConfiguration.ENABLE_US_TO_MS_ROUNDING = true;
    }

    /**
     * Prefers the current config and falls back to the opened one; if both are null, null is
     * passed on and the coordinator receives no config.
     */
    private void applyAudioFocusConfiguration() {
        PlayerConfig config = getCurrentConfig();
        if (config == null) {
            config = originalPlayerConfig.get();
        }
        applyAudioFocusConfiguration(config);
    }

    final void applyAudioFocusConfiguration(@Nullable PlayerConfig config) {
        audioFocusCoordinator.apply(player.get(), config);
    }

    private void updateAudioFocusConfiguration() {
        // When called off the player looper, the work is posted to mainHandler and runs later, so
        // the setting is not yet applied when the public caller returns.
        if (playerLooper != Looper.myLooper()) {
            mainHandler.post(this::applyAudioFocusConfiguration);
            return;
        }
        applyAudioFocusConfiguration();
    }

    /**
     * Disables the audio focus handling.
     *
     * @see #resetAudioFocus()
     * @see #setAudioFocusLossListener(AudioFocusLossListener)
     */
    public void disableAudioFocus() {
        // Repeated calls with an unchanged state make the coordinator return false, so nothing is
        // re-applied or posted.
        if (audioFocusCoordinator.setRuntimeDisabled(true)) {
            updateAudioFocusConfiguration();
        }
    }

    /**
     * Resets the audio focus handling. Requires that disableAudioFocus has been called before.
     *
     * @see #disableAudioFocus()
     */
    public void resetAudioFocus() {
        // Only has an effect when disableAudioFocus switched the runtime flag on; otherwise the
        // coordinator reports no change and this returns quietly.
        if (audioFocusCoordinator.setRuntimeDisabled(false)) {
            updateAudioFocusConfiguration();
        }
    }

    /**
     * Follows the same change-gated pattern as disableAudioFocus, with the active flag in place of
     * the runtime-disabled flag.
     */
    public void setAudioFocusActive(boolean isActive) {
        if (audioFocusCoordinator.setActive(isActive)) {
            updateAudioFocusConfiguration();
        }
    }

    /**
     * Always builds from the opened config, not the current one, passing true as the second
     * argument.
     */
    @NonNull
    protected MediaSource createMediaSource(@NonNull PlayerPlugin playerPlugin) {
        return createContentMediaSource(originalPlayerConfig.get(), true, playerPlugin);
    }

    protected void prepareMediaSource(@NonNull ExoPlayer player, @NonNull MediaSource mediaSource) {
        player.prepare(mediaSource);
    }

    /**
     * Only thumbnail tracks marked sideloaded are copied into the new model; all others are
     * dropped when the field is replaced.
     */
    private void migrateFromPlayerModel(@NonNull PlayerModel newPlayerModel) {
        for (ThumbnailDataTrack tt : playerModel.getThumbnailDataTracks()) {
            if (tt.isSideloaded()) {
                newPlayerModel.addThumbnailTrack(tt);
            }
        }
        playerModel = newPlayerModel;
    }

    /**
     * Returns false when no config has been opened, so a controller without content never pauses
     * on HDMI disconnect.
     */
    private boolean isPauseOnHdmiDisconnected() {
        PlayerConfig config = originalPlayerConfig.get();
        if (config != null) {
            return config.pauseOnHdmiDisconnected;
        }
        return false;
    }

    /**
     * Preselection comes from the stored DownloadInfo for the content URL. For contentType 3 an
     * empty int[0] of video tracks becomes null, so no quality is preselected rather than none
     * being selectable; other content types pass empty arrays through unchanged. Subtitle
     * selections are never normalized, and sideloaded subtitles are read from the current
     * playerModel, so this must run after the model is set.
     */
    private void setDownloaderPreselectedTracks(@NonNull ExtendedTrackSelector selector, @NonNull PlayerConfig playerConfig) {
        DownloadInfo info = DownloadInfo.load(playerConfig.contentUrl);
        int[] videoTracks = info.videoTracks;
        List<TrackIndexOverride> audioTracks = info.getAudioTracks();

        // For this content type an empty selection is treated as no preselection
        if (playerConfig.contentType == 3) {
            if (videoTracks != null && videoTracks.length == 0) {
                videoTracks = null;
            }
            if (audioTracks != null && audioTracks.size() == 0) {
                audioTracks = null;
            }
        }
        selector.setPreselectedVideoQualities(videoTracks);
        selector.setPreselectedAudio(audioTracks);
        selector.setPreselectedSubtitle(info.getSubtitleTracks());
        selector.setPreselectedSideloadedTracks(playerModel.getSideloadedSubtitleTracks());
    }

    private void setVideoHdEnabled(@NonNull ExtendedTrackSelector selector, boolean isHdPlaybackEnabled) {
        selector.setVideoHdEnabled(isHdPlaybackEnabled);
    }

    private void setInitialVideoTrack(@NonNull ExtendedTrackSelector selector, @NonNull PlayerConfig playerConfig) {
        selector.setInitialVideoTrackGroupIndex(playerConfig.videoTrackGroupIndex);
    }

    /**
     * The codec filter and preferred codec infos reach the codec selector only when it is a
     * DefaultMediaCodecSelector; the track selector always gets the video filter.
     */
    private void setVideoCodec(@NonNull ExtendedTrackSelector selector, @NonNull MediaCodecSelector mediaCodecSelector, @NonNull PlayerConfig playerConfig) {
        if (mediaCodecSelector instanceof DefaultMediaCodecSelector) {
            DefaultMediaCodecSelector defaultMediaCodecSelector = (DefaultMediaCodecSelector) mediaCodecSelector;
            defaultMediaCodecSelector.setVideoCodecFilter(playerConfig.videoCodecFilter);
            defaultMediaCodecSelector.setPreferredCodecInfos(playerConfig.preferredCodecInfos);
        }
        selector.setVideoCodecFilter(playerConfig.videoCodecFilter);
    }

    /**
     * A group index of -2 means choosing by preferred language. A value above 0 sets an explicit
     * group and track override, and -1 clears the override. A value of 0, or any other negative,
     * leaves the existing override untouched. The audio codec filter is applied in every case.
     */
    private void setAudioPreferredTrack(@NonNull ExtendedTrackSelector selector, @NonNull PlayerConfig playerConfig) {
        if (playerConfig.audioTrackGroupIndex != -2) {
            if (playerConfig.audioTrackGroupIndex > 0) {
                selector.setAudioTrackIndexOverride(new TrackIndexOverride(playerConfig.audioTrackGroupIndex, playerConfig.audioTrackIndex));
            } else if (playerConfig.audioTrackGroupIndex == -1) {
                selector.setAudioTrackIndexOverride(null);
            }
        } else {
            selector.setPreferredAudioLanguage(playerConfig.preferredAudioLanguage);
        }

        selector.setAudioCodecFilter(playerConfig.audioCodecFilter);
    }

    private void setSubtitlePreferredTrack(@NonNull ExtendedTrackSelector selector, @NonNull PlayerConfig playerConfig) {
        // A value of -2 means language-based choice, used only when a language is set; otherwise
        // the override is cleared. A value of 0 or more sets a group and track override, and any
        // other negative clears it.
        if (playerConfig.subtitlesTrackGroupIndex != -2) {

            if (playerConfig.subtitlesTrackGroupIndex >= 0) {
                selector.setSubtitleTrackIndexOverride(new TrackIndexOverride(playerConfig.subtitlesTrackGroupIndex, playerConfig.subtitlesTrackIndex));
            } else {
                selector.setSubtitleTrackIndexOverride(null);
            }

        } else if (playerConfig.preferredTextLanguage != null) {
            selector.setPreferredSubtitleLanguage(playerConfig.preferredTextLanguage);
        } else {
            selector.setSubtitleTrackIndexOverride(null);
        }
    }

    /**
     * Each call passes a full list for one track type. When enabled is true, null is passed; when
     * it is false, the list holds the index of every container whose renderer has that type. For
     * example, with renderer types [2, 1, 1] and trackType 1, the list is [1, 2].
     */
    private void setRenderersEnabled(@NonNull ExtendedTrackSelector selector,
                                     @NonNull List<TrackRendererPlugin.TrackRendererContainer> rendererContainers,
                                     int trackType, boolean enabled) {
        List<Integer> disabledRenderers = null;

        if (!enabled) {
            disabledRenderers = new ArrayList<>();

            for (int renderIndex = 0; renderIndex < rendererContainers.size(); ++renderIndex) {
                TrackRendererPlugin.TrackRendererContainer container = rendererContainers.get(renderIndex);
                Renderer renderer = container.renderer;
                if (renderer.getTrackType() == trackType) {
                    disabledRenderers.add(renderIndex);
                }
            }
        }

        selector.setDisabledRendererIndices(disabledRenderers);
    }

    /**
     * Sets the view the player renders into.
     *
     * @param view the new player view
     */
    @MainThread
    public void setPlayerView(@Nullable IPlayerView view) {
        // Setting the same view again returns early, so the ad container and surface are not
        // re-attached and listeners are not notified.
        if (playerView == view) {
            return;
        }

        // Detach the ad container from the view hierarchy
        if (playerView != null) {
            AdLoader adLoader = this.adLoader.get();
            ViewGroup adContainer = adLoader != null ? adLoader.getAdContainer() : null;
            // Removes the container only when its parent is the old view's root, so a container
            // already moved into another hierarchy stays where it is.
            if (adContainer != null && adContainer.getParent() == playerView.getRootView()) {
                playerView.getRootView().removeView(adContainer);
            }
        }

        playerView = view;

        if (playerView != null) {
            // Without a track selector, the viewport size is not pushed here; the view is still
            // stored and prepared.
            ExtendedTrackSelector trackSelector = this.trackSelector.get();
            if (trackSelector != null) {
                // Update the viewport size to final size if we can render it in a view
                trackSelector.setViewportSize(getViewportSize(playerView));
            }

            // Attach the ad container to the view hierarchy
            preparePlayerViewAdContainer(playerView);
            // Runs after the ad container is attached, and only when a player exists, so a view
            // set before a player is created gets its surface later from elsewhere.
            preparePlayerViewSurface(playerView);
        }

        // Notify other components about the player view change.
        notifyVisualComponents();
    }

    @MainThread
    private void preparePlayerViewAdContainer(@NonNull IPlayerView view) {
        AdLoader adLoader = this.adLoader.get();
        ViewGroup adContainer = adLoader != null ? adLoader.getAdContainer() : null;
        // Adding is skipped when the container already has a parent, because Android's addView
        // throws for a child that is still attached elsewhere.
        if (adContainer != null && adContainer.getParent() == null) {
            view.getRootView().addView(adContainer);
        }
    }

    @NonNull
    private Point getViewportSize(@Nullable IPlayerView view) {
        // Uses the view root's context when a view is given, so window size follows the window the
        // view sits in; otherwise it uses the controller's context.
        return ScreenUtils.getWindowSize(view != null ? view.getRootView().getContext() : context);
    }

    @MainThread
    private void preparePlayerViewSurface(@NonNull IPlayerView view) {
        // Prepare the surface if a player exists
        if (player.get() != null) {
            view.prepareSurface();
        }
    }

    /**
     * @return the player view or {@code null} if not attached to a view yet.
     */
    @Nullable
    public IPlayerView getPlayerView() {
        return playerView;
    }

    /**
     * @param l a callback that is called when the player requests or loses audio focus
     */
    @Deprecated
    public void setAudioFocusCallback(@Nullable AudioFocusCallback l) {
        // The current player, possibly null, goes to the coordinator together with the callback.
        audioFocusCoordinator.setLegacyCallback(player.get(), l);
    }

    /**
     * @param l a callback that is called when the player loses audio focus or if the focus changes
     */
    public void setAudioFocusLossListener(@Nullable AudioFocusLossListener l) {
        // Like the legacy callback, this hands over the current player reference, which may be
        // null before a player exists.
        audioFocusCoordinator.setLossListener(player.get(), l);
    }

    /**
     * Moves all listeners registered at this {@link PlayerController} to other {@link PlayerController}.
     * This method is mostly intended to be used when swapping two {@link PlayerController}s to make
     * sure all listeners are properly moved to the other player.
     *
     * @param newPlayerController to move the listeners to
     */
    public void movePlayerListeners(@Nullable PlayerController newPlayerController) {
        // A null target does nothing, and the listeners stay registered here. Otherwise each
        // listener kind is removed from this registry and added to the target one by one. The
        // final clear() drops anything left, so this controller ends with no listeners.
        if (newPlayerController != null) {
            final PlayerListeners oldListeners = getPlayerListeners();
            final PlayerListeners newListeners = newPlayerController.getPlayerListeners();
            for (PlayerListener listener : oldListeners.getPlayerListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (StreamingEventListener listener : oldListeners.getStreamingEventListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (DrmEventListener listener : oldListeners.getDrmEventListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (MetadataListener listener : oldListeners.getMetadataListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (PlayerControllerListener listener : oldListeners.getPlayerControllerListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (AdInterface.Listener listener : oldListeners.getAdsListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (TrackSelectionListener listener : oldListeners.getTrackSelectionListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (FormatChangeListener listener : oldListeners.getFormatChangeListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (LoadControlListener listener : oldListeners.getLoadControlListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (TransferListener listener : oldListeners.getTransferListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (com.branovex.android.player.VideoRendererListener listener : oldListeners.getVideoRendererListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (CatchupListener listener : oldListeners.getCatchupListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (HttpListener listener : oldListeners.getHttpListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (RequestModifier.Listener listener : oldListeners.getModifierListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            for (EffectiveUrlListener listener : oldListeners.getEffectiveUrlListeners()) {
                oldListeners.removeListener(listener);
                newListeners.addListener(listener);
            }
            oldListeners.clear();
        }
    }

    /**
     * The track selector learns of the new downstream format before the model is updated, and the
     * VideoTrackQuality that the model returns is passed on to listeners with the format.
     */
    void videoFormatChange(@NonNull Format format,
                           int trigger, long mediaTimeMs) {

        Log.d("PlayerController", "Video format change triggered: " + SdkConsts.selectionReasonToString(trigger) + ". " + "New format:" + format.codecs + " " + format.width + "x" + format.height + " " + format.bitrate + ", at mediaTimeMs = " + mediaTimeMs);
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector != null) {
            trackSelector.onDownstreamVideoFormatChanged(format);
        }

        VideoTrackQuality quality = playerModel.setVideoFormat(format);
        playerListeners.fireVideoFormatChanged(format, trigger, mediaTimeMs, quality);
    }

    void audioFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {
        Log.i("PlayerController", "Audio format changed triggered: " + SdkConsts.selectionReasonToString(trigger) + " New format:"
                + format.codecs + " Language: " + format.language + " Bitrate:" + (format.bitrate));
        playerListeners.fireAudioFormatChanged(format, trigger, mediaTimeMs);
    }

    void subtitleFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {
        Log.i("PlayerController", "Subtitle format changed triggered: "
                + SdkConsts.selectionReasonToString(trigger)
                + " Language: " + format.language);
        playerListeners.fireSubtitleFormatChanged(format, trigger, mediaTimeMs);
    }


    /**
     * Reports only exhausted failures. For example, attempt 3 of 3 with an exception, not
     * canceled, and trackType and dataType both 2, fires one warning-level error. Attempt 2 of 3
     * fires nothing, since retries remain. Nothing is fired when no config is opened or the state
     * is Idle. When PlayerSDK.FORCE_TEXT_FATAL_EXCEPTION is set, the method returns before any of
     * this.
     */
    void onStreamingLoadError(final int trackType, final int dataType, final int currentAttempt, final int maxAttempts, final boolean wasCanceled, @Nullable final DownloadException exception) {
        if (PlayerSDK.FORCE_TEXT_FATAL_EXCEPTION) {
            return;
        }

        // Hops to the player handler so the state and config reads and the listener call happen on
        // that thread; the captured arguments are replayed unchanged.
        if (playerHandler.getLooper() != Looper.myLooper()) {
            playerHandler.post(() -> onStreamingLoadError(trackType, dataType, currentAttempt, maxAttempts, wasCanceled, exception));
            return;
        }

        if (!wasCanceled && exception != null && trackType == 2 && dataType == 2) {
            if (currentAttempt < maxAttempts) {
                // Retries are still pending, nothing to report yet
            } else {
                PlayerConfig currentPlayerConfig = originalPlayerConfig.get();
                if (currentPlayerConfig != null && playerState != State.Idle) {
                    playerListeners.fireError(BranovexPlayerException.createWarning(exception));
                }
            }
        }
    }

    /**
     * Rejection saves state once, hides the view on the main thread, pauses and fires a display
     * change marked false, then raises either a fatal exception or an informational error. The
     * second constructor argument is 17 in both branches, and the first is 2 on the fatal path and
     * 1 otherwise. Acceptance fires the change marked true, shows the view again and reopens from
     * the saved Bundle if one exists.
     */
    void onDisplayInfoChanged(@NonNull DisplayInfo displayInfo) {
        Log.i("PlayerController", "Display information changed: " + displayInfo.toString());

        final PlayerConfig originalConfig = originalPlayerConfig.get();

        // check if it is allowed to play on secondary display
        final boolean isAllowed = DisplayHelper.secondaryDisplayAllowed(displayInfo, getSecondaryDisplay(),
                originalConfig != null ? originalConfig.drmConfiguration : null);
        if (!isAllowed) {
            Log.w("PlayerController", "Secondary display not permitted");

            // Saving only on the first rejection keeps later rejections from overwriting the
            // stored state with the already paused one.
            if (secondaryDisplayPlayerConfig == null) {
                Log.d("PlayerController", "Saving secondary display state");
                // Save current player state and stop
                secondaryDisplayPlayerConfig = new Bundle();
                saveState(secondaryDisplayPlayerConfig);
            }

            final IPlayerView view = this.playerView;
            if (view != null) {
                // View visibility must change on the main thread, so off-thread callers post the
                // change and it takes effect after this method returns.
                if (isOnHandlerThread(mainHandler)) {
                    view.setVisible(false);
                } else {
                    mainHandler.post(() -> view.setVisible(false));
                }
            }

            pause();

            playerListeners.fireDisplayChanged(displayInfo, false);

            final String message = "Secondary display not permitted";
            if (PlayerSDK.FATAL_ERROR_ON_SECONDARY_DISPLAY_NOT_ALLOWED) {
                onFatalPlayerException(new BranovexPlayerException(2, 17, message));
            } else {
                // Ensure an error event is received even if it's just informational
                playerListeners.fireError(new BranovexPlayerException(1, 17, message));
            }
        } else {
            playerListeners.fireDisplayChanged(displayInfo, true);

            final IPlayerView view = this.playerView;
            if (view != null) {
                if (isOnHandlerThread(mainHandler)) {
                    view.setVisible(true);
                } else {
                    mainHandler.post(() -> view.setVisible(true));
                }
            }

            if (secondaryDisplayPlayerConfig != null) {
                try {
                    Log.i("PlayerController", "Display state changed, resuming playback");
                    open(secondaryDisplayPlayerConfig);
                    // Cleared only after open succeeds; if open throws, the Bundle is kept and the
                    // next permitted display event tries again.
                    secondaryDisplayPlayerConfig = null;
                } catch (Exception e) {
                    Log.e("PlayerController", "Error while resuming playback: " + e.getMessage(), e);
                }
            }
        }
    }
}
