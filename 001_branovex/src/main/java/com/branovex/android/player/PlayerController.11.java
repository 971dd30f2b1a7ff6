/*
 * Turns player engine callbacks into this controller's own State, ad-loader and analytics
 * notifications, DRM configuration updates and optional license prefetch. It also maps DRM,
 * manifest and live-window exceptions to fatal player exceptions with fixed codes.
 * ExoPlayerEventListener receives engine events, feeds a PlaybackObservationAdapter and forwards
 * each event to a matching *Internal method; ExoPlayerMediaPeriodListener forwards prepared
 * periods the same way. SeekMode is a trickplay delegate that keeps the player paused and moves it
 * forward with a chain of seeks, paced by elapsed time, speed and a frame-rate cap. The current
 * player sits in a shared AtomicReference that also serves as a lock, and several flags such as
 * waitingForContentFinished are read by both the listener and the controller.
 */
package com.branovex.android.player;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.drm.BranovexMediaDrm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.ProvisioningManager;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.state.PlaybackStateMachine;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.PlaybackException;
import com.branovex.media3.common.PlaybackParameters;
import com.branovex.media3.common.Player;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.drm.DrmSession;
import com.branovex.media3.exoplayer.drm.KeysExpiredException;
import com.branovex.media3.exoplayer.source.BehindLiveWindowException;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.utils.TimeUtils;
import com.branovex.utils.Validate;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {
    /**
     * The raw engine state goes to the analytics session and the ad loader before any handling
     * here, so they see every state, including the ones hidden below while waiting for the content
     * to finish.
     */
    protected void onPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        AnalyticsSession session = analyticsSession.get();
        if (session != null) {
            session.onExoPlayerStateChanged(playWhenReady, playbackState);
        }
        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            adLoader.onPlayerStateChanged(playWhenReady, playbackState);
        }

        ExoPlayer exoPlayer = player.get();
        if (exoPlayer != null) {
            // An ad reaching STATE_ENDED starts a wait for the content to finish. Clearing
            // seekToEndRequested lets the seek below run once for this wait.
            if (exoPlayer.isPlayingAd() && playbackState == Player.STATE_ENDED) {
                waitingForContentFinished = true;
                seekToEndRequested = false;
            }
            if (waitingForContentFinished && !exoPlayer.isPlayingAd()) {
                if (!seekToEndRequested) {
                    // The seek lands one millisecond before the content end, for example 59999 for
                    // a content duration of 60000 ms. The content then finishes by itself and
                    // reports STATE_ENDED, which ends the wait.
                    long contentDuration = exoPlayer.getContentDuration();
                    long seekPosition = contentDuration - 1;
                    // The seek is reported, and the flag set, before seekTo is called. A state
                    // callback caused by the seek then does not report or issue a second seek.
                    reportPlaybackSeekAccepted(exoPlayer, seekPosition, false, true);
                    seekToEndRequested = true;
                    exoPlayer.seekTo(seekPosition);
                }
                // IDLE also ends the wait, so a stopped or failed player does not keep suppressing
                // state changes forever.
                if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                    waitingForContentFinished = false;
                }
            }
        }
        // While the wait is active, the translated state is not published. Listeners do not see
        // the buffering and ready transitions caused by the seek to the end.
        if (!waitingForContentFinished) {
            State newState = translateExoPlayerState(playbackState, playWhenReady);
            maybeChangePlayerState(newState);
        }
    }

    protected void onPositionDiscontinuityInternal(int reason) {
        maybeChangePeriod(reason);
        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            adLoader.onPositionDiscontinuity(reason);
        }
    }

    protected void onPlaybackParametersChangedInternal(PlaybackParameters playbackParameters) {
        // While SeekMode is the delegate, it sets the speed itself from the trickplay
        // configuration. Copying the engine's parameters here would overwrite the trickplay speed.
        if (!(apiDelegate instanceof SeekMode)) {
            setPlaybackSpeed(playbackParameters.speed);
        }
    }

    protected void onFullyBufferedInternal() {
        playerListeners.fireOnFullyBuffered();
    }

    /**
     * Only switches between Pausing and Playing. Any other current state, such as Buffering, is
     * left to onPlayerStateChangedInternal, even when isPlaying changes.
     */
    protected void onIsPlayingChangedInternal(boolean isPlaying) {
        boolean playerPaused = this.playerState == State.Pausing;
        boolean playerPlaying = this.playerState == State.Playing;

        if (playerPaused && isPlaying) {
            maybeChangePlayerState(State.Playing);
        }

        if (playerPlaying && !isPlaying) {
            maybeChangePlayerState(State.Pausing);
        }
    }

    protected void onPeriodPreparedInternal(
            @NonNull Object mediaPeriod,
            @NonNull ExoTrackSelection[] selections
    ) {
        // With no player config or no DRM configuration, the session managers are not updated.
        // Prefetch below still runs and passes a null configuration to fetchLicence.
        PlayerConfig playerConfig = getPlayerConfigInternal(mediaPeriod);
        DrmConfiguration drmConfiguration = playerConfig != null ? playerConfig.drmConfiguration : null;

        if (drmConfiguration != null) {
            // Update configs
            for (DrmLicenseManager manager : this.drmLicenseManagers) {
                if (manager instanceof BranovexDrmSessionManager) {
                    ((BranovexDrmSessionManager) manager).updateConfig(drmConfiguration);
                }
            }
        }

        // Prefetch only runs when the global flag is set. Null selections, formats without DRM
        // init data and formats that are neither audio nor video are skipped. A format is also
        // skipped when getCryptoType returns 1, or when no license manager exists for its renderer
        // type.
        if (PlayerSDK.FORCE_DRM_LICENSE_PREFETCH) {
            for (int i = 0; i < selections.length; i++) {
                ExoTrackSelection selection = selections[i];
                if (selection != null) {
                    Format format = selection.getSelectedFormat();
                    if (format != null && format.drmInitData != null) {
                        TrackRendererPlugin.Type type = null;
                        if (MimeTypes.isAudio(format.sampleMimeType)) {
                            type = TrackRendererPlugin.Type.Audio;
                        } else if (MimeTypes.isVideo(format.sampleMimeType)) {
                            type = TrackRendererPlugin.Type.Video;
                        }
                        if (type != null) {
                            DrmLicenseManager manager = getDrmSessionManager(type);
                            if (manager != null) {
                                if (manager.getCryptoType(format) != 1) {
                                    manager.fetchLicence(format, drmConfiguration);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The base version ignores mediaPeriod and always returns the one stored config. Subclasses
     * can override it to pick a config per period.
     */
    @Nullable
    protected PlayerConfig getPlayerConfigInternal(@NonNull Object mediaPeriod) {
        return originalPlayerConfig.get();
    }

    public enum State {
        Idle,
        Preparing,
        Buffering,
        Pausing,
        Playing,
        Finished
    }

    /**
     * Play, pause, seek and trickplay calls go through apiDelegate. SeekMode wraps the delegate
     * that was active before it and reaches it as defaultAPI. The releasing flag of detach tells
     * the delegate whether the controller is being torn down.
     */
    private interface ControllerAPIDelegate {
        void pause();

        void play();

        void setPosition(long positionUs);

        void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration);

        void attach(@NonNull PlayerController playerController);

        void detach(@NonNull PlayerController playerController, boolean releasing);

        void saveState(Bundle currentState);
    }

    /**
     * Trickplay by repeated seeking. attach pauses the player. Each Pausing state then sets
     * pauseReceived, and each first rendered frame sets renderedFirstFrame, or a timeout does.
     * When both are set, seekRunnable moves the position by elapsed milliseconds times seekSpeed.
     * That seek leads to a new pause and frame, so the loop continues until pause or detach
     * removes the listeners.
     */
    private final class SeekMode extends TrickplayMode {
        @NonNull
        private final Handler handler = new Handler();

        private StateChangedListener stateChangedListener;
        private VideoRendererListener videoRendererListener;
        private boolean resumePlayback;
        private boolean firstPause;
        private float seekSpeed;
        /**
         * Smallest time between two seeks, taken from maxSeekFps. Together with lastTimeNs it
         * decides whether seekRunnable seeks now or reposts itself.
         */
        private long minSeekPeriodNs;
        private long lastTimeNs;
        /**
         * pauseReceived and renderedFirstFrame must both be set before the next seek is posted.
         * Both are cleared when it is.
         */
        private boolean pauseReceived;
        private boolean renderedFirstFrame;
        private long playerPositionMs;

        private long seekModeFrameRenderedTimeoutMs;

        SeekMode(@Nullable ControllerAPIDelegate previousAPI) {
            super(previousAPI);
        }

        /**
         * Removing the listeners also cancels pending seek and timeout runnables. The player stays
         * paused because attach paused it.
         */
        @Override
        public void pause() {
            this.resumePlayback = false;
            maybeRemoveListener();
        }

        @Override
        public void play() {
            // A non-null listener means the seek loop is already running. A repeated play() only
            // sets the flag and does not start a second loop.
            boolean wasPlaying = stateChangedListener != null;
            this.resumePlayback = true;
            maybeAddListener();
            if (!wasPlaying) {
                startSeeking();
            }
        }

        /**
         * Microseconds are converted to milliseconds, for example 5,000,000 us becomes 5000 ms.
         * C.TIME_UNSET is passed through unchanged. Resetting lastTimeNs makes the next automatic
         * step count its elapsed time from this manual seek. With no player, nothing is stored.
         */
        @Override
        public void setPosition(long positionUs) {
            final ExoPlayer p = player.get();
            if (p != null) {
                if (positionUs == C.TIME_UNSET) {
                    this.playerPositionMs = C.TIME_UNSET;
                } else {
                    this.playerPositionMs = C.usToMs(positionUs);
                }
                p.seekTo(this.playerPositionMs);
                lastTimeNs = System.nanoTime();
            }
        }

        @Override
        public void attach(@NonNull PlayerController playerController) {
            super.attach(playerController);
            // Playback resumes later if the player was playing or was set to play when ready. The
            // listeners are added before defaultAPI.pause(), so the Pausing state caused by that
            // pause is observed and starts the loop.
            this.resumePlayback = (getPlayerState() == State.Playing) || isPlayWhenReady();
            this.firstPause = true;
            maybeAddListener();
            this.defaultAPI.pause();
        }

        /**
         * Listeners are only added while resumePlayback is true and none are present, so repeated
         * calls never register twice. The rendering interval is shortened while seeking and set
         * back to a longer value when the listeners are removed.
         */
        private void maybeAddListener() {
            final ExoPlayer p = player.get();
            if (resumePlayback && stateChangedListener == null && p != null) {
                stateChangedListener = new StateChangedListener();
                videoRendererListener = new VideoRendererListener();
                addVideoRendererListener(videoRendererListener);
                addPlayerListener(stateChangedListener);
                p.setRenderingInterval(10);
            }
        }

        @Override
        public void detach(@NonNull PlayerController playerController, boolean destroyed) {
            maybeRemoveListener();
            if (!destroyed) {
                if (resumePlayback) {
                    this.defaultAPI.play();
                    resumePlayback = false;
                }
                firstPause = true;
            }
        }

        @Override
        public void saveState(Bundle targetBundle) {
            super.saveState(targetBundle);
            targetBundle.putBoolean("INTENT_START_PLAYING", this.resumePlayback);
        }

        private void maybeRemoveListener() {
            // Pending runnables are cancelled before the listeners are dropped, so no seek or
            // forced-frame callback fires after seek mode stops.
            handler.removeCallbacks(seekRunnable);
            handler.removeCallbacks(forceRenderedFirstFrameRunnable);
            if (stateChangedListener != null) {
                PlayerController.this.removePlayerListener(stateChangedListener);
                stateChangedListener = null;
            }
            if (videoRendererListener != null) {
                PlayerController.this.removeVideoRendererListener(videoRendererListener);
                videoRendererListener = null;
            }
            final ExoPlayer p = player.get();
            if (p != null) {
                p.setRenderingInterval(1000);
            }
        }

        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfiguration) {
            // Make sure the listeners are still added.
            maybeAddListener();
            super.applyTrickPlayConfig(trickplayConfiguration);
            // Unless the configuration keeps audio, the current audio track is remembered and
            // audio is disabled. Audio is enabled again only if a track was remembered earlier,
            // and the memory is then cleared.
            if (!trickplayConfiguration.keepAudioEnabled) {
                if (selectedAudioTrack != null) {
                    selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
                    setAudioEnabled(false);
                }
            } else {
                if (selectedAudioTrackBeforeSpeedChange != null) {
                    selectedAudioTrackBeforeSpeedChange = null;
                    setAudioEnabled(true);
                }
            }
            this.seekSpeed = trickplayConfiguration.speed;
            // For example, a maxSeekFps of 10 gives 1e9 / 10 = 100,000,000 ns, so at most one seek
            // every 100 ms.
            this.minSeekPeriodNs = (long) (1e9 / trickplayConfiguration.maxSeekFps);
            this.seekModeFrameRenderedTimeoutMs = trickplayConfiguration.seekModeFrameRenderedTimeoutMs;
            PlayerController.this.setPlaybackSpeed(this.seekSpeed);
        }

        /**
         * The first rendered frame after a seek shows that the seek landed, which is half of the
         * condition for scheduling the next seek.
         */
        private final class VideoRendererListener extends AbstractVideoRendererListener {
            @Override
            public void onRenderedFirstFrame(@NonNull Object surface) {
                renderedFirstFrame = true;
                maybeScheduleNextSeek();
            }
        }

        @NonNull
        private final Runnable seekRunnable = new Runnable() {
            @Override
            public void run() {
                final ExoPlayer p = player.get();
                if (p != null && getPlayerState() == State.Pausing) {
                    long currentTimeNs = System.nanoTime();
                    long periodNs = currentTimeNs - lastTimeNs;
                    if (periodNs < minSeekPeriodNs) {
                        long ms = TimeUtils.ns2ms(minSeekPeriodNs - periodNs);
                        handler.postDelayed(this, ms);
                        return;
                    } else {
                        lastTimeNs = currentTimeNs;
                    }
                    long millis = TimeUtils.ns2ms(periodNs);
                    // The cast cuts toward zero. A zero delta, or a negative delta at position 0,
                    // issues no seek.
                    long delta = (long) (millis * seekSpeed);
                    playerPositionMs = p.getCurrentPosition();
                    if (delta != 0 && (playerPositionMs != 0 || delta > 0)) {
                        // Stop once the end of the current window is reached
                        long duration = p.getDuration();
                        // At or past the window end, this run returns without seeking.
                        if (duration != C.TIME_UNSET && p.getCurrentPosition() >= duration) {
                            return;
                        }
                        playerPositionMs += delta;
                        // Do not seek in the negative range
                        if (playerPositionMs < 0) {
                            playerPositionMs = 0;
                        }
                        p.seekTo(playerPositionMs);
                    }
                }
            }
        };

        @NonNull
        private final Runnable forceRenderedFirstFrameRunnable = new Runnable() {
            @Override
            public void run() {
                renderedFirstFrame = true;
                maybeScheduleNextSeek();
            }
        };

        /**
         * Whichever of pause and rendered frame arrives second posts seekRunnable and cancels the
         * timeout. If the pause comes first, the timeout is posted, using
         * seekModeFrameRenderedTimeoutMs from the trickplay configuration.
         */
        void maybeScheduleNextSeek() {
            if (pauseReceived) {
                if (renderedFirstFrame) {
                    renderedFirstFrame = false;
                    pauseReceived = false;
                    handler.removeCallbacks(forceRenderedFirstFrameRunnable);
                    handler.post(seekRunnable);
                } else {
                    // The first-frame notification may not arrive (e.g. when switching quality),
                    // so force the next seek after a timeout
                    handler.postDelayed(forceRenderedFirstFrameRunnable, seekModeFrameRenderedTimeoutMs);

                }
            }
        }

        /**
         * The Pausing state that follows each seek is what drives the next step of the loop.
         */
        private final class StateChangedListener extends AbstractPlayerListener {
            @Override
            public void onStateChanged(@NonNull PlayerController.State state) {
                if (state == State.Pausing) {
                    startSeeking();
                }
            }
        }

        private void startSeeking() {
            // Nothing happens unless the player is READY with playWhenReady off. The loop only
            // moves on from a settled, paused position.
            final ExoPlayer p = player.get();
            // Only seek while the player is ready and paused
            if (p != null && p.getPlaybackState() == Player.STATE_READY && !p.getPlayWhenReady()) {
                if (firstPause) {
                    // We always get an initial pause event when starting the player. This is why
                    // we need to seek by a "tiny" offset to trigger the seek/resume mode.
                    firstPause = false;
                    playerPositionMs = p.getCurrentPosition();
                    lastTimeNs = System.nanoTime();
                    // lastTimeNs is recorded here so the first timed step measures elapsed time
                    // from this small seek.
                    p.seekTo(playerPositionMs + 100);
                } else {
                    pauseReceived = true;
                    maybeScheduleNextSeek();
                }
            }
        }
    }

    /**
     * Each onPlayerException overload wraps a known failure in a BranovexPlayerException with
     * fixed numeric arguments and a message, then passes it to onFatalPlayerException.
     */
    private void onPlayerException(@NonNull ParserException e, @NonNull Throwable cause) {
        onFatalPlayerException(
                new BranovexPlayerException(
                        2, 30, "An error occurred while parsing the Manifest", cause, null
                )
        );
    }

    private void onPlayerException(@NonNull DrmSession.DrmSessionException e, @NonNull Throwable cause) {
        // The cause is tested in a fixed order: expired keys, then provisioning, then media DRM.
        // Each result is null-checked, so a cause of another type falls through to the next test
        // and finally to the generic license error.
        KeysExpiredException keysExpiredException = Validate.instanceOf(e.getCause(), KeysExpiredException.class);
        if (keysExpiredException != null) {
            onPlayerException(keysExpiredException, keysExpiredException);
            return;
        }
        ProvisioningManager.ProvisionException provisionException = Validate.instanceOf(e.getCause(), ProvisioningManager.ProvisionException.class);
        if (provisionException != null) {
            onFatalPlayerException(
                    new BranovexPlayerException(
                            2, 32, "Error during provisioning: " + provisionException.getMessage(), provisionException, null
                    )
            );
            return;
        }
        BranovexMediaDrm.BranovexMediaDrmException mediaDrmException = Validate.instanceOf(e.getCause(), BranovexMediaDrm.BranovexMediaDrmException.class);
        if (mediaDrmException != null) {
            // Handle custom MediaDrm exceptions
            if (onPlayerException(mediaDrmException)) {
                return;
            }
        }
        onFatalPlayerException(new BranovexPlayerException(
                        2, 25, "An error occurred during license acquisition", cause, null
                )
        );
    }

    private void onPlayerException(@NonNull KeysExpiredException e, @NonNull Throwable cause) {
        onFatalPlayerException(
                new BranovexPlayerException(
                        2, 18, "The current license key expired", cause, null
                )
        );
    }

    private void onPlayerException(@NonNull BehindLiveWindowException e, @NonNull Throwable cause) {
        // Here the exception's own cause is passed on, not the cause argument.
        onFatalPlayerException(
                new BranovexPlayerException(
                        2, 22, "Playback position behind live window", e.getCause(), null
                )
        );
    }

    /**
     * Forwards engine callbacks to the controller's *Internal methods and feeds playback
     * observations to the state machine adapter. Callbacks whose listener body is empty are
     * ignored.
     */
    private final class ExoPlayerEventListener implements Player.Listener {
        @NonNull
        private final PlaybackObservationAdapter playbackObservationAdapter;

        ExoPlayerEventListener(int playerSessionHash) {
            this.playbackObservationAdapter = new PlaybackObservationAdapter(
                    playerSessionHash,
                    playbackStateMachine
            );
        }

        void startDispatchingPlaybackObservations(@NonNull Player exoPlayer) {
            // A player that has already been replaced in the shared reference is ignored, so an
            // old instance cannot start dispatching.
            if (exoPlayer != player.get()) {
                return;
            }
            playbackObservationAdapter.startDispatchingObservations(
                    exoPlayer,
                    waitingForContentFinished
            );
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            onPlaybackParametersChangedInternal(playbackParameters);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The adapter sees the raw state before the controller translates it and may hold it
            // back while waiting for the content to finish.
            playbackObservationAdapter.onPlaybackStateChanged(playbackState);
            onPlayerStateChangedInternal(playWhenReady, playbackState);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // The controller's playWhenReady is only updated for change reason 2. Other reasons
            // leave it unchanged.
            if (reason == 2) {
                PlayerController.this.playWhenReady = playWhenReady;
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            onTimelineChangedInternal(timeline, reason);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            onPlayerErrorInternal(error);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            onPositionDiscontinuityInternal(reason);
        }

        @Override
        public void onFullyBuffered() {
            onFullyBufferedInternal();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            playbackObservationAdapter.onIsPlayingChanged(isPlaying);
            onIsPlayingChangedInternal(isPlaying);
        }

        @Override
        public void onEvents(@NonNull Player exoPlayer, @NonNull Player.Events events) {
            // Events from a player that is no longer current are dropped. The wait flag is passed
            // so the adapter knows whether state changes are being held back.
            if (exoPlayer != player.get()) {
                return;
            }
            playbackObservationAdapter.onEvents(exoPlayer, waitingForContentFinished);
        }
    }

    private final class ExoPlayerMediaPeriodListener implements ExoPlayer.MediaPeriodListener {
        @Override
        public void onPeriodPrepared(@NonNull MediaPeriod mediaPeriod, @NonNull ExoTrackSelection[] selections) {
            onPeriodPreparedInternal(mediaPeriod, selections);
        }
    }

    @Nullable
    private ExoPlayerEventListener exoPlayerEventListener;
    @NonNull
    protected final PlayerListeners playerListeners;
    @NonNull
    private final PlaybackStateMachine playbackStateMachine;
    @NonNull
    private State playerState = State.Idle;

    /**
     * Besides holding the current engine, this object is the lock used to read the player and its
     * event listener as a pair.
     */
    @NonNull
    private final AtomicReference<ExoPlayer> player;

    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;

    @NonNull
    private AtomicReference<AdLoader> adLoader;

    /**
     * Points to SeekMode while trickplay is active, which changes how
     * onPlaybackParametersChangedInternal behaves.
     */
    @NonNull
    private ControllerAPIDelegate apiDelegate;
    /**
     * True from an ad reaching ENDED until the content reaches ENDED or IDLE. While true, state
     * translation is held back. seekToEndRequested keeps the seek to the content end to one per
     * wait.
     */
    private boolean waitingForContentFinished;
    private boolean seekToEndRequested;
    /**
     * Stays null until a play-when-ready change with reason 2 is received.
     */
    private Boolean playWhenReady = null;

    @NonNull
    protected final List<DrmLicenseManager> drmLicenseManagers;

    @NonNull
    private AtomicReference<AnalyticsSession> analyticsSession;
    @Nullable
    private AudioTrack selectedAudioTrack;
    // Stores audio track selected before speed change
    @Nullable
    private AudioTrack selectedAudioTrackBeforeSpeedChange;
    @NonNull
    private TrickplayConfiguration trickplayConfiguration = new TrickplayConfiguration();

    /**
     * For renderer errors, the type comes from the failing format's sample MIME type, for example
     * a video MIME type gives C.TRACK_TYPE_VIDEO. For source errors wrapping a
     * RendererStreamException, the type comes from that exception. Every other case, including a
     * missing format or MIME type, gives -1.
     */
    private int getTrackType(@NonNull PlaybackException exception) {
        if (exception instanceof ExoPlaybackException) {
            ExoPlaybackException e = ((ExoPlaybackException) exception);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                return e.rendererFormat == null || e.rendererFormat.sampleMimeType == null ? -1 : MimeTypes.getTrackType(e.rendererFormat.sampleMimeType);
            } else if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                IOException ioException = e.getSourceException();
                if (ioException instanceof BaseRenderer.RendererStreamException) {
                    // Get the track type of the transient renderer
                    return ((BaseRenderer.RendererStreamException) ioException).trackType;
                }
            }
        }
        return -1;
    }

    private void startDispatchingPlaybackObservations() {
        final ExoPlayer exoPlayer;
        final ExoPlayerEventListener playerEventListener;
        // The player and listener are read as a pair under the lock, then the call is made outside
        // it. The listener checks the player again, in case it was replaced after the lock was
        // released.
        synchronized (player) {
            exoPlayer = player.get();
            playerEventListener = this.exoPlayerEventListener;
        }
        if (exoPlayer != null && playerEventListener != null) {
            playerEventListener.startDispatchingPlaybackObservations(exoPlayer);
        }
    }
}
