/*
 * Holds the state of one playback session and exposes it through getters and setters over a player
 * that may not exist yet: each getter reads the AtomicReference-held player, load control or
 * configuration and falls back to a fixed default (0, -1, null, an empty list) when it is unset.
 * Track and quality choices are written into the AbrConfiguration and the ExtendedTrackSelector,
 * and are also kept as snapshots. getPlayerConfig merges those snapshots, the current position and
 * the settings back into the opened PlayerConfig, so playback can be rebuilt where it left off.
 * open(Bundle) notifies attached components, turns the bundle into a PlayerConfig and hands off to
 * open(PlayerConfig). Analytics sessions live in the shared component list, and
 * setAnalyticsSession swaps and releases them.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.analytics.AnalyticsSessionProxy;
import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.state.PlaybackState;
import com.branovex.android.player.state.PlaybackStateMachine;
import com.branovex.logutils.Log;
import com.branovex.media3.common.AudioAttributes;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;
import com.branovex.utils.TimeUtils;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlayerController {

    /**
     * Coarse player states returned by getPlayerState; the finer-grained state comes from the
     * PlaybackStateMachine through getPlaybackState.
     */
    public enum State {
        Idle,

        Preparing,

        Buffering,

        /**
         * The player has entered a paused state but still can be resumed from the current position.
         */
        Pausing,

        Playing,

        /**
         * The content is finished. There is no more content that can be buffered by the player.
         * However, it still might be in the middle of rendering buffered content.
         */
        Finished
    }

    /**
     * Components currently attached to this player.
     */
    private final List<PlayerControllerPlugin.Component> playerControllerComponents;

    /**
     * Identifier returned unchanged by getIdHashCode.
     */
    @NonNull
    private final String idHashCode;
    /**
     * Starts as Idle.
     */
    @NonNull
    private State playerState = State.Idle;
    @NonNull
    private final PlaybackStateMachine playbackStateMachine;
    /**
     * Backs isSeeking.
     */
    private boolean seeking;
    /**
     * Copied into the config rebuilt by getPlayerConfig, through enableTrickplayMode.
     */
    private boolean trickplayMode;

    /**
     * Empty until a player exists, so every getter that reads it checks for null first and returns
     * a neutral value instead.
     */
    @NonNull
    private final AtomicReference<ExoPlayer> player;
    @NonNull
    private AtomicReference<ExtendedTrackSelector> trackSelector;
    /**
     * Only stored and returned here; this code never passes it to the player.
     */
    private boolean loopingEnabled;


    // Configuration and properties
    @NonNull
    protected AtomicReference<PlayerConfig> originalPlayerConfig;
    /**
     * Returned by getEffectiveUrl and kept apart from the content URL that getPath reads from the
     * original config.
     */
    @NonNull
    private final AtomicReference<Uri> effectiveUrl;
    /**
     * Default used by open(Bundle) when the bundle has no INTENT_HD_CONTENT_FILTER entry.
     */
    private int hdContentFilter = PlayerSDK.PLAYBACK_HD_CONTENT;

    /**
     * Keeps the current state of the player
     */
    @NonNull
    private PlayerModel playerModel;

    /**
     * Holds all timeline related information
     */
    @NonNull
    private final TimelineManager timelineManager;

    /**
     * Bandwidth estimator
     */
    @NonNull
    private final BandwidthMeterWrapper bandwidthMeterWrapper;

    /**
     * Component for handling ads
     */
    @NonNull
    private final AdInterfaceImpl adInterfaceImpl;

    /**
     * Created lazily by getMediaCodecSelector, so it stays null until first asked for.
     */
    @Nullable
    private DefaultMediaCodecSelector mediaCodecSelector;

    // Status
    private float volume = 1.0f;
    /**
     * Read by getSelectedGroupIndex and getSelectedTrackIndex: once set, a missing track snapshot
     * becomes -1 rather than the originally configured index.
     */
    private boolean firstTrackSelectionCompleted;

    // The current state of the analytics
    private boolean disableAnalytics;
    /**
     * Holds the session given to setAnalyticsSession, including a proxy object as passed in rather
     * than its inner sessions.
     */
    @NonNull
    private AtomicReference<AnalyticsSession> analyticsSession;

    /**
     * Copied into the config rebuilt by getPlayerConfig.
     */
    private int analyticsSessionType = 0;

    @Nullable
    private AnalyticsMetaData analyticsMetaData;

    // Snapshotting the selected tracks to keep the information about them in case playback is restarted (track selection will reset to defaults)
    @Nullable
    private VideoTrack selectedVideoTrack;
    /**
     * Boxed so null can mean no explicit choice; isPlayWhenReady then falls back to the config's
     * autoPlay flag.
     */
    private Boolean playWhenReady;
    @Nullable
    private AudioTrack selectedAudioTrack;
    /**
     * When set, getPlayerConfig prefers this over selectedAudioTrack when it writes the audio
     * indices.
     */
    @Nullable
    private AudioTrack selectedAudioTrackBeforeSpeedChange;
    @Nullable
    private SubtitleTrack selectedSubtitleTrack;

    /**
     * Empty when no load control exists; the buffer-size getters then return -1.
     */
    @NonNull
    private final AtomicReference<BranovexLoadControl> loadControl;
    /**
     * May hold null after setAbrConfiguration(null); getAbrConfiguration then fills in a default.
     */
    @NonNull
    private final AtomicReference<AbrConfiguration> abrConfiguration;

    /**
     * The video filter configuration that is currently used by the player
     */
    @NonNull
    private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;

    /**
     * Searched in list order by getDrmSessionManager.
     */
    @NonNull
    protected final List<DrmLicenseManager> drmLicenseManagers;


    /**
     * In auto mode the chosen quality's index within the track becomes the initial selection,
     * passed with false as its second argument; if the quality is absent, indexOf gives -1.
     * Otherwise the quality's format becomes the manual selection, and a null quality clears it.
     * The track override is applied and then kept in selectedVideoTrack, so getPlayerConfig can
     * restore it.
     */
    private void setVideoTrack(@Nullable VideoTrack track, @Nullable VideoTrackQuality manualQuality, boolean auto) {
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector == null) {
            return;
        }

        // Ignore for now in the case of ad playback
        if (adInterfaceImpl.isPlaying()) {
            return;
        }

        // Update ABR configuration with these new parameters
        AbrConfiguration.Builder builder = getAbrConfiguration().update();
        if (auto) {
            int initialTrackSelection = track.getQualities().indexOf(manualQuality);
            if (initialTrackSelection == -1) {
                initialTrackSelection = -1;
            }
            builder.initialTrackSelection(initialTrackSelection, false);
        } else {
            builder.manualSelection(manualQuality == null ? null : manualQuality.getFormat());
        }
        setAbrConfiguration(builder.get());
        trackSelector.setVideoTrackOverride(track);
        selectedVideoTrack = track;
    }

    /**
     * Returns the current timeline of the content which contains most of content related information.
     *
     * @return the current timeline
     */
    @NonNull
    public com.branovex.android.player.models.Timeline getTimeline() {
        // Delegates to the timeline manager, which holds all the timeline data.
        return timelineManager.getPrestoTimeline();
    }

    /**
     * Internal getter for the timeline manager
     *
     * @return the timeline manager
     */
    @NonNull
    TimelineManager getTimelineManager() {
        return timelineManager;
    }

    @NonNull
    public List<VideoTrack> getVideoTracks() {
        return playerModel.getVideoTracks();
    }

    @NonNull
    public List<VideoTrackQuality> getVideoQualities() {
        // With no current video track the result is an empty immutable list rather than null.
        VideoTrack videoTrack = getVideoTrack();
        if (videoTrack == null) {
            // Empty list
            return Collections.emptyList();
        }
        return videoTrack.getQualities();
    }

    @Nullable
    public VideoTrackQuality getVideoQuality() {
        // Read from the player model, not from the ABR configuration, so it reflects what the
        // model last recorded.
        return playerModel.getCurrentVideoQuality();
    }

    /**
     * Sets the video quality
     *
     * @param videoQuality null for automatic quality selection, the quality to select otherwise
     */
    public void setVideoQuality(@Nullable final VideoTrackQuality videoQuality) {
        // Does nothing when there is no track selector or while an ad is playing.
        ExtendedTrackSelector trackSelector = this.trackSelector.get();
        if (trackSelector == null) {
            return;
        }
        // Ignore for now in the case of ad playback
        if (adInterfaceImpl.isPlaying()) {
            return;
        }
        // Clears the initial selection (-1) and sets the manual format, or null for automatic
        // mode. The refresh then makes the selector apply the new configuration at once; without
        // it the change would wait for the next selection.
        setAbrConfiguration(this.getAbrConfiguration().update()
                .initialTrackSelection(-1, false)
                .manualSelection(videoQuality == null ? null : videoQuality.getFormat())
                .get());
        trackSelector.refresh();
    }


    /**
     * Gets the current video selection mode
     *
     * @return -1 if the video quality will be selected automatically, -2 if a fixed quality is selected
     */
    public int getVideoQualityMode() {
        // -2 means fixed. Example: keepInitialSelection true with initialTrackSelection 2 gives
        // -2. With no kept initial selection but a manual format that matches one of the current
        // track's qualities, the result is also -2. A manual format that matches none of them, or
        // none at all, gives -1.
        AbrConfiguration abrCfg = getAbrConfiguration();
        if (abrCfg.keepInitialSelection && abrCfg.initialTrackSelection != -1) {
            return -2;
        } else if (abrCfg.manualSelection != null) {
            Format manualSelection = abrCfg.manualSelection;
            List<VideoTrackQuality> qualities = getVideoQualities();
            for (VideoTrackQuality videoTrackQuality : qualities) {
                Format vf = videoTrackQuality.getFormat();
                if (VideoTrackSelection.matches(manualSelection, vf)) {
                    return -2;
                }
            }
        }
        return -1;
    }

    @NonNull
    public AbrConfiguration getAbrConfiguration() {
        // Lazily stores a default configuration, so this never returns null, even after
        // setAbrConfiguration(null).
        AbrConfiguration abrConfiguration = this.abrConfiguration.get();
        if (abrConfiguration == null) {
            abrConfiguration = new AbrConfiguration.Builder().get();
            this.abrConfiguration.set(abrConfiguration);
        }
        return abrConfiguration;
    }

    /**
     * Returns the maximum video size of the current video filter configuration.
     */
    @NonNull
    public Point getVideoSizeFilter() {
        // Builds a new Point on each call from the filter's max width and height.
        return new Point(videoFilterConfiguration.maxWidth, videoFilterConfiguration.maxHeight);
    }

    /**
     * Returns the current {@link VideoFilterConfiguration}
     *
     * @return current VideoFilterConfiguration
     */
    @NonNull
    public VideoFilterConfiguration getVideoFilterConfiguration() {
        return videoFilterConfiguration;
    }

    /**
     * Passing null resets to the default on the next getAbrConfiguration call. Changes made here
     * are not pushed to the track selector; setVideoQuality calls refresh for that.
     */
    public void setAbrConfiguration(@Nullable AbrConfiguration abrConfiguration) {
        this.abrConfiguration.set(abrConfiguration);
    }

    void resetBandwidthEstimation() {
        // Delegates to the wrapped bandwidth meter.
        bandwidthMeterWrapper.resetEstimation();
    }


    @NonNull
    public MediaCodecSelector getMediaCodecSelector() {
        // Created on first use and reused afterwards.
        if (mediaCodecSelector == null) {
            mediaCodecSelector = new DefaultMediaCodecSelector();
        }
        return mediaCodecSelector;
    }

    /**
     * Example: a selected track gives its original group index. With no track, the result is the
     * configured index (say 1) before the first track selection completes, and -1 after it.
     */
    private int getSelectedGroupIndex(Track track, int original) {
        if (track != null) {
            return track.getOriginalGroupIndex();
        } else {
            return firstTrackSelectionCompleted ? -1 : original;
        }
    }


    /**
     * Same rule as getSelectedGroupIndex, applied to the track index inside the group.
     */
    private int getSelectedTrackIndex(Track track, int original) {
        if (track != null) {
            return track.getOriginalTrackIndex();
        } else {
            return firstTrackSelectionCompleted ? -1 : original;
        }
    }

    /**
     * Returns null until a config has been opened. Otherwise it layers the live state over the
     * opened config: position, track snapshots, autoPlay from isPlaying, volume and every
     * sub-configuration. A player rebuilt from the result resumes with the same choices.
     */
    @Nullable
    public PlayerConfig getPlayerConfig() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        if (originalPlayerConfig == null) {
            return null;
        }

        // The audio track saved before a speed change takes precedence over the currently selected
        // one.
        final AudioTrack audioTrack = selectedAudioTrackBeforeSpeedChange != null ? selectedAudioTrackBeforeSpeedChange : selectedAudioTrack;

        final VideoTrack videoTrack = selectedVideoTrack;
        // When isVideoOutputAllowed rejects the model, the originally configured video group index
        // is kept as is.
        int videoTrackGroupIndex = isVideoOutputAllowed(playerModel) ? getSelectedGroupIndex(videoTrack, originalPlayerConfig.videoTrackGroupIndex) : originalPlayerConfig.videoTrackGroupIndex;

        PlayerConfig.Builder builder = originalPlayerConfig.buildUpon()
                .positionUs(getPosition())
                .audioTrackGroupIndex(getSelectedGroupIndex(audioTrack, originalPlayerConfig.audioTrackGroupIndex))
                .audioTrackIndex(getSelectedTrackIndex(audioTrack, originalPlayerConfig.audioTrackIndex))
                .subtitlesTrackGroupIndex(getSelectedGroupIndex(selectedSubtitleTrack, originalPlayerConfig.subtitlesTrackGroupIndex))
                .subtitlesTrackIndex(getSelectedTrackIndex(selectedSubtitleTrack, originalPlayerConfig.subtitlesTrackIndex))
                .autoPlay(isPlaying())
                .volume(getVolume())
                .videoTrackGroupIndex(videoTrackGroupIndex)
                .analyticsSessionType(analyticsSessionType)
                .abrConfiguration(getAbrConfiguration())
                .bufferConfiguration(getBufferConfiguration())
                .liveConfiguration(getLiveConfiguration())
                .networkConfiguration(getNetworkConfiguration())
                .videoFilterConfiguration(getVideoFilterConfiguration())
                .enableTrickplayMode(trickplayMode)
                .trickplayConfiguration(getTrickplayConfiguration());

        // Legacy support for VIDEO_SIZE_FILTER_AUTO. If it was set to automatic don't change it.
        if (!SdkConsts.VIDEO_SIZE_FILTER_AUTO.equals(originalPlayerConfig.videoSizeFilter)) {
            // The current max size overrides the stored filter only when the original config did
            // not ask for automatic sizing.
            builder.videoSizeFilter(getVideoSizeFilter());
        }
        return builder.get();
    }

    @Nullable
    public String getOfflinePath() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        if (originalPlayerConfig == null) {
            return null;
        }
        if (originalPlayerConfig.downloadFolder == null || originalPlayerConfig.contentUrl == null) {
            return null;
        }
        String downloadPath = originalPlayerConfig.downloadFolder.startsWith("file://") ? originalPlayerConfig.downloadFolder : "file://" + originalPlayerConfig.downloadFolder;
        return originalPlayerConfig.contentUrl.startsWith(downloadPath) ? downloadPath : null;
    }

    public long getPreBufferTime() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // With no player, 0 is returned.
            return 0;
        } else {
            // The player reports its buffered position in milliseconds; multiplying by 1000 gives
            // microseconds.
            return player.getBufferedPosition() * 1000;
        }
    }

    public int getBufferSizeBytes() {
        BranovexLoadControl loadControl = this.loadControl.get();
        if (loadControl == null || loadControl.getAllocator() == null) {
            // -1 signals that there is no load control or allocator to ask.
            return -1;
        } else {
            return loadControl.getAllocator().getTotalBytesAllocated();
        }
    }

    public long getBufferSizeTime() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            return 0;
        } else {
            // The buffered position, converted to microseconds, minus the current playback
            // position.
            return (player.getBufferedPosition() * 1000) - getPosition();
        }
    }

    /**
     * In contrast to {@link #getPreBufferTime()} this method converts the buffered position in microseconds
     *
     * @return buffered position in microseconds as seen by the underlying media pipeline
     */
    public long getBufferedPosition() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // With no player, 0 is returned.
            return 0;
        } else {
            return TimeUtils.ms2us(player.getBufferedPosition());
        }
    }

    /**
     * Returns the percentage of the media in the buffer.
     */
    public int getBufferedPercentage() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // With no player, 0 is returned.
            return 0;
        } else {
            return player.getBufferedPercentage();
        }
    }

    public int getMaxBufferSizeBytes() {
        BranovexLoadControl loadControl = this.loadControl.get();
        if (loadControl == null || loadControl.getAllocator() == null) {
            // Returns -1 when there is no allocator, even though the value read is the load
            // control's target buffer size.
            return -1;
        } else {
            return loadControl.getTargetBufferSize();
        }
    }

    /**
     * Returns the current audio attributes
     *
     * @return the audio attributes
     */
    @NonNull
    public AudioAttributes getAudioAttributes() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // Falls back to the default attributes when there is no player or no audio component.
            return AudioAttributes.DEFAULT;
        } else {
            return player.getAudioComponent() == null ? AudioAttributes.DEFAULT : player.getAudioComponent().getAudioAttributes();
        }
    }

    public long getBackBufferTime() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            return 0;
        } else {
            // Back-buffered position in milliseconds, scaled to microseconds.
            return player.getBackBufferedPosition() * 1000;
        }
    }

    public boolean isPlaying() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            // With no player, false is returned.
            return false;
        } else {
            // Playing unless ended (state 4) or playback is suppressed (reason other than 0)
            return player.getPlayWhenReady() && player.getPlaybackState() != 4 && player
                    .getPlaybackSuppressionReason() == 0;
        }
    }

    public boolean isSeeking() {
        // Returns the flag as stored; this code only reads it.
        return seeking;
    }

    public boolean isPlayWhenReady() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        // An explicit playWhenReady value wins. Otherwise the opened config's autoPlay is used,
        // and false when nothing has been opened.
        if (playWhenReady != null) {
            return playWhenReady;
        }
        return (originalPlayerConfig != null && originalPlayerConfig.autoPlay);
    }

    public long getDuration() {
        ExoPlayer player = this.player.get();
        if (player == null) {
            return -1L;
        } else {
            // Content duration in milliseconds; any negative value, such as an unknown duration,
            // becomes -1, and otherwise it is scaled to microseconds.
            long duration = player.getContentDuration();
            // Make sure that we return sane results
            return duration < 0 ? -1L : duration * 1000;
        }
    }

    public long getSeekRangeEndUs() {
        ExoPlayer player = this.player.get();
        // Reads the duration of the current window of the player's timeline. With no player or an
        // empty timeline it returns the library's unset-time value, Long.MIN_VALUE + 1.
        if (player != null) {
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty()) {
                Timeline.Window window = new Timeline.Window();
                timeline.getWindow(player.getCurrentWindowIndex(), window);
                return window.getDurationUs();
            }
        }
        return -9223372036854775807L;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        // The value is cached first, so a volume set before the player exists is still reported by
        // getVolume and saved into getPlayerConfig.
        this.volume = volume;
        ExoPlayer player = this.player.get();
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Nullable
    public String getPath() {
        PlayerConfig originalPlayerConfig = this.originalPlayerConfig.get();
        // Content URL of the opened config, or null before anything is opened.
        return originalPlayerConfig == null ? null : originalPlayerConfig.contentUrl;
    }

    @Nullable
    public Uri getEffectiveUrl() {
        return effectiveUrl.get();
    }

    @NonNull
    public State getPlayerState() {
        // Coarse state only; see getPlaybackState for the state machine's view.
        return playerState;
    }

    @NonNull
    public PlaybackState getPlaybackState() {
        return playbackStateMachine.getState();
    }

    @Nullable
    public ExoPlayer getPlayer() {
        // Null until a player exists.
        return player.get();
    }

    public boolean isLoopingEnabled() {
        // Returns the stored flag.
        return loopingEnabled;
    }

    public void setLoopingEnabled(boolean loopingEnabled) {
        this.loopingEnabled = loopingEnabled;
    }

    @Nullable
    DrmLicenseManager getDrmSessionManager(TrackRendererPlugin.Type requestedType) {
        // The first manager whose type matches or is Other wins, so an Other manager earlier in
        // the list hides a type-specific one that comes later.
        for (DrmLicenseManager drmLicenseManager : drmLicenseManagers) {
            TrackRendererPlugin.Type type = drmLicenseManager.getTrackType();
            if (type == requestedType || type == TrackRendererPlugin.Type.Other) {
                return drmLicenseManager;
            }
        }
        return null;
    }

    @Nullable
    public AnalyticsSession getAnalyticsSession() {
        // May be a proxy that wraps several sessions.
        return analyticsSession.get();
    }

    /**
     * Sets a new analytics session
     *
     * @param analyticsSession the new analytics session or null if it can be removed.
     */
    public void setAnalyticsSession(@Nullable AnalyticsSession analyticsSession) {
        // Old analytics components are removed from the component list and kept as release
        // candidates. The new session, or each session inside a proxy, is then added and struck
        // from the candidates, so re-passing a current session does not release it. Whatever is
        // left is released.
        if (analyticsSession != null) {
            HashSet<AnalyticsSession> analyticsSessionsToRelease = new HashSet<>();
            // Removes an existing analytics component from the list first and keeps them as possible
            // candidates for cleanup
            for (int i = playerControllerComponents.size() - 1; i >= 0; i--) {
                if (playerControllerComponents.get(i) instanceof AnalyticsSession) {
                    analyticsSessionsToRelease.add((AnalyticsSession) playerControllerComponents.get(i));
                    playerControllerComponents.remove(i);
                }
            }

            if (analyticsSession instanceof AnalyticsSessionProxy) {
                // We are adding more than one analytics component in a controlled manner by using
                // the proxy implementation
                List<AnalyticsSession> newSessions = ((AnalyticsSessionProxy) analyticsSession).getSessions();
                if (newSessions != null) {
                    for (AnalyticsSession component : ((AnalyticsSessionProxy) analyticsSession).getSessions()) {
                        playerControllerComponents.add(component);
                        // Make sure that we are not releasing this one
                        analyticsSessionsToRelease.remove(component);
                    }
                }
            } else {
                playerControllerComponents.add(analyticsSession);
                // Make sure that we are not releasing this one
                analyticsSessionsToRelease.remove(analyticsSession);
            }

            // Release all components that have been removed
            for (AnalyticsSession component : analyticsSessionsToRelease) {
                component.release();
            }
        } else {
            // We try to cleanly detach all analytics components
            for (int i = playerControllerComponents.size() - 1; i >= 0; i--) {
                PlayerControllerPlugin.Component component = playerControllerComponents.get(i);
                if (component instanceof AnalyticsSession) {
                    ((AnalyticsSession) component).detachFromController();
                }
            }
        }
        // Always allow the analytics component to be reset to null
        this.analyticsSession.set(analyticsSession);
    }

    /**
     * Allows you to add additional meta data to any bundle created. Only valid for this player
     * controller.
     *
     * @return null in case it is not set
     */
    @Nullable
    public AnalyticsMetaData getAnalyticsMetaData() {
        return analyticsMetaData;
    }

    /**
     * Stored as given; not checked for null here.
     */
    public void setAnalyticsMetaData(@NonNull AnalyticsMetaData analyticsMetaData) {
        this.analyticsMetaData = analyticsMetaData;
    }

    public void open(@NonNull Bundle bundle) {
        // Requires either a non-empty INTENT_URL or an INTENT_ADVERTS_DATA parcelable; a bundle
        // with neither throws before any component is called.
        if (bundle == null || (bundle.getString("INTENT_URL", "").isEmpty() && bundle.getParcelable("INTENT_ADVERTS_DATA") == null)) {
            throw new IllegalArgumentException("Bundle is null or no content url has been provided");
        }

        // Allows all plugins to delegate the open function to the PlayerController
        for (PlayerControllerPlugin.Component plugin : playerControllerComponents) {
            if ((plugin instanceof AnalyticsSession) && disableAnalytics) {
                continue;
            }
            try {
                plugin.onOpenBundle(this, bundle);
            } catch (Exception e) {
                Log.e("PlayerController", "Error while delegating open bundle to player controller component for " + plugin.getClass() + ": " + e.getMessage(), e);
            }
        }

        PlayerConfig playerConfig = new PlayerConfig.Builder(bundle).get();

        // Set-up secondary display
        setSecondaryDisplay(bundle.getInt("INTENT_SECONDARY_DISPLAY", getSecondaryDisplay()));

        // The content filter for HD content
        setHdPlaybackEnabled(bundle.getInt("INTENT_HD_CONTENT_FILTER", hdContentFilter));

        // Secondary display and HD filter are set first, so they are already in place when the
        // config is opened.
        open(playerConfig);
    }

    public void open(@NonNull final PlayerConfig playerConfig) {
        // Forwards with a null second argument.
        open(playerConfig, null);
    }

    private static void setDrmCrashlogInfo(PlayerConfig playerConfig) {
        // Only that configuration type is recorded. Each DRM type that resolves to null is written
        // as null, while the device security level is always written.
        if (playerConfig.drmConfiguration instanceof DrmTodayConfiguration) {
            DrmTodayConfiguration cfg = (DrmTodayConfiguration) playerConfig.drmConfiguration;
            Drm drm = cfg.resolvedDrm();
            Drm audioDrm = cfg.resolvedAudioDrm();
            Crashlog.set("CL-DRM-Type", drm == null ? null : drm.toString());
            Crashlog.set("CL-DRM-Audio-Type", audioDrm == null ? null : cfg.resolvedAudioDrm().toString());
            Crashlog.set("CL-DRM-Device-Level", cfg.getSecurityLevel().toString());
        }
    }

    /**
     * Returns a unique id of this player controller
     *
     * @return the unique id
     */
    @NonNull
    public String getIdHashCode() {
        // The value set for this controller, returned unchanged.
        return idHashCode;
    }
}
