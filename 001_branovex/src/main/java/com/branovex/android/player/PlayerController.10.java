/*
 * Coordinates an ExoPlayer instance with its track selector, DRM license managers, ad loader and
 * listener hub, holding each shared collaborator in an AtomicReference that is read fresh on every
 * call. Playback commands go through ControllerAPIDelegate implementations: DefaultAPI for normal
 * playback and DecoderMode for speed changes, which may turn audio off and keeps the prior audio
 * selection so it can be restored. Timeline and error callbacks from the player land in
 * onTimelineChangedInternal and onPlayerErrorInternal. These turn raw player events into listener
 * notifications, or into a single fatal BranovexPlayerException with a category and code.
 */
package com.branovex.android.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdApiWrapper;
import com.branovex.android.adverts.AdClientInterface;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.PlaybackException;
import com.branovex.media3.common.PlaybackParameters;
import com.branovex.media3.common.Player;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.util.Assertions;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.dash.DashPeriodNotFoundException;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.drm.DrmSession;
import com.branovex.media3.exoplayer.drm.KeysExpiredException;
import com.branovex.media3.exoplayer.source.BehindLiveWindowException;
import com.branovex.media3.exoplayer.source.ManifestFallbackException;
import com.branovex.media3.exoplayer.video.VideoFrameMetadataListener;
import com.branovex.utils.Validate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("WeakerAccess")
public class PlayerController {

    /**
     * Listener hub that every timeline, period, speed, duration, ad and video-frame event in this
     * class is fired through.
     */
    @NonNull
    protected final PlayerListeners playerListeners;
    /**
     * The current player, or null when none is attached; besides being read, DefaultAPI
     * synchronizes on this reference object itself around play and pause.
     */
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    /**
     * Read fresh by audio enable and restore logic, which silently does nothing while it holds
     * null.
     */
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;
    @Nullable
    AsyncPlayerLoader loader;
    /**
     * Source of default track group indices for trickplay and of the speed flags passed into
     * PlaybackParameters; may hold null, in which case plain speed-only parameters are built.
     */
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;
    /**
     * Renderers whose track type decides which ones receive audio enable/disable changes and the
     * video frame metadata listener message.
     */
    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;
    @NonNull
    private PlayerModel playerModel;
    /**
     * Always told about a new ExoPlayer timeline first, even when it is empty, before any listener
     * events are fired.
     */
    @NonNull
    private final TimelineManager timelineManager;
    /**
     * The presence of a loader gates ad scheduling and the ad isPlaying check.
     */
    @NonNull
    private AtomicReference<AdLoader> adLoader;
    @NonNull
    private final AdHelper adHelper;

    // 0 = no session, 1 = session paused until playback resumes
    private int analyticsSessionType = 0;

    /**
     * Cleared by every play, pause and by the API 23 speed seek in DecoderMode.
     */
    private boolean waitingForContentFinished;

    /**
     * Boxed so it stays null until the first play or pause, and is recorded even when no player is
     * attached.
     */
    private Boolean playWhenReady;

    @SuppressWarnings("WeakerAccess")
    @NonNull
    protected final List<DrmLicenseManager> drmLicenseManagers;
    /**
     * Compared against null in DecoderMode to decide whether there is audio worth saving before
     * disabling it.
     */
    @Nullable
    private AudioTrack selectedAudioTrack;
    /**
     * Non-null means audio renderers were turned off for a speed change and still need
     * re-enabling; restoreTracksBeforeSpeedChange and DecoderMode clear it once audio is back on.
     */
    @Nullable
    private AudioTrack selectedAudioTrackBeforeSpeedChange;
    /**
     * Last speed reported to listeners; starts at normal speed so an initial 1.0 raises no event.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Starts at -1, which matches no real period index, so the first check in maybeChangePeriod
     * always counts as a change.
     */
    private int currentPeriodIndex = -1;

    @NonNull
    private TrickplayConfiguration trickplayConfiguration = new TrickplayConfiguration();

    @NonNull
    private final CatchupManager catchupManager;


    /**
     * Strategy for playback commands; DefaultAPI serves normal play, and the trickplay modes
     * delegate to a DefaultAPI they create, overriding speed handling and state saving.
     */
    private interface ControllerAPIDelegate {
        /**
         * @see Player#pause()
         */
        void pause();

        /**
         * @see Player#play()
         */
        void play();

