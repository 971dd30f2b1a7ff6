/*
 * Coordinates one player instance with its track selector, adverts, analytics, trick-play,
 * subtitles and DASH event callbacks. Most collaborators sit in AtomicReference fields that stay
 * null until a player is configured, so nearly every public method checks for a missing player or
 * selector and either falls back to the stored PlayerConfig, queues the request, or does nothing.
 * Seeks and play/pause go through a swappable ControllerAPIDelegate, which updateTrickplayMode
 * replaces whenever trick-play or catch-up switches the speed-up mode. Track and filter setters
 * forward to the ExtendedTrackSelector and mirror the selection locally so getters can answer
 * without querying the player.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.state.PlaybackStateMachine;
import com.branovex.android.subtitles.SubtitlesStyleObserver;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {

    /**
     * Strategy that carries out position, play and pause requests; updateTrickplayMode swaps
     * implementations, always calling detach on the old one before attach on the new one, so
     * effects of the previous mode can be reverted before the next applies its own.
     */
    private interface ControllerAPIDelegate {
        void setPosition(long position);

        void play();

        void pause();

        void applyTrickPlayConfig(@NonNull TrickplayConfiguration config);

        void attach(@NonNull PlayerController playerController);

        /**
         * Offers the API delegate to do an application state save.
         *
         * @param bundle the bundle to save the state in.
         */
        void saveState(Bundle bundle);

        /**
         * Tells the API delegate that it is not active. It may revert some effects that has been
         * applied by it.
         */
        void detach(@NonNull PlayerController playerController, boolean isProgressive);
    }

    /**
     * Coarse playback states; setPosition compares the current value with Finished to decide how
     * to resume analytics after seeking from the end.
     */
    public enum State {
        Idle,
        Preparing,
        Buffering,
        Pausing,
        Playing,
        Finished,
    }

    /**
     * Holds the resources of a player being set up, in the same AtomicReference and list shapes as
     * the controller's live fields.
     */
    private final class PendingResources {
        @NonNull
        private final AtomicReference<ExtendedTrackSelector> trackSelector =
                new AtomicReference<>();
        @NonNull
        private final AtomicReference<PlayerConfig> playerConfig = new AtomicReference<>();
        @NonNull
        private final AtomicReference<BranovexLoadControl> loadControl = new AtomicReference<>();
        @NonNull
        private final AtomicReference<ExoPlayer> player = new AtomicReference<>();
        @NonNull
        private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers =
                new ArrayList<>();

        PendingResources() {
        }

        /**
         * Releases the ExoPlayer first so nothing still uses the renderers or DRM sessions when
         * they are dropped; the DRM managers closed and cleared here belong to the enclosing
         * controller, since this is a non-static inner class.
         */
        void release() {
            final ExoPlayer releasePlayer = this.player.get();
            if (releasePlayer != null) {
                releasePlayer.release();
                this.player.set(null);
            }
            this.trackRendererContainers.clear();
            for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
                drmLicenseManager.close();
            }
            drmLicenseManagers.clear();
            this.trackSelector.set(null);
            this.loadControl.set(null);
            this.playerConfig.set(null);
        }
    }

    @NonNull
    private final Handler mainHandler;
    @NonNull
    private final Looper playerLooper;
    /**
     * Null until configuration finishes; getPosition and getPositionInPeriod then report the
     * configured start position, and setPosition ignores the request.
     */
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @Nullable
    private volatile SubtitlesStyle subtitlesStyle;
    @Nullable
    private volatile SubtitlesStyleObserver subtitlesStyleObserver;

    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;

    /**
     * Holds the configuration used to set up playback; its positionUs is the fallback position
     * reported while no player exists.
     */
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;

    @NonNull
    private final List<TrackRendererPlugin.TrackRendererContainer> trackRendererContainers;

    @NonNull
    private PlayerModel playerModel;

    /**
     * Set as soon as a seek is issued in setPosition.
     */
    private boolean seeking;
    /**
     * Marks that analytics was told a seek started, set only when a seek is reported to an
     * AnalyticsSession.
     */
    private boolean analyticsSeekRequested;
    /**
     * setPosition sets 0 when a seek from Finished resumes at once because playWhenReady is true,
     * and 1 when it must wait for play.
     */
    private int analyticsSessionType = 0;
    private boolean waitingForContentFinished;
    /**
     * Explicit trick-play flag; catch-up can switch the delegate without it, but only this flag
     * passes the configuration to the track selector.
     */
    private boolean trickplayMode;

    @NonNull
    protected final PlayerListeners playerListeners;
    @NonNull
    private final PlaybackStateMachine playbackStateMachine;

    @NonNull
    protected final List<DrmLicenseManager> drmLicenseManagers;

    @NonNull
    private AtomicReference<AdLoader> adLoader;

    /**
     * Current seek/play strategy; replaced only by updateTrickplayMode.
     */
    @NonNull
    private ControllerAPIDelegate apiDelegate;
    @NonNull
    private final AdInterfaceImpl adInterfaceImpl;
    @NonNull
    private AtomicReference<DashCallbackListener> dashCallbackListener;

    @NonNull
    private AtomicReference<EventMetadataListener> eventMetadataListener;

    //for analytics hooks
    @NonNull
    private AtomicReference<AnalyticsSession> analyticsSession;

    @Nullable
    private VideoTrack selectedVideoTrack;

    @Nullable
    private AudioTrack selectedAudioTrack;

    @Nullable
    private SubtitleTrack selectedSubtitleTrack;

    /**
     * Value returned by getSpeed.
     */
    private float playbackSpeed = 1.0f;
    @NonNull
    private TrickplayConfiguration trickplayConfiguration = new TrickplayConfiguration();

    @NonNull
    private final CatchupManager catchupManager;

    @NonNull
    private final AtomicReference<BranovexLoadControl> loadControl;
    @NonNull
    private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;

    @Nullable
    private VideoFilterConfiguration adsFilterConfiguration;

    /**
     * Filters added before a track selector exists; created lazily on the first such add, and
     * removals while no selector exists also act on this list.
     */
    @Nullable
    private List<PlayerModelFilter> pendingPlayerModelFilters;

    /**
     * Non-null while catch-up is active; it then takes precedence over trickplayConfiguration and
     * isCatchingUp returns true.
     */
    @Nullable
    private TrickplayConfiguration catchupTrickplayConfiguration;

    @Nullable
    private HlsClearKeyCache hlsKeyCache;

    @NonNull
    public Looper getPlayerLooper() {
        return playerLooper;
    }

    /**
     * Returns the position of the current window in its first period in microseconds, or -1 if
     * there is no player, the timeline is empty or the position is unset.
     */
    public long getWindowPositionInFirstPeriod() {
        long result = -1;
        ExoPlayer player = this.player.get();
        if (player != null) {
            final Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                // A fresh Window is filled for the current window index on each call, so no state
                // is shared between calls.
                timeline.getWindow(player.getCurrentWindowIndex(), window);
                // -9223372036854775807 marks an unset time
                return window.positionInFirstPeriodUs != -9223372036854775807L ? window.positionInFirstPeriodUs : result;
            }
        }
        return result;
    }

    /**
     * Converts the timeline-wide period index into an index within the current window, for example
     * period 5 in a window whose firstPeriodIndex is 3 gives 2; returns -1 when the period is
     * unset or either index is out of range of the timeline.
     */
    private static int getCurrentPeriodIndexInCurrentWindow(@NonNull ExoPlayer player) {
        Timeline timeline = player.getCurrentTimeline();
        int windowIndex = player.getCurrentWindowIndex();
        int periodIndex = player.getCurrentPeriodIndex();
        if (periodIndex == -1 || windowIndex >= timeline.getWindowCount()
                || periodIndex >= timeline.getPeriodCount()) {
            return -1;
        }
        Timeline.Window tempWindow = new Timeline.Window();
        timeline.getWindow(windowIndex, tempWindow);
        return periodIndex - tempWindow.firstPeriodIndex;
    }

    /**
     * Gives the current content position in microseconds.
     */
    public long getPosition() {

        @Nullable final ExoPlayer player = this.player.get();
        if (player == null) {
            final PlayerConfig config = originalPlayerConfig.get();
            return config == null ? 0 : config.positionUs;
        }
        // ExoPlayer reports milliseconds, so the value is scaled to microseconds, for example 1500
        // ms becomes 1500000.
        return ensureNonNegative(player.getContentPosition()) * 1000;
    }

    public long getPositionInPeriod() {
        @Nullable final ExoPlayer player = this.player.get();
        if (player == null) {
            final PlayerConfig config = originalPlayerConfig.get();
            return config == null ? 0 : config.positionUs;
        }
        // Scaled from milliseconds to microseconds; a negative result is clamped to 0 below.
        long result = 1000 * player.getPositionInPeriod();
        return result < 0 ? 0 : result;
    }

    /**
     * Sets the position relative to the start of the current period, in microseconds.
     */
    public void setPositionInPeriod(long newPositionUsInPeriod) {
        // Moves by the difference between target and current in-period positions, for example
        // target 5000000 with current in-period 2000000 and absolute 12000000 seeks to 15000000.
        final long delta = newPositionUsInPeriod - getPositionInPeriod();
        setPosition(getPosition() + delta);
    }

    public void setPosition(long newPositionUs) {
        setPosition(newPositionUs, PlayerSDK.SEEK_MODE);
    }

    /**
     * An active AdLoader may rewrite the requested position before the seek is carried out, and
     * the rewritten value is what gets sent on.
     */
    public void setPosition(long newPositionUs, int seekMode) {
        long nextPosition = newPositionUs;
        AdLoader loader = adLoader.get();
        if (loader != null) {
            nextPosition = loader.onSetPosition(newPositionUs);
        }
        setPosition(nextPosition, true, seekMode);
    }

    /**
     * Performs the seek: reports it to the state machine, notifies listeners and analytics, aligns
     * seek parameters with the mode, hands the move to the API delegate, and re-arms analytics
     * when seeking away from Finished.
     */
    private void setPosition(long newPositionUs,
                             boolean sendToAnalytics,
                             int seekMode) {
        State current = getPlayerState();
        ExoPlayer srcPlayer = this.player.get();
        if (srcPlayer == null) {
            // Configuration is not finished yet.
            return;
        }
        // Captured with the state read before the seek, so a seek from Finished asks the state
        // machine to defer completion until the renderer ends.
        reportPlaybackSeekAccepted(srcPlayer, Util.usToMs(newPositionUs),
                current == State.Finished, false);
        Log.i("PlayerController", "Seek to position " + newPositionUs + ", mode is " + seekMode);
        seeking = true;
        this.playerListeners.fireSeekTo(newPositionUs);
        AnalyticsSession s = analyticsSession.get();
        if (sendToAnalytics && s != null) {
            s.seekStart(newPositionUs);
            analyticsSeekRequested = true;
        }
        // Any pending wait for content end is cancelled because the seek moves the position away
        // from it.
        this.waitingForContentFinished = false;
        // Seek parameters are changed only when they differ and before the delegate seeks, so the
        // move uses the requested mode.
        if (getSeekMode(srcPlayer.getSeekParameters()) != seekMode) {
            srcPlayer.setSeekParameters(getSeekParameters(seekMode));
        }

        apiDelegate.setPosition(newPositionUs);

        // After a seek out of Finished, analytics restarts immediately if playback will continue,
        // otherwise type 1 records that it waits for play.
        if (current == State.Finished) {
            if (srcPlayer.getPlayWhenReady()) {
                analyticsSessionType = 0;
                maybeStartAnalyticsSessions();
            } else {
                // Waiting on play
                analyticsSessionType = 1;
            }
        }
    }

    /**
     * Reports an accepted logical playback seek to the playback state machine.
     */
    private void reportPlaybackSeekAccepted(@NonNull ExoPlayer player,
                                           long targetPositionMs,
                                           boolean deferCompletionUntilRendererEnded,
                                           boolean seekToEndMode) {
        // Negative duration or buffered position are both normalised to -1 before being passed to
        // the state machine.
        long durationMs = player.getContentDuration();
        if (durationMs < 0) {
            durationMs = -1;
        }
        long bufferedPositionMs = player.getContentBufferedPosition();
        if (bufferedPositionMs < 0) {
            bufferedPositionMs = -1;
        }

        playbackStateMachine.onSeekAccepted(
                ensureNonNegative(player.getContentPosition()),
                targetPositionMs,
                durationMs,
                bufferedPositionMs,
                getBufferConfiguration().backBufferDurationMs,
                deferCompletionUntilRendererEnded,
                seekToEndMode);
    }

    /**
     * Relative seek by p in the same units as getPosition, clamped to the stream bounds: at
     * 10000000 with p of -15000000 the target 0 is used; a negative duration skips the upper
     * clamp.
     */
    public void seekWith(long p) {
        final long lastPosition = getPosition();
        // ok cope with not on Demand streams.
        final long duration = getDuration();
        long newPos = p + lastPosition;
        if (newPos < 0) {
            newPos = 0;
        } else if (duration >= 0 && newPos > duration) {
            newPos = duration;
        }
        setPosition(newPos);
    }

    /**
     * Rejects a null or invalid configuration and returns false without changing state; on success
     * the new configuration is stored and the delegate and selector are updated.
     */
    public boolean setTrickplayConfiguration(@NonNull TrickplayConfiguration trickplayConfig) {
        if ((trickplayConfig == null) || !trickplayConfig.isValid()) {
            Log.w("PlayerController", "Refusing to apply invalid TrickplayConfiguration: " + trickplayConfig);
            return false;
        }
        if (trickplayConfig != null) {
            this.trickplayConfiguration = trickplayConfig;
        }
        updateTrickplayMode();
        return true;
    }

    @NonNull
    public TrickplayConfiguration getTrickplayConfiguration() {
        return trickplayConfiguration;
    }

    /**
     * Get the HlsClearKeyCache that caches the KEY uri to KEY data.
     *
     * @return the key cache, or NULL if none is set
     * @see #setHlsKeyCache(HlsClearKeyCache)
     */
    @Nullable
    public HlsClearKeyCache getHlsKeyCache() {
        return hlsKeyCache;
    }

    /**
     * Set the HlsClearKeyCache that caches the KEY uri to KEY data.
     *
     * @param hlsKeyCache the key cache
     */
    public void setHlsKeyCache(@Nullable HlsClearKeyCache hlsKeyCache) {
        this.hlsKeyCache = hlsKeyCache;
    }

    /**
     * Catch-up settings win over user trick-play settings while catch-up is active.
     */
    @NonNull
    private TrickplayConfiguration getCatchupOrTrickplayConfiguration() {
        return this.catchupTrickplayConfiguration != null ? catchupTrickplayConfiguration :
                trickplayConfiguration;
    }

    public boolean isTrickplayMode() {
        return trickplayMode;
    }

    public boolean isCatchingUp() {
        return this.catchupTrickplayConfiguration != null;
    }

    /**
     * Calls catchupManager.stopSpeeding before recomputing the delegate, so toggling trick-play
     * always leaves catch-up speeding.
     */
    public void enableTrickplayMode(boolean enable) {
        this.trickplayMode = enable;
        catchupManager.stopSpeeding();
        updateTrickplayMode();
    }

    /**
     * Picks the delegate type from the active configuration's speedupMode when trick-play or
     * catch-up is on, or DefaultAPI otherwise; a speedupMode other than SEEK or DECODER keeps the
     * current delegate. A new delegate is made only when the type changes, wrapping the previous
     * one for SEEK and DECODER.
     */
    private void updateTrickplayMode() {
        ControllerAPIDelegate newApi = null;
        TrickplayConfiguration config = getCatchupOrTrickplayConfiguration();
        if (trickplayMode || isCatchingUp()) {
            switch (config.speedupMode) {
                case SEEK:
                    if (!(apiDelegate instanceof SeekMode)) {
                        newApi = new SeekMode(apiDelegate);
                    }
                    break;
                case DECODER:
                    if (!(apiDelegate instanceof DecoderMode)) {
                        newApi = new DecoderMode(apiDelegate);
                    }
                    break;
                default:
                    break;
            }
        } else {
            if (!(apiDelegate instanceof DefaultAPI)) {
                newApi = new DefaultAPI();
            }
        }
        if (newApi != null) {
            apiDelegate.detach(this,false);
            apiDelegate = newApi;
            apiDelegate.attach(this);
        }

        // The selector receives the configuration only in explicit trick-play mode; catch-up alone
        // passes null.
        ExtendedTrackSelector selector = trackSelector.get();
        if (selector != null) {
            selector.setTrickplayConfiguration(trickplayMode ? config : null);
        }

        // Applied on every call, including after switching back to DefaultAPI, so the delegate
        // always sees the latest settings.
        apiDelegate.applyTrickPlayConfig(config);
    }

    public float getSpeed() {
        return playbackSpeed;
    }

    /**
     * Sets a MaxVideoSize filter that replaces the currently configured video filter if any.
     *
     * @param maxVideoSize the max width and max height of the decoded video or NULL to remove the filter
     */
    public void setMaxVideoSizeFilter(@Nullable Point maxVideoSize) {
        // A null size resets the video filter to PlayerSDK.VIDEO_FILTER and clears the ad filter
        // entirely.
        if (maxVideoSize == null) {
            this.setVideoFilterConfiguration(null, null);
        } else {
            // The ad filter is capped too, but only if one already exists; for Point(1280, 720)
            // both filters get maxWidth 1280 and maxHeight 720 with the viewport filter turned
            // off.
            if (adsFilterConfiguration != null) {
                adsFilterConfiguration = new VideoFilterConfiguration.Builder(adsFilterConfiguration)
                        .maxWidth(maxVideoSize.x)
                        .maxHeight(maxVideoSize.y)
                        .enableViewportFilter(false)
                        .get();
            }
            setVideoFilterConfiguration(new VideoFilterConfiguration.Builder(videoFilterConfiguration)
                            .maxWidth(maxVideoSize.x)
                            .maxHeight(maxVideoSize.y)
                            .enableViewportFilter(false)
                            .get(),
                    adsFilterConfiguration);
        }
    }

    public void setVideoFilterConfiguration(@Nullable VideoFilterConfiguration configuration,
                                            @Nullable VideoFilterConfiguration adConfiguration) {
        // The values are stored even without a selector; a null configuration falls back to
        // PlayerSDK.VIDEO_FILTER, while a null ad configuration is kept as null.
        this.videoFilterConfiguration =
                configuration == null ? PlayerSDK.VIDEO_FILTER : configuration;
        this.adsFilterConfiguration = adConfiguration;
        ExtendedTrackSelector selector = this.trackSelector.get();
        if (selector != null) {
            selector.setVideoFilter(this.videoFilterConfiguration, adConfiguration);
        }
    }

    /**
     * Goes to the selector when one exists, otherwise joins the pending list; a LinkedList keeps
     * duplicates, so adding the same filter twice queues it twice.
     */
    public void addPlayerModelFilter(@NonNull PlayerModelFilter playerModelFilter) {
        ExtendedTrackSelector selector = this.trackSelector.get();
        if (selector != null) {
            selector.addPlayerModelFilter(playerModelFilter);
        } else {
            if (pendingPlayerModelFilters == null) {
                pendingPlayerModelFilters = new LinkedList<>();
            }
            pendingPlayerModelFilters.add(playerModelFilter);
        }
    }

    public void removePlayerModelFilter(@NonNull PlayerModelFilter playerModelFilter) {
        ExtendedTrackSelector selector = this.trackSelector.get();
        if (selector != null) {
            selector.removePlayerModelFilter(playerModelFilter);
        } else if (pendingPlayerModelFilters != null) {
            this.pendingPlayerModelFilters.remove(playerModelFilter);
        }
    }

    /**
     * Sets the playback speed through the {@link TrickplayConfiguration}. Any speed other than 1
     * enables trickplay mode.
     *
     * @param newSpeed if 1 then the playback speed will be reset.
     */
    public void setSpeed(float newSpeed) {
        // Copies the current configuration with only the speed changed; if the copy fails
        // validation, the method returns with nothing changed.
        TrickplayConfiguration config =
                new TrickplayConfiguration.Builder(this.trickplayConfiguration)
                        .speed(newSpeed).get();
        if (!setTrickplayConfiguration(config)) {
            return;
        }
        // Any speed other than exactly 1.0 turns on trick-play mode, which also stops catch-up
        // speeding.
        enableTrickplayMode(newSpeed != 1.0f);
        final DashCallbackListener listener = dashCallbackListener.get();
        if (listener != null) {
            // The DASH callback listener is re-enabled when getSpeed reports 1, otherwise it
            // follows keepDashEventCallbackEnabled of the stored configuration.
            if (getSpeed() == 1.0f) {
                // We are back at speed 1, we can enable the listener
                listener.setEnabled(true);
            } else {
                listener.setEnabled(trickplayConfiguration.keepDashEventCallbackEnabled);
            }
        }
    }

    /**
     * Adds a sideloaded subtitle track.
     *
     * @param url      the url of the subtitle track.
     * @param mimeType the mime type of the subtitle file that needs to be added.
     * @param language language of the subtitle file that needs to be added.
     * @param label    label of the subtitle file that needs to be added.
     */
    public void addSubtitleTrack(@NonNull String url, @NonNull String mimeType,
                                 @Nullable String language, @Nullable String label) {
        SubtitleTrack t = new SubtitleTrack();
        t.setUrl(url);
        t.setMimeType(mimeType);
        t.setLanguage(language);
        t.setName(label);
        addSubtitleTrack(t);
    }

    /**
     * Tracks added here are flagged as sideloaded before they reach the player model.
     */
    private void addSubtitleTrack(@NonNull SubtitleTrack subtitleTrack) {
        subtitleTrack.setSideloaded(true);
        playerModel.addSubtitleTrack(subtitleTrack);
    }

    public void addThumbnailTrack(ThumbnailDataTrack thumbnailDataTrack) {
        playerModel.addThumbnailTrack(thumbnailDataTrack);
    }

    /**
     * Returns the subtitle tracks of the player model.
     *
     * @return the list of subtitle tracks
     */
    @NonNull
    public List<SubtitleTrack> getSubtitleTracks() {
        return playerModel.getSubtitleTracks();
    }

    /**
     * Returns the currently selected subtitle track, this is null if no subtitle is selected
     *
     * @return the currently selected subtitle track
     */
    @Nullable
    public SubtitleTrack getSubtitleTrack() {
        return selectedSubtitleTrack;
    }

    /**
     * Sets the given subtitle track as active. Has no effect while no track selector is available
     * or while an advert is playing.
     *
     * @param subtitleTrack the subtitle track to display or NULL to disable subtitles.
     */
    public void setSubtitleTrack(@Nullable SubtitleTrack subtitleTrack) {
        ExtendedTrackSelector selector = this.trackSelector.get();
        // Ignored during adverts or before a selector exists; the local selection changes only
        // when the override is sent.
        if (selector != null && !adInterfaceImpl.isPlaying()) {
            selector.setSubtitleTrackOverride(subtitleTrack);
            this.selectedSubtitleTrack = subtitleTrack;
        }
        // Logs whatever is selected after the call, which is the previous track when the request
        // was ignored.
        if (selectedSubtitleTrack != null) {
            Log.i("PlayerController",
                    "Subtitle :  Mime Type:" + selectedSubtitleTrack.getMimeType() + " Language:" + selectedSubtitleTrack.getLanguage() + " Label:" + selectedSubtitleTrack.getLabel());

        }
    }

    /**
     * Sets the subtitle styling
     *
     * @param subtitlesStyle the style information
     */
    public void setSubtitlesStyle(@Nullable SubtitlesStyle subtitlesStyle) {
        // Stored in a volatile field so any thread can set it; the observer is only ever notified
        // on the main handler's thread, directly when isOnHandlerThread reports that thread,
        // otherwise through a post.
        this.subtitlesStyle = subtitlesStyle;
        if (isOnHandlerThread(mainHandler)) {
            applySubtitlesStyle();
        } else {
            mainHandler.post(this::applySubtitlesStyle);
        }
    }

    @MainThread
    private void applySubtitlesStyle() {
        // Reads the volatile observer once so a concurrent change cannot swap it between the null
        // check and the call.
        SubtitlesStyleObserver styleObserver = this.subtitlesStyleObserver;
        if (styleObserver != null) {
            styleObserver.onStyleChange(subtitlesStyle);
        }
    }

    /**
     * Returns the subtitle style information if it was previously set.
     *
     * @return the style configuration object
     */
    @Nullable
    public SubtitlesStyle getSubtitlesStyle() {
        return this.subtitlesStyle;
    }

    @Nullable
    public AudioTrack getAudioTrack() {
        return selectedAudioTrack;
    }

    /**
     * Overrides the current audio track. Has no effect while no track selector is available or
     * while an advert is playing.
     *
     * @param audioTrack the new audio track.
     */
    public void setAudioTrack(@Nullable AudioTrack audioTrack) {
        ExtendedTrackSelector selector = trackSelector.get();
        // Same gating as subtitle selection: ignored during adverts or without a selector, and
        // only then is the local selection kept.
        if (selector != null && !adInterfaceImpl.isPlaying()) {
            selector.setAudioTrackOverride(audioTrack);
            this.selectedAudioTrack = audioTrack;
        }
    }

    /**
     * Returns the current list of available audio representations.
     *
     * @return audio tracks
     */
    @NonNull
    public List<AudioTrack> getAudioTracks() {
        return playerModel.getAudioTracks();
    }

    /**
     * Returns the current list of available thumbnail tracks.
     *
     * @return thumbnail tracks
     */
    @NonNull
    public List<ThumbnailDataTrack> getThumbnailTracks() {
        return playerModel.getThumbnailDataTracks();
    }

    @Nullable
    public VideoTrack getVideoTrack() {
        return this.selectedVideoTrack;
    }

    /**
     * Overrides the current video track. Has no effect while no track selector is available or
     * while an advert is playing.
     *
     * @param videoTrack the video track, or NULL
     */
    public void setVideoTrack(@Nullable VideoTrack videoTrack) {
        ExtendedTrackSelector selector = trackSelector.get();
        // Same gating as the other track setters, so getVideoTrack may still return the earlier
        // track after an ignored call.
        if (selector != null && !adInterfaceImpl.isPlaying()) {
            selector.setVideoTrackOverride(videoTrack);
            this.selectedVideoTrack = videoTrack;
        }
    }

    /**
     * Overrides the current video track with the given quality.
     *
     * @param videoTrack the video track, or NULL
     * @param quality    the quality of the video, or NULL
     */
    public void setVideoTrack(@Nullable VideoTrack videoTrack,
                              @Nullable VideoTrackQuality quality) {
        setVideoTrack(videoTrack, quality, false);
    }

    /**
     * Keeps exactly one DashCallbackListener registered as a metadata listener while DASH event
     * callbacks are enabled for DASH content, and unregisters and clears it otherwise; timeouts
     * come from the network configuration.
     */
    private void setupDashCallback(@NonNull PlayerConfig config) {
        // content type 0 is DASH
        if (config.enableDashEventCallback &&
                config.contentType == 0) {
            DashCallbackListener callbackListener = dashCallbackListener.get();
            if (callbackListener == null) {
                callbackListener = new DashCallbackListener(
                        config.networkConfiguration.dashCallbackConnectionTimeoutMs,
                        config.networkConfiguration.dashCallbackReadTimeoutMs,
                        this);
                addMetadataListener(callbackListener);
                dashCallbackListener.set(callbackListener);
            }
        } else {
            DashCallbackListener callbackListener = dashCallbackListener.get();
            if (callbackListener != null) {
                removeMetadataListener(callbackListener);
                callbackListener = null;
                dashCallbackListener.set(callbackListener);
            }
        }
    }

    /**
     * Creates and registers the listener only once; repeated calls reuse the existing one.
     */
    private void enableEventMetadataListener() {
        EventMetadataListener listener = eventMetadataListener.get();
        if (listener == null) {
            listener = new EventMetadataListener(this);
            addMetadataListener(listener);
            eventMetadataListener.set(listener);
        }
    }

    /**
     * Unregisters the listener and clears the reference so a later enable creates a fresh one.
     */
    private void disableEventMetadataListener() {
        EventMetadataListener listener = eventMetadataListener.get();
        if (listener != null) {
            removeMetadataListener(listener);
            eventMetadataListener.set(null);
        }
    }
}