        /**
         * @param position the new playback position in microseconds or {@link com.branovex.media3.common.C#TIME_UNSET}
         */
        void setPosition(long position);

        /**
         * Applies speed and audio settings from the given configuration; DefaultAPI ignores it and
         * forces speed back to 1.0.
         */
        void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfig);

        /**
         * Called when the delegate becomes active, so it can restore or snapshot track state.
         */
        void attach(@NonNull PlayerController controller);

        /**
         * Called when the delegate stops being active; DefaultAPI uses it to remember the current
         * audio track.
         */
        void detach(@NonNull PlayerController controller, boolean isChangingMode);

        /**
         * Writes delegate state into the bundle; only trickplay modes write anything.
         */
        void saveState(Bundle outState);
    }

    /**
     * Fires period change events only when the playlist changed or the period index moved. For
     * example, with currentPeriodIndex 0 and a player now in period 1, the index is stored as 1
     * and events fire. No Period objects are built unless timeline or period listeners exist.
     */
    void maybeChangePeriod(@Player.TimelineChangeReason int reason) {
        Player player = this.player.get();
        if (player != null) {
            int periodIndex = player.getCurrentPeriodIndex();
            if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED || periodIndex != currentPeriodIndex) {
                currentPeriodIndex = periodIndex;
                if (!playerListeners.getTimelineListeners().isEmpty() || !playerListeners.getPeriodChangedListeners().isEmpty()) {
                    Timeline timeline = player.getCurrentTimeline();
                    // Both the player's timeline and the controller's own timeline must be
                    // non-empty, because each is asked for the same period index.
                    if (!getTimeline().isEmpty() && !timeline.isEmpty()) {
                        Timeline.Period period = new Timeline.Period();
                        // Fired twice per change: first with the ExoPlayer Period filled with ids
                        // (setIds true), then with the period from the controller's timeline, so
                        // both listener types get their own shape.
                        playerListeners.firePeriodChanged(timeline.getPeriod(player.getCurrentPeriodIndex(), period, true));
                        playerListeners.firePeriodChanged(getTimeline().getPeriod(player.getCurrentPeriodIndex()));
                    }
                }
            }
        }
    }

    /**
     * Exact float comparison, so listeners are told only when the stored speed really changes;
     * repeated calls with the same value are silent.
     */
    private void setPlaybackSpeed(float playbackSpeed) {
        if (this.playbackSpeed != playbackSpeed) {
            Log.d("PlayerController", "Setting playback speed: " + playbackSpeed);
            this.playbackSpeed = playbackSpeed;
            this.playerListeners.fireSpeedChanged(playbackSpeed);
        }
    }

    /**
     * Pitch is fixed at 1.0 when a config exists, and the config's enableAdSpeedUp and
     * restoreSpeed flags are passed through; without a config only the speed is set.
     */
    @NonNull
    private PlaybackParameters getPlaybackParameters(float speed) {
        PlayerConfig config = this.originalPlayerConfig.get();
        if (config == null) {
            return new PlaybackParameters(speed);
        } else {
            //noinspection deprecation
            return new PlaybackParameters(speed, 1.0f, config.enableAdSpeedUp, config.restoreSpeed);
        }
    }

    private class DefaultAPI implements ControllerAPIDelegate {
        @Override
        public void pause() {
            // Flags are updated before the player null check, so the intent survives even when no
            // player exists yet.
            playWhenReady = false;
            waitingForContentFinished = false;
            // Locks on the AtomicReference object, matching play(), so a pause and a play never
            // interleave their setPlayWhenReady calls.
            synchronized (player) {
                ExoPlayer p = player.get();
                if (p == null) {
                    return;
                }
                Log.i("PlayerController", "Pause");

                p.setPlayWhenReady(playWhenReady);
            }
        }

        @Override
        public void play() {
            playWhenReady = true;
            waitingForContentFinished = false;

            // A session parked in state 1 is reset to 0 before maybeStartAnalyticsSessions runs,
            // so the resume happens once per pause.
            if (analyticsSessionType == 1) {
                analyticsSessionType = 0;
                maybeStartAnalyticsSessions();
            }

            synchronized (player) {
                ExoPlayer p = player.get();
                if (p == null) {
                    return;
                }
                Log.i("PlayerController", "Play");

                p.setPlayWhenReady(playWhenReady);
            }
        }

        /**
         * Takes microseconds and converts to the milliseconds ExoPlayer seeks in, e.g. 2,500,000
         * us becomes 2,500 ms; TIME_UNSET is passed through without conversion.
         */
        @Override
        public void setPosition(long position) {
            ExoPlayer p = player.get();
            if (p != null) {
                if (position == C.TIME_UNSET) {
                    p.seekTo(C.TIME_UNSET);
                } else {
                    p.seekTo(C.usToMs(position));
                }
            }
        }

        /**
         * Ignores the configuration: any trickplay speed is undone by setting 1.0 on the player
         * and reporting speed 1 to listeners.
         */
        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfig) {
            ExoPlayer p = PlayerController.this.player.get();
            if (p != null) {
                p.setPlaybackParameters(getPlaybackParameters(1.0f));
            }
            setPlaybackSpeed(1);
        }

        @Override
        public void attach(@NonNull PlayerController controller) {
            // Re-enables audio renderers if a speed change had switched them off.
            restoreTracksBeforeSpeedChange();
        }

        @Override
        public void detach(@NonNull PlayerController controller, boolean isChangingMode) {
            // Snapshots the current audio selection, even if null, so a later attach knows whether
            // audio needs restoring.
            selectedAudioTrackBeforeSpeedChange = selectedAudioTrack;
        }

        @Override
        public void saveState(Bundle outState) {
        }
    }

    /**
     * Base for speed modes: each holds its own DefaultAPI for plain commands and records the video
     * and audio group indices active when it was attached.
     */
    private abstract class TrickplayMode implements ControllerAPIDelegate {
        @NonNull
        protected final DefaultAPI defaultAPI;
        private int previousVideoTrackGroupIndex;

        private int previousAudioTrackGroupIndex;

        TrickplayMode(@Nullable ControllerAPIDelegate current) {
            defaultAPI = new DefaultAPI();
        }

        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration trickplayConfig) {
        }

        /**
         * Toggles every audio renderer through the track selector; nothing happens when no
         * selector is attached.
         */
        protected void setAudioEnabled(boolean enabled) {
            ExtendedTrackSelector trackSelector = PlayerController.this.trackSelector.get();
            if (trackSelector != null) {
                setRenderersEnabled(trackSelector, trackRendererContainers, C.TRACK_TYPE_AUDIO, enabled);
            }
        }

        /**
         * Config indices are the fallback; a currently selected track overrides them with its
         * original group index, so e.g. a config audio index of 0 and a selected track from group
         * 2 saves 2.
         */
        @Override
        @CallSuper
        public void attach(@NonNull PlayerController controller) {
            // Save video track before (probably) disabling video
            previousVideoTrackGroupIndex = originalPlayerConfig.get().videoTrackGroupIndex;
            final VideoTrack vt = getVideoTrack();
            if (vt != null) {
                previousVideoTrackGroupIndex = vt.getOriginalGroupIndex();
            }

            // Save audio track before (probably) disabling audio
            previousAudioTrackGroupIndex = originalPlayerConfig.get().audioTrackGroupIndex;
            final AudioTrack at = getAudioTrack();
            if (at != null) {
                previousAudioTrackGroupIndex = at.getOriginalGroupIndex();
            }
        }

        /**
         * Subclasses overriding this must call it so the saved group indices reach the bundle.
         */
        @Override
        @CallSuper
        public void saveState(Bundle outState) {
            outState.putInt("INTENT_VIDEO_TRACK_GROUP_IDX", previousVideoTrackGroupIndex);
            outState.putInt("INTENT_AUDIO_TRACK_GROUP_IDX", previousAudioTrackGroupIndex);
        }
    }

    /**
     * Only acts when audio was turned off for a speed change; clearing the field afterwards makes
     * a second call a no-op.
     */
    private void restoreTracksBeforeSpeedChange() {
        ExtendedTrackSelector trackSelector = PlayerController.this.trackSelector.get();
        if (trackSelector == null) {
            return;
        }

        //Re-enable tracks
        if (selectedAudioTrackBeforeSpeedChange != null) {
            setRenderersEnabled(trackSelector, trackRendererContainers, C.TRACK_TYPE_AUDIO, true);
            selectedAudioTrackBeforeSpeedChange = null;
        }
    }

    /**
     * Trickplay that changes playback speed on the player itself; play, pause and seek go
     * unchanged through the DefaultAPI.
     */
    private final class DecoderMode extends TrickplayMode {

        /**
         * Zero can never pass the positive speed check, so the first valid speed is always
         * applied.
         */
        private float appliedSpeed = 0;


        DecoderMode(@Nullable ControllerAPIDelegate current) {
            super(current);
        }

        @Override
        public void pause() {
            this.defaultAPI.pause();
        }

        @Override
        public void play() {
            this.defaultAPI.play();
        }

        @Override
        public void setPosition(long position) {
            this.defaultAPI.setPosition(position);
        }

        /**
         * Rejects zero or negative speeds and skips a speed equal to the last one applied. For
         * example, setting 2.0 twice only applies the first time. Nothing is applied or recorded
         * while the player or track selector is missing.
         */
        @Override
        public void applyTrickPlayConfig(@NonNull TrickplayConfiguration config) {
            super.applyTrickPlayConfig(config);
            float speed = config.speed;
            if (speed <= 0) {
                Log.w("PlayerController", "Cannot set a speed to " + speed);
                return;
            }
            if (speed == appliedSpeed) {
                return;
            }
            ExoPlayer p = PlayerController.this.player.get();
            ExtendedTrackSelector trackSelector = PlayerController.this.trackSelector.get();
            if (p == null || trackSelector == null) {
                return;
            }

            // Without keepAudioEnabled, a selected audio track is remembered and audio is switched
            // off. With it, audio that an earlier call had switched off is switched back on.
            if (!config.keepAudioEnabled) {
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

            Log.d("PlayerController", "Playback-Speed set to " + speed);
            p.setPlaybackParameters(getPlaybackParameters(speed));

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                // Nudge the position so the new speed takes effect on this API level
                waitingForContentFinished = false;
                // Seeks one millisecond past the current content position, run through
                // ensureNonNegative, and clears the content-finished flag first.
                p.seekTo(ensureNonNegative(p.getContentPosition()) + 1);
            }
            // Listeners and appliedSpeed are updated only after the player accepted the new
            // parameters.
            setPlaybackSpeed(speed);
            appliedSpeed = speed;
        }

        @Override
        public void detach(@NonNull PlayerController controller, boolean isChangingMode) {
        }
    }

    /**
     * Ad facade exposed to clients: listener and scheduling calls go to the controller, and
     * lifecycle events are forwarded to adHelper.
     */
    private final class AdInterfaceImpl implements AdInterface {

        @NonNull
        AdApiWrapper adApiWrapper = new AdApiWrapper();

        void onLoaderSet(@Nullable AdLoader loader) {
            if (loader == null) {
                adApiWrapper.setDelegate(null);
            } else {
                adApiWrapper.setDelegate(loader.getAdApi());
            }
        }

        @Override
        public void addAdListener(@NonNull Listener listener) {
            playerListeners.addListener(listener);
        }

        @Override
        public void removeAdListener(@NonNull Listener listener) {
            playerListeners.removeListener(listener);
        }

        /**
         * Reports an ad as playing only when an ad loader is set and the player itself says it is
         * in an ad.
         */
        @Override
        public boolean isPlaying() {
            ExoPlayer player = PlayerController.this.player.get();
            AdLoader adLoader = PlayerController.this.adLoader.get();
            return adLoader != null && player != null && player.isPlayingAd();
        }

        /**
         * Converts the player's millisecond position to microseconds and clamps negatives to 0,
         * e.g. 1,500 ms gives 1,500,000 us; returns 0 outside ads or without a player.
         */
        @Override
        public long getPosition() {
            ExoPlayer player = PlayerController.this.player.get();
            if (player != null && player.isPlayingAd()) {
                long positionUs = player.getCurrentPosition() * 1000;
                //noinspection ConstantConditions
                return positionUs < 0 ? 0 : positionUs;
            }
            return 0;
        }

        @Override
        public void adWillStart(@NonNull Ad ad) {
            adHelper.adWillStart(ad);
        }

        @Override
        public void adStarted(@NonNull Ad ad) {
            adHelper.adStarted(ad);
        }

        @Override
        public void adCompleted() {
            adHelper.adCompleted();
        }

        @Override
        public void adClicked(@Nullable String url) {
            adHelper.adClicked(url);
        }

        @Override
        public void adError(@Nullable Ad ad, @NonNull BranovexPlayerException error) {
            adHelper.adError(ad, error);
        }

        @Override
        public void adPaused() {
            adHelper.adPaused();
        }

        @Override
        public void adResumed(@NonNull Ad ad) {
            adHelper.adResumed(ad);
        }

        @Override
        public void adSkipped() {
            adHelper.adSkipped();
        }

        /**
         * Null requests fail the assertion; requests made during an ad or with no loader are
         * logged and dropped rather than queued.
         */
        @Override
        public void scheduleAd(@NonNull AdRequest adRequest) {
            Assertions.checkNotNull(adRequest, "Cannot schedule a null adRequest");
            if (isPlaying()) {
                Log.w("PlayerController", "Already playing an ad. Ignoring ad scheduling request.");
                return;
            }
            AdLoader adLoader = PlayerController.this.adLoader.get();
            if (adLoader == null) {
                Log.w("PlayerController", "No AdLoader available. Ignoring ad scheduling request.");
                return;
            }

            adLoader.scheduleAd(adRequest);
        }

        @Override
        public AdApi getAdApi() {
            return adApiWrapper;
        }
    }

    /**
     * Holds a single client listener; setting a new one replaces the old, and null clears it.
     */
    private final class AdClientInterfaceImpl implements AdClientInterface {

        @Nullable private AdClientInterface.Listener clientListener;

        @Override
        public void setClientListener(@Nullable AdClientInterface.Listener listener) {
            this.clientListener = listener;
        }

        @Override
        @Nullable
        public AdClientInterface.Listener getClientListener() {
            return clientListener;
        }
    }

    /**
     * License acquisition failures always become a fatal error with category 2 and code 15,
     * keeping the origin as the cause.
     */
    private void onPlayerException(@NonNull DrmTodayException exception, @NonNull Throwable originException) {
        onFatalPlayerException(new BranovexPlayerException(2, 15, "An error occurred during license acquisition", originException, null));
    }

    /**
     * A null listener is built when disabling, so sending it clears any listener previously
     * installed on the video renderers.
     */
    private void enableVideoMetadataListener(@NonNull ExoPlayer player, boolean enable) {
        VideoFrameMetadataListener listener = null;
        if (enable) {
            listener = new VideoFrameMetadataListener() {
                @Override public void onVideoFrameAboutToBeRendered(long presentationTimeUs,
                                                                    long releaseTimeNs, Format format, @Nullable MediaFormat mediaFormat) {
                    playerListeners.fireOnVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat);
                }};
        }

        // Only video renderers receive the message; audio and other renderers are left untouched.
        for (TrackRendererPlugin.TrackRendererContainer rendererContainer : trackRendererContainers) {
            if (rendererContainer.renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
                // Message type 7 sets the video frame metadata listener on the renderer
                player.createMessage(rendererContainer.renderer)
                        .setType(7)
                        .setPayload(listener)
                        .send();
            }
        }
    }

    /**
     * Timeline handler: listener events fire only for source updates, while duration, seek range
     * and catchup updates run for every non-empty timeline with a player present.
     */
    protected void onTimelineChangedInternal(Timeline timeline, @Player.TimelineChangeReason int reason) {
        ExoPlayer player = this.player.get();
        timelineManager.onExoTimelineChanged(timeline);
        if (player != null && !timeline.isEmpty()) {
            if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                // Refreshing the period index here keeps maybeChangePeriod from reporting this
                // same period again as a change.
                currentPeriodIndex = player.getCurrentPeriodIndex();
                Object manifest = player.getCurrentManifest();
                if (manifest instanceof DashManifest) {
                    // DASH manifests have their thumbnails extracted into the player model before
                    // listeners see the new timeline.
                    ExtendedTrackSelector.extractDashThumbnails((DashManifest) manifest, timeline, playerModel);
                }
                if (!playerListeners.getTimelineListeners().isEmpty()) {
                    playerListeners.fireTimelineChanged(timeline, manifest);
                    Timeline.Period period = new Timeline.Period();
                    playerListeners.firePeriodChanged(timeline.getPeriod(currentPeriodIndex, period, true));
                }
                if (!playerListeners.getTimelineChangedListeners().isEmpty()) {
                    playerListeners.fireTimelineChanged(getTimeline());
                }
                if (!playerListeners.getPeriodChangedListeners().isEmpty()) {
                    playerListeners.firePeriodChanged(getTimeline().getPeriod(currentPeriodIndex));
                }
            }

            Timeline.Window window = new Timeline.Window();
            // Duration comes from the player's current window; negative values, such as
            // TIME_UNSET, are not reported, but the seek range is still fired from 0 to the
            // window's millisecond duration.
            long duration = timeline.getWindow(player.getCurrentWindowIndex(), window).getDurationUs();
            if (duration >= 0) {
                playerListeners.fireDurationChanged(duration);
            }
            playerListeners.fireSeekRangeChanged(0L, window.getDurationMs());
            catchupManager.manifestUpdated();
        }
    }

    /**
     * Maps a playback error to one typed handler. A DRM session error held by the first
     * BranovexDrmSessionManager that reports one replaces the exception's cause as root cause.
     */
    protected void onPlayerErrorInternal(PlaybackException e) {
        Throwable rootCause = e.getCause();
        for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
            if (!(drmLicenseManager instanceof BranovexDrmSessionManager)) {
                continue;
            }
            BranovexDrmSessionManager branovexDrmSessionManager = (BranovexDrmSessionManager) drmLicenseManager;
            DrmSession.DrmSessionException drmSessionException = branovexDrmSessionManager.getError();
            if (drmSessionException != null) {
                rootCause = drmSessionException;
                break;
            }
        }
        // Checks run in a fixed order and the first matching type wins, so a root cause matching
        // several types goes to the earliest check; e.g. an HttpDataSourceException with no DRM
        // session error reaches the HTTP handler.
        if (rootCause != null) {
            ParserException parserException = Validate.instanceOf(rootCause, ParserException.class);
            if (parserException != null) {
                onPlayerException(parserException, rootCause);
                return;
            }
            DrmTodayException drmTodayException = Validate.instanceOf(rootCause, DrmTodayException.class);
            if (drmTodayException != null) {
                onPlayerException(drmTodayException, rootCause);
                return;
            }
            MediaCodec.CryptoException cryptoException = Validate.instanceOf(rootCause, MediaCodec.CryptoException.class);
            // Crypto failures also carry the track type read from the original exception, so the
            // handler knows which renderer failed.
            if (cryptoException != null) {
                //noinspection ResourceType
                onPlayerException(cryptoException, rootCause, getTrackType(e));
                return;
            }
            DrmSession.DrmSessionException rootDrmSessionException = Validate.instanceOf(rootCause, DrmSession.DrmSessionException.class);
            if (rootDrmSessionException != null) {
                onPlayerException(rootDrmSessionException, rootCause);
                return;
            }
            KeysExpiredException keysExpiredException = Validate.instanceOf(rootCause, KeysExpiredException.class);
            if (keysExpiredException != null) {
                onPlayerException(keysExpiredException, rootCause);
                return;
            }
            ManifestFallbackException fallbackException = Validate.instanceOf(rootCause, ManifestFallbackException.class);
            if (fallbackException != null) {
                onPlayerException(fallbackException, rootCause);
                return;
            }
            BehindLiveWindowException liveWindowException = Validate.instanceOf(rootCause, BehindLiveWindowException.class);
            if (liveWindowException != null) {
                onPlayerException(liveWindowException, rootCause);
                return;
            }
            HttpDataSource.HttpDataSourceException httpDataSourceException = Validate.instanceOf(rootCause, HttpDataSource.HttpDataSourceException.class);
            if (httpDataSourceException != null) {
                onPlayerException(httpDataSourceException, rootCause);
                return;
            }
            DashPeriodNotFoundException dashPeriodNotFoundException = Validate.instanceOf(rootCause, DashPeriodNotFoundException.class);
            if (dashPeriodNotFoundException != null) {
                onPlayerException(dashPeriodNotFoundException, rootCause);
                return;
            }
            // An unrecognised root cause whose message is exactly "License Expired" is reported
            // with code 18 instead of the generic error.
            if ("License Expired".equals(rootCause.getMessage())) {
                onFatalPlayerException(new BranovexPlayerException(2, 18, "The current license key expired", rootCause));
                return;
            }
        }
        // Fallback for a null root cause or one matching none of the types above: the whole
        // PlaybackException is wrapped with code 11.
        onFatalPlayerException(new BranovexPlayerException(2, 11, "An error occurred during playback", e));
    }
}
