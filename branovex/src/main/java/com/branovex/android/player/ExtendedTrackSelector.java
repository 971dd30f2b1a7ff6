/*
 * Chooses the video, audio, text and metadata track for each renderer, and builds the player model
 * that lists every playable track. selectTracks binds each track group to the renderer that
 * supports it best. It then filters formats by preselection, the HD switch, codec support, track
 * filters and viewport size, and lets PlayerModelFilters prune the model tracks. Finally it
 * selects by override, preferred language, default flags or score. The ModelSelection travels in
 * the result, and onSelectionActivated completes it with subtitle URLs, DASH descriptors,
 * thumbnails and DRM key status. Setters keep state across selections; those that call invalidate
 * trigger a new selectTracks, the rest apply next time.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.drm.KeyStatus;
import com.branovex.android.player.exceptions.BlocklistException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.exceptions.TunnelingException;
import com.branovex.android.player.filter.FilterFormat;
import com.branovex.android.player.filter.PlayerModelFilter;
import com.branovex.android.player.filter.TrackFilter;
import com.branovex.android.player.filter.VideoConfigurationTrackFilter;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.MutableVideoTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.utils.TrackTypeUtils;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.Metadata;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.exoplayer.DecoderCounters;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.Renderer;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.RendererConfiguration;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.BaseUrl;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.Descriptor;
import com.branovex.media3.exoplayer.dash.manifest.Period;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.media3.exoplayer.hls.HlsManifest;
import com.branovex.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.trackselection.DefaultTrackSelector;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.trackselection.FixedTrackSelection;
import com.branovex.media3.exoplayer.trackselection.TrackSelection;
import com.branovex.media3.exoplayer.trackselection.TrackSelector;
import com.branovex.media3.exoplayer.trackselection.TrackSelectorResult;
import com.branovex.utils.StringUtils;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ExtendedTrackSelector extends TrackSelector implements DrmEventListener, VideoRendererListener, RendererCapabilities.Listener {

    private static final String TAG = "ExtendedTrackSelector";
    /**
     * Reference pixel count for scoring. A format's pixel count divided by this gives the pixel
     * weight in getRenditionScore, so 3840x2160 weighs 1.0 and 1920x1080 weighs 0.25.
     */
    private static final int MAX_PIXEL_COUNT = 3840 * 2160;
    /**
     * Selection subtracts the offset again before looking up the track group, so any index at or
     * above it is read as a shifted trick-play index. Real group indices must stay below it for
     * that to hold.
     */
    private static final int TRICKPLAY_TRACK_GROUP_OFFSET = 10000; // Add to index of track quality group to avoid clash with main video model
    /*
     * Local state
     */
    @Nullable
    private Set<Integer> preselectedVideoQualityIndices;
    /**
     * URLs of sideloaded subtitle tracks to keep. A text format counts as sideloaded when its
     * TextTrackMetadata URL is in this set, which lets it pass even when its group is not a key of
     * preselectedSubtitleTracks.
     */
    @Nullable
    private Set<String> preselectedSideloadedTracksUrls;
    /**
     * Maps a track group index to the allowed track indices in that group, built by createMap.
     * Null means no restriction; a group missing from a non-null map is dropped whole.
     */
    @Nullable
    private Map<Integer, Set<Integer>> preselectedAudioTracks;
    /**
     * Same layout as preselectedAudioTracks, applied to text groups in getSupportedTextGroup.
     */
    @Nullable
    private Map<Integer, Set<Integer>> preselectedSubtitleTracks;
    /**
     * Compared against track languages after normalization, with a lowercased raw fallback.
     * Neither language setter invalidates, so a change applies at the next selection.
     */
    @Nullable
    private String preferredAudioLanguage;
    @Nullable
    private String preferredTextLanguage;
    /**
     * Positions in the renderer capabilities array that findBestRendererCapabilities passes over
     * when binding track groups.
     */
    @Nullable
    private Set<Integer> disabledRendererIndices;
    /*
     * ExoPlayer Variables
     */
    private int initialVideoTrackGroupIndex = -2;
    /**
     * Set by the override setters and setInitialVideoTrackGroupIndex. When true, the matching
     * add...AndSelect method still fills the model but creates no selection, so that renderer ends
     * up disabled.
     */
    private boolean disableVideo, disableAudio, disableSubtitle;
    /**
     * When false, removeByHdOption drops non-ad video formats that are 1280 wide or 720 high or
     * larger.
     */
    private boolean isHdPlaybackEnabled = true;
    /*
     * Viewport size
     */
    @NonNull
    private volatile Point maxViewportSize;
    /*
     * Preferences
     */
    private int videoCodecFilter = PlayerSDK.VIDEO_CODEC_FILTER;
    /**
     * Both codec filters are read by removeByCodecSupport: value 1 keeps only formats the renderer
     * fully handles, and any other value also keeps formats that only exceed declared
     * capabilities.
     */
    private int audioCodecFilter = PlayerSDK.AUDIO_CODEC_FILTER;

    /*
     * Orientation data
     */
    private final boolean orientationMayChange = true;

    /*
     * Player configuration
     */
    @Nullable
    private PlayerConfig playerConfig;

    /*
     * Video configuration(s)
     */
    @NonNull
    private final VideoTrackSelection.Factory videoTrackSelectionFactory;

    /*
     Track override values
     */
    @Nullable
    private AudioTrack audioTrackOverride;
    /**
     * A track description, not a model instance. TrackMatch finds the closest track in each new
     * model, and that match wins only if it has a quality with usable keys.
     */
    @Nullable
    private VideoTrack videoTrackOverride;
    @Nullable
    private SubtitleTrack subtitleTrackOverride;
    /**
     * Group and track index pair. It never applies together with audioTrackOverride, because each
     * audio setter clears the other field.
     */
    @Nullable
    private TrackIndexOverride audioTrackIndexOverride;
    @Nullable
    private TrackIndexOverride subtitleTrackIndexOverride;
    /* cached objects */
    @Nullable
    private Format downstreamVideoFormat, inputVideoFormat;
    /**
     * Last ModelSelection handed to onSelectionActivated. License and input-format callbacks
     * refresh the DRM key status of its video qualities; access goes through synchronized methods.
     */
    @Nullable
    private ModelSelection activatedModel;
    /*
     * Filters
     */
    @NonNull
    private final List<TrackFilter> trackFilters;
    /**
     * Kept as a field so setVideoFilter and setVideoMaxResolution can change its configurations in
     * place. reset puts it back into trackFilters as the first entry.
     */
    @NonNull
    private final VideoConfigurationTrackFilter videoConfigurationTrackFilter;
    /*
     * Player model listeners
     */
    @NonNull
    private final List<PlayerModelFilter> playerModelFilters;
    /*
     * Player Information provider
     */
    @Nullable
    private final PlayerInfoProvider playerInfoProvider;
    /*
     * Model listener
     */
    @Nullable
    private final EventListener eventListener;
    /*
     * Trickplay
     */
    @Nullable
    private TrickplayConfiguration trickplayConfiguration;
    /*
     * Tunneling
     */
    private int tunnelingAudioSessionId = C.AUDIO_SESSION_ID_UNSET;
    /**
     * Receives dropped-frame reports and the active video selection and format. It lives as long
     * as the selector and is only reset, never replaced.
     */
    @NonNull
    private final VideoFrameDropControl videoFrameDropControl;

    /**
     * Uses a default VideoTrackSelection factory and no info provider, listener or player config.
     * Until setPlayerConfig is called, getDrm returns null and no events are sent.
     */
    public ExtendedTrackSelector(@NonNull Point maxViewportSize) {
        this(maxViewportSize, new VideoTrackSelection.Factory(), null, null, null);
    }

    /**
     * The viewport point is copied, so later changes to the caller's object have no effect. reset
     * completes setup, which also registers the video configuration filter.
     */
    public ExtendedTrackSelector(@NonNull Point maxViewportSize, @NonNull VideoTrackSelection.Factory videoTrackSelectionFactory, @Nullable PlayerInfoProvider playerInfoProvider, @Nullable EventListener eventListener, @Nullable PlayerConfig playerConfig) {
        this.videoTrackSelectionFactory = videoTrackSelectionFactory;
        this.playerInfoProvider = playerInfoProvider;
        this.eventListener = eventListener;
        this.playerConfig = playerConfig;
        this.trackFilters = new LinkedList<>();
        // Seeded from the SDK-wide video filter, with no ad configuration.
        this.videoConfigurationTrackFilter = new VideoConfigurationTrackFilter(PlayerSDK.VIDEO_FILTER, null);
        this.playerModelFilters = new LinkedList<>();
        this.videoFrameDropControl = new VideoFrameDropControl(eventListener);
        this.maxViewportSize = new Point(maxViewportSize);
        reset();
    }

    /**
     * Only a real size change stores a new point and invalidates, so repeated calls with the same
     * size cause no reselection. A fresh Point replaces the old one instead of being mutated, so a
     * reader holding the old reference still sees matching x and y.
     */
    void setViewportSize(@NonNull Point maxViewportSize) {
        Point currentViewportSize = this.maxViewportSize;
        if (currentViewportSize.x != maxViewportSize.x || currentViewportSize.y != maxViewportSize.y) {
            Log.d(TAG, "Viewport size changed from " + currentViewportSize.x + "x" + currentViewportSize.y + " to " + maxViewportSize.x + "x" + maxViewportSize.y + ", invalidating track selection");
            this.maxViewportSize = new Point(maxViewportSize);
            invalidate();
        }
    }

    /**
     * Does not invalidate; tunneling and DRM settings from the config apply at the next
     * selectTracks.
     */
    public void setPlayerConfig(@NonNull PlayerConfig playerConfig) {
        this.playerConfig = playerConfig;
    }

    /**
     * Returns all selection state to defaults but keeps the viewport size, player config, listener
     * and factory. It does not invalidate, so a new selection only happens when something else
     * triggers one.
     */
    public void reset() {
        preselectedVideoQualityIndices = null;
        preselectedSideloadedTracksUrls = null;
        preselectedAudioTracks = null;
        preselectedSubtitleTracks = null;
        preferredAudioLanguage = null;
        preferredTextLanguage = null;
        disabledRendererIndices = null;

        audioTrackOverride = null;
        videoTrackOverride = null;
        subtitleTrackOverride = null;
        audioTrackIndexOverride = null;
        subtitleTrackIndexOverride = null;

        // -2 marks the initial video group as unset; -1 is the value that
        // setInitialVideoTrackGroupIndex treats as disabling video.
        initialVideoTrackGroupIndex = -2;
        disableVideo = false;
        disableAudio = false;
        disableSubtitle = false;
        isHdPlaybackEnabled = true;
        videoCodecFilter = PlayerSDK.VIDEO_CODEC_FILTER;
        audioCodecFilter = PlayerSDK.AUDIO_CODEC_FILTER;

        downstreamVideoFormat = null;
        inputVideoFormat = null;
        activatedModel = null;

        // Clearing and re-adding keeps the video configuration filter ahead of any filter added
        // later. The order matters because applyTrackFilters stops at the first filter that
        // rejects a format.
        trackFilters.clear();
        addTrackFilter(videoConfigurationTrackFilter);
        playerModelFilters.clear();

        trickplayConfiguration = null;
        tunnelingAudioSessionId = C.AUDIO_SESSION_ID_UNSET;

        // Only the counters are cleared; the frame drop control keeps its last format and
        // selection until new ones are reported.
        videoFrameDropControl.resetCounters();
    }

    /**
     * Restricts non-ad video renditions by their index inside the track group; null removes the
     * restriction. There is no invalidate, so it applies at the next selection.
     */
    public void setPreselectedVideoQualities(@Nullable int[] preselectedVideoQualityIndices) {
        this.preselectedVideoQualityIndices = createSet(preselectedVideoQualityIndices);
    }

    /**
     * Example: overrides (1,0) and (1,2) become {1: {0, 2}}. Audio group 0 is then dropped whole,
     * and group 1 keeps tracks 0 and 2.
     */
    public void setPreselectedAudio(@Nullable List<TrackIndexOverride> preselectedAudio) {
        this.preselectedAudioTracks = createMap(preselectedAudio);
    }

    public void setPreselectedSubtitle(@Nullable List<TrackIndexOverride> preselectedSubtitle) {
        this.preselectedSubtitleTracks = createMap(preselectedSubtitle);
    }

    /**
     * A null list leaves the previous URL set in place instead of clearing it; only reset clears
     * it.
     */
    public void setPreselectedSideloadedTracks(@Nullable List<SubtitleTrack> preselectedSubtitle) {
        if (preselectedSubtitle != null) {
            List<String> urls = new ArrayList<>();
            for (SubtitleTrack subtitleTrack : preselectedSubtitle) {
                urls.add(subtitleTrack.getUrl());
            }
            this.preselectedSideloadedTracksUrls = createSet(urls);
        }
    }

    /**
     * Invalidates because the binding of track groups to renderers depends on this set.
     */
    public void setDisabledRendererIndices(@Nullable List<Integer> disabledRendererIndices) {
        this.disabledRendererIndices = createSet(disabledRendererIndices);
        invalidate();
    }

    /**
     * Stored as given; normalization happens during selection.
     */
    void setPreferredAudioLanguage(@Nullable String preferredAudioLanguage) {
        this.preferredAudioLanguage = preferredAudioLanguage;
    }

    void setPreferredSubtitleLanguage(@Nullable String preferredTextLanguage) {
        this.preferredTextLanguage = preferredTextLanguage;
    }

    /**
     * Does not invalidate; HD filtering changes at the next selection.
     */
    public void setVideoHdEnabled(boolean enabled) {
        isHdPlaybackEnabled = enabled;
    }

    /**
     * The builders start from the current configurations, so only width and height change. The ad
     * configuration is updated only if one exists, and setVideoFilter then stores both and
     * invalidates.
     */
    public void setVideoMaxResolution(int maxVideoWidth, int maxVideoHeight) {
        if (videoConfigurationTrackFilter.getAdsConfiguration() != null) {
            videoConfigurationTrackFilter.setAdsConfiguration(new VideoFilterConfiguration.Builder(videoConfigurationTrackFilter.getAdsConfiguration()).maxWidth(maxVideoWidth).maxHeight(maxVideoHeight).get());
        }
        setVideoFilter(new VideoFilterConfiguration.Builder(videoConfigurationTrackFilter.getContentConfiguration()).maxWidth(maxVideoWidth).maxHeight(maxVideoHeight).get(), videoConfigurationTrackFilter.getAdsConfiguration());
    }

    public void setVideoFilter(@NonNull VideoFilterConfiguration contentConfiguration, @Nullable VideoFilterConfiguration adsVideoFilterConfiguration) {
        videoConfigurationTrackFilter.setContentConfiguration(contentConfiguration);
        videoConfigurationTrackFilter.setAdsConfiguration(adsVideoFilterConfiguration);
        invalidate();
    }

    /**
     * Filters run in insertion order after the codec check, and only for video formats. Nothing is
     * invalidated here, so added filters act from the next selection.
     */
    void addTrackFilter(@NonNull TrackFilter trackFilter) {
        addTrackFilters(Collections.singleton(trackFilter));
    }

    void addTrackFilters(@Nullable Collection<TrackFilter> trackFilters) {
        if (trackFilters != null) {
            this.trackFilters.addAll(trackFilters);
        }
    }

    void removeTrackFilter(TrackFilter trackFilter) {
        this.trackFilters.remove(trackFilter);
    }

    /**
     * Model filters receive the model tracks of each type and may remove tracks or qualities. They
     * run in insertion order.
     */
    void addPlayerModelFilter(@NonNull PlayerModelFilter playerModelFilter) {
        addPlayerModelFilters(Collections.singleton(playerModelFilter));
    }

    void addPlayerModelFilters(@Nullable Collection<PlayerModelFilter> playerModelFilters) {
        if (playerModelFilters != null) {
            this.playerModelFilters.addAll(playerModelFilters);
        }
    }

    void removePlayerModelFilter(PlayerModelFilter playerModelFilter) {
        this.playerModelFilters.remove(playerModelFilter);
    }

    /**
     * Does not invalidate; value 1 selects the hardware-only rule in removeByCodecSupport.
     */
    public void setVideoCodecFilter(int codec) {
        videoCodecFilter = codec;
    }

    public void setAudioCodecFilter(int codec) {
        audioCodecFilter = codec;
    }

    /**
     * Null disables video instead of restoring automatic selection. A non-null track enables video
     * again and is matched against each new model.
     */
    public void setVideoTrackOverride(@Nullable VideoTrack videoTrackOverride) {
        this.videoTrackOverride = videoTrackOverride;
        if (videoTrackOverride == null) {
            disableVideo = true;
        } else {
            disableVideo = false;
        }
        invalidate();
    }

    @Override
    public void onLicenseKeysLoaded() {

    }

    /**
     * Keys may have become usable or unusable. The active model's video qualities get fresh key
     * statuses and the listener learns which changed. invalidate then forces a new selection,
     * because addVideoGroupsAndSelect leaves qualities with disabled keys out of the selection.
     */
    @Override
    public synchronized void onLicenseKeysChanged() {
        /*
        Update licenses in model in case new keys are now available
         */
        if (activatedModel != null) {
            List<VideoTrackQuality> videoQualities = maybeUpdateModelWithVideoDrmStatus(activatedModel.playerModel, inputVideoFormat);
            if (videoQualities != null) {
                Log.d(TAG, "Model is updated with DRM keys");
                if (eventListener != null) {
                    eventListener.onVideoKeyStatusChanged(videoQualities);
                }
            }
        }
        invalidate();
    }

    @Override
    public void onLicenseLoadError(int attempt, int maxAttempts, @Nullable DownloadException error) {
        // Not used
    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoDecoderReleased(@NonNull String decoderName, long releasedTimestampMs, long releaseDelayMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        // Not used
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        // Dropped frames are the only video renderer event this selector acts on.
        videoFrameDropControl.onDroppedFrames(count, elapsedMs);
    }

    @Override
    public void onRenderedFirstFrame(@NonNull Object output) {

    }

    @Override
    public void onVideoDisabled(@NonNull DecoderCounters counters) {

    }

    /**
     * -1 disables video. A value of 0 or more names the track group chosen over the best-scoring
     * one, if that group still has a track after filtering and no matched override wins. Does not
     * invalidate.
     */
    public void setInitialVideoTrackGroupIndex(int initialVideoTrackGroupIndex) {
        this.initialVideoTrackGroupIndex = initialVideoTrackGroupIndex;
        this.disableVideo = (initialVideoTrackGroupIndex == -1);
    }

    void refresh() {
        invalidate();
    }

    /**
     * Clearing the index override means the two kinds of audio override never both apply; null
     * disables audio.
     */
    public void setAudioTrackOverride(@Nullable AudioTrack audioTrackOverride) {
        this.audioTrackOverride = audioTrackOverride;
        this.audioTrackIndexOverride = null;
        if (audioTrackOverride == null) {
            disableAudio = true;
        } else {
            disableAudio = false;
        }
        invalidate();
    }

    /**
     * Null disables audio. A non-null value is matched by original group and track index in
     * addAudioGroupsAndSelect.
     */
    public void setAudioTrackIndexOverride(@Nullable TrackIndexOverride audioTrackIndexOverride) {
        this.audioTrackIndexOverride = audioTrackIndexOverride;
        this.audioTrackOverride = null;
        disableAudio = audioTrackIndexOverride == null;
        invalidate();
    }

    /**
     * Same pattern as the audio overrides: the other subtitle override is cleared, and null
     * disables subtitles.
     */
    public void setSubtitleTrackOverride(@Nullable SubtitleTrack subtitleTrackOverride) {
        this.subtitleTrackOverride = subtitleTrackOverride;
        this.subtitleTrackIndexOverride = null;

        disableSubtitle = subtitleTrackOverride == null;
        invalidate();
    }

    public void setSubtitleTrackIndexOverride(@Nullable TrackIndexOverride subtitleTrackIndexOverride) {
        this.subtitleTrackIndexOverride = subtitleTrackIndexOverride;
        this.subtitleTrackOverride = null;

        disableSubtitle = subtitleTrackIndexOverride == null;
        invalidate();
    }

    /**
     * Returns the preferred audio language
     *
     * @return the preferred audio language or null
     */
    @Nullable
    public String getPreferredAudioLanguage() {
        return this.preferredAudioLanguage;
    }

    /**
     * Returns the preferred subtitle language
     *
     * @return the preferred subtitle language or null
     */
    @Nullable
    public String getPreferredSubtitleLanguage() {
        return this.preferredTextLanguage;
    }

    /*
     * Rendering capability / format support
     */
    @Nullable
    private RendererCapabilities findBestRendererCapabilities(@NonNull RendererCapabilities[] rendererCapabilities, @NonNull TrackGroup trackGroup) {
        // Checks only the group's first format and keeps the renderer with the highest support
        // level. A tie keeps the earlier renderer, and level 0 never qualifies, so null means no
        // usable renderer. Example: levels 3, 4, 4 pick the second renderer and never query the
        // third. Disabled renderer indices are passed over, and a query that throws counts as no
        // support.
        RendererCapabilities res = null;

        RendererCapabilities rcFullSupport = null;

        int maxSupportLevel = 0;

        for (int i = 0; i < rendererCapabilities.length; i++) {

            RendererCapabilities rc = rendererCapabilities[i];

            // The break sits at the top of the loop so that, once a renderer fully handles the
            // format, the remaining renderers are not queried.
            if (rcFullSupport != null) {
                break;
            }
            boolean blacklisted = disabledRendererIndices != null && disabledRendererIndices.contains(i);
            if (!blacklisted) {
                try {
                    int supp = rc.supportsFormat(trackGroup.getFormat(0));
                    // Lower three bits hold the format support level
                    if ((supp & 7) > maxSupportLevel) {
                        maxSupportLevel = supp & 7;
                        res = rc;
                    }
                    if ((supp & 7) == C.FORMAT_HANDLED) {
                        rcFullSupport = rc;
                    }
                } catch (ExoPlaybackException e) {
                    Log.e(TAG, "Cannot determine format support: " + e.getMessage());
                }
            }
        }

        return res;
    }

    /**
     * Dispatches on the chosen renderer's track type. Any other type is logged and returns null,
     * and bindSupportedGroupsToRenderers then adds nothing for that group. Type 10100 shares the
     * metadata path.
     */
    @Nullable
    private FormatGroup getSupportedFormatGroup(@NonNull RendererCapabilities rendererCapabilities, @NonNull TrackGroup trackGroup, int groupPeriodIndex, boolean isAd) {
        FormatGroup res = null;
        switch (rendererCapabilities.getTrackType()) {
            case C.TRACK_TYPE_AUDIO:
                res = getSupportedAudioGroup(rendererCapabilities, trackGroup, groupPeriodIndex, isAd);
                break;
            case C.TRACK_TYPE_VIDEO:
                res = getSupportedVideoGroup(rendererCapabilities, trackGroup, groupPeriodIndex, isAd);
                break;
            case C.TRACK_TYPE_TEXT:
                res = getSupportedTextGroup(rendererCapabilities, trackGroup, groupPeriodIndex, isAd);
                break;
            case C.TRACK_TYPE_METADATA:
            case 10100:
                res = getSupportedMetadataGroup(rendererCapabilities, trackGroup, groupPeriodIndex, isAd);
                break;
            default:
                Log.w(TAG, "Not supported render type: " + rendererCapabilities.getTrackType() + ", track group index: " + groupPeriodIndex + ", track type: " + trackGroup.getFormat(0).sampleMimeType);
                break;
        }
        return res;
    }

    /**
     * Example with HD disabled: 1280x720 and 1920x800 are removed, and 1024x576 is kept. Formats
     * lacking either dimension are never removed here, only logged.
     */
    private boolean removeByHdOption(@NonNull Format format) {
        boolean disabled = false;
        if (format.width > 0 && format.height > 0) {
            disabled = !isHdPlaybackEnabled && (format.width >= 1280 || format.height >= 720);
        } else {
            Log.w(TAG, "Format resolution is unset, resolution filtering will not work, format = " + format.toString());
        }
        return disabled;
    }

    /**
     * Returns the pair (removed, hardware). Only video and audio are checked, each against its own
     * filter; every other track type comes back as (false, true). A capability query that throws
     * removes the format. The hardware flag is true when the renderer's hardware acceleration
     * support value equals 64, and getRenditionScore uses it to pick codec weights.
     */
    private Pair<Boolean, Boolean> removeByCodecSupport(@NonNull String trackType, @NonNull Format format, @NonNull RendererCapabilities rendererCapabilities) {
        boolean disabled = false;
        boolean hardwareCodec = true;

        if (trackType.equals(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_VIDEO))) {
            try {
                int supportFormatLevel = rendererCapabilities.supportsFormat(format);
                switch (videoCodecFilter) {
                    case 1: // hardware only
                        disabled = (supportFormatLevel & 7) < C.FORMAT_HANDLED;
                        break;
                    default:
                        // The default rule keeps formats the renderer handles or only exceeds
                        // declared capabilities for, and drops anything below that.
                        disabled = (supportFormatLevel & 7) < C.FORMAT_EXCEEDS_CAPABILITIES;
                        break;
                }

                hardwareCodec = RendererCapabilities.getHardwareAccelerationSupport(supportFormatLevel) == 64;

            } catch (ExoPlaybackException e) {
                Log.w(TAG, getRemovalMessage(trackType, format, "Error: " + e.getMessage()));
                disabled = true;
            }
        } else if (trackType.equals(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_AUDIO))) {
            try {
                int supportFormatLevel = rendererCapabilities.supportsFormat(format);
                switch (audioCodecFilter) {
                    case 1: // hardware only
                        disabled = (supportFormatLevel & 7) < C.FORMAT_HANDLED;
                        break;
                    default:
                        disabled = (supportFormatLevel & 7) < C.FORMAT_EXCEEDS_CAPABILITIES;
                        break;
                }

                hardwareCodec = RendererCapabilities.getHardwareAccelerationSupport(supportFormatLevel) == 64;

            } catch (ExoPlaybackException e) {
                Log.w(TAG, getRemovalMessage(trackType, format, "Error: " + e.getMessage()));
                disabled = true;
            }
        }

        return new Pair<>(disabled, hardwareCodec);
    }

    /**
     * A format with an unknown pixel count is never removed. With the default limit of
     * Integer.MAX_VALUE, no format is removed.
     */
    private boolean removeByMaxResolution(@NonNull Format format, int maxVideoPixels) {
        boolean removedByResolution = false;

        int formatPixels = format.getPixelCount();   // = -1 if not defined

        if (formatPixels != -1 && formatPixels > maxVideoPixels) {
            removedByResolution = true;
        }

        return removedByResolution;
    }

    /**
     * Filters a video group in a fixed order: preselected indices and the HD switch (both skipped
     * for ads), codec support, then the track filter chain. A format stops at the first check that
     * rejects it, and each rejection ORs its bit into filterReason. Kept formats get a rendition
     * score that is added to the group score. Example: three kept renditions scoring 0.5 each give
     * 1.5, so groups with more playable renditions rank higher.
     */
    @NonNull
    private FormatGroup getSupportedVideoGroup(@NonNull RendererCapabilities rendererCaps, @NonNull TrackGroup trackGroup, int groupPeriodIndex, boolean isAd) {
        List<FormatWrapper> formats = new ArrayList<>();
        // Pixel cap for this group. It stays Integer.MAX_VALUE when the viewport filter is off or
        // no format reaches the viewport size, and then every format is kept.
        int maxPixels = Integer.MAX_VALUE;
        // Combined type of the group, folded from each kept format's type by the track type
        // provider.
        int typeSet = 0;
        float totalScore = 0;
        int filterReason = 0;

        // Get formats from the track group.
        Format[] formatsArray = new Format[trackGroup.length];
        for (int j = 0; j < trackGroup.length; j++) {
            formatsArray[j] = trackGroup.getFormat(j);
        }
        for (int fIndex = 0; fIndex < trackGroup.length; fIndex++) {
            Format format = formatsArray[fIndex];
            if (!isAd) {
                if (isIndexBlacklisted(preselectedVideoQualityIndices, fIndex)) {
                    // Disallowed by track selection override.
                    filterReason |= 2;
                    logRemovalMessage(2, C.TRACK_TYPE_VIDEO, format);
                    continue;
                } else if (removeByHdOption(format)) {
                    filterReason |= 4;
                    logRemovalMessage(4, C.TRACK_TYPE_VIDEO, format);
                    continue;
                }
            }

            Pair<Boolean, Boolean> b = removeByCodecSupport(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_VIDEO), format, rendererCaps);

            final boolean removedByCodec = b.first;
            final boolean isHardwareCodec = b.second;

            if (removedByCodec) {
                filterReason |= 0x10;
                logRemovalMessage(0x10, C.TRACK_TYPE_VIDEO, format);
            } else {

                // Each FilterFormat wraps one format together with the whole group, so a filter
                // can compare renditions. A return of 0 means no filter rejected it.
                final int trackFilterReason = applyTrackFilters(new FilterFormat(format, 0, formatsArray, isAd));
                if (trackFilterReason != 0) {
                    filterReason |= trackFilterReason;
                    logRemovalMessage(trackFilterReason, C.TRACK_TYPE_VIDEO, format);
                } else {
                    // Finds the smallest rendition that still fills about 98% of the size the
                    // video takes when fitted into the viewport. Example with a 1920x1080
                    // viewport: 3840x2160 and 1920x1080 both fit to 1920x1080 and pass (1920 >=
                    // 1881, 1080 >= 1058), so the cap becomes 2,073,600 pixels. 1280x720 fails and
                    // leaves the cap alone, and later only 3840x2160 is dropped.
                    if (videoConfigurationTrackFilter.getConfiguration(isAd).enableViewportFilter && format.width > 0 && format.height > 0) {
                        Point viewportSize = maxViewportSize;
                        if (viewportSize.x > 0 && viewportSize.y > 0) {

                            // The true argument lets the library swap the viewport's width and
                            // height when its orientation differs from the video's before fitting.
                            Point maxVideoSizeInViewport = DefaultTrackSelector.getMaxVideoSizeInViewport(true, viewportSize.x, viewportSize.y, format.width, format.height);

                            int pixels = format.width * format.height;

                            boolean sizeCheck = format.width >= (int) (maxVideoSizeInViewport.x * 0.98f) && format.height >= (int) (maxVideoSizeInViewport.y * 0.98f);

                            if (sizeCheck) {
                                if (pixels < maxPixels) {
                                    maxPixels = pixels;
                                }
                            }
                        } else {
                            maxPixels = 0;
                        }
                    }

                    // Type and score stay with the format. The score combines codec, hardware
                    // support, type weight and pixel count.
                    final int type = PlayerSDK.TRACK_TYPE_PROVIDER.getTrackType(format);
                    float score = getRenditionScore(format, type, isHardwareCodec);
                    totalScore += score;
                    formats.add(new FormatWrapper(format, fIndex, type, score));
                    typeSet = PlayerSDK.TRACK_TYPE_PROVIDER.getGroupType(typeSet, type);
                }
            }
        }

        // Built even when every format was removed, so the caller still receives the group and its
        // removal reasons.
        FormatGroup formatGroup = new FormatGroup(trackGroup.id, formats, groupPeriodIndex, trackGroup.trickModeIds, typeSet, totalScore);
        formatGroup.maxVideoPixelsToRetain = maxPixels;
        formatGroup.filterReason = filterReason;

        return formatGroup;
    }

    /**
     * Logs one removal with its reason bits converted to text by SdkConsts.
     */
    private void logRemovalMessage(int filterReason, int trackType, Format format) {
        String rendererTypeStr = TrackTypeUtils.getExoTrackTypeString(trackType);
        String removeStr = SdkConsts.filterReasonToString(filterReason);
        Log.i(TAG, getRemovalMessage(rendererTypeStr, format, removeStr));
    }

    /**
     * Runs the filters in list order on the same FilterFormat and returns the reason of the first
     * one that marks it filtered; later filters never see that format. Returns 0 when every filter
     * passes it, and also when the list is empty.
     */
    private int applyTrackFilters(FilterFormat format) {
        for (TrackFilter filter : trackFilters) {
            filter.filterTrack(format);
            if (format.isFiltered()) {
                return format.getFilterReason();
            }
        }
        return 0;
    }

    /**
     * A non-null preselection map drops a non-ad group whose index is not a key, and inside a
     * listed group drops tracks missing from its set; both set bit 2. Remaining formats face only
     * the codec check. Every audio format and group gets a fixed score of 1, so audio is never
     * ranked by score. Ads skip all preselection.
     */
    @NonNull
    private FormatGroup getSupportedAudioGroup(@NonNull RendererCapabilities rendererCaps, @NonNull TrackGroup trackGroup, int groupPeriodIndex, boolean isAd) {
        List<FormatWrapper> formats = new ArrayList<>();
        int filterReason = 0;

        if (preselectedAudioTracks == null || preselectedAudioTracks.containsKey(groupPeriodIndex) || isAd) {
            for (int fIndex = 0; fIndex < trackGroup.length; fIndex++) {
                Format format = trackGroup.getFormat(fIndex);
                if (!isAd) {
                    Set<Integer> preselectedTracks = preselectedAudioTracks != null ? preselectedAudioTracks.get(groupPeriodIndex) : null;
                    if (preselectedTracks != null && !preselectedTracks.contains(fIndex)) {
                        // Disallowed by track selection override.
                        filterReason |= 2;
                        Log.i(TAG, getRemovalMessage(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_AUDIO), format, "Track blacklisted"));
                        continue;
                    }
                }
                boolean removedByCodec = removeByCodecSupport(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_AUDIO), format, rendererCaps).first;
                if (removedByCodec) {
                    filterReason |= 0x10;
                    Log.i(TAG, getRemovalMessage(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_AUDIO), format, "No codec support"));
                } else {
                    formats.add(new FormatWrapper(format, fIndex, 0, 1));
                }
            }
        } else {
            filterReason |= 2;
            Log.i(TAG, "Audio track group blacklisted with index: " + groupPeriodIndex);
        }

        FormatGroup formatGroup = new FormatGroup(trackGroup.id, formats, groupPeriodIndex, trackGroup.trickModeIds, 0, 1);
        formatGroup.filterReason = filterReason;
        return formatGroup;
    }

    /**
     * Like the audio version, except that a set of sideloaded URLs lets every group pass the outer
     * check. Each format then passes the group check if its metadata URL is in that set, but a
     * listed group's per-track set still applies. Codec checks never remove text formats, because
     * removeByCodecSupport only tests video and audio.
     */
    @NonNull
    private FormatGroup getSupportedTextGroup(@NonNull RendererCapabilities rendererCaps, @NonNull TrackGroup trackGroup, int groupPeriodIndex, boolean isAd) {
        List<FormatWrapper> formats = new ArrayList<>();
        int filterReason = 0;

        if (preselectedSubtitleTracks == null || preselectedSubtitleTracks.containsKey(groupPeriodIndex) || preselectedSideloadedTracksUrls != null || isAd) {
            for (int fIndex = 0; fIndex < trackGroup.length; fIndex++) {
                Format format = trackGroup.getFormat(fIndex);
                if (!isAd) {
                    boolean isSideloaded = false;
                    if (preselectedSideloadedTracksUrls != null && format.metadata != null) {
                        for (int i = 0; i < format.metadata.length(); i++) {
                            Metadata.Entry entry = format.metadata.get(i);
                            if (entry instanceof TextTrackMetadata) {
                                TextTrackMetadata textTrackMetadata = (TextTrackMetadata) entry;
                                if (preselectedSideloadedTracksUrls.contains(textTrackMetadata.url)) {
                                    isSideloaded = true;
                                    break;
                                }
                            }
                        }
                    }

                    Set<Integer> preselectedTracks = preselectedSubtitleTracks != null ? preselectedSubtitleTracks.get(groupPeriodIndex) : null;
                    // Example: the map is {0: {1}}, and group 3 holds a sideloaded format. Group 3
                    // is not a key, but that format is sideloaded, so it stays. Track 0 of group 0
                    // is dropped because only index 1 is listed.
                    if ((!isSideloaded && (preselectedSubtitleTracks != null && !preselectedSubtitleTracks.containsKey(groupPeriodIndex))) || (preselectedTracks != null && !preselectedTracks.contains(fIndex))) {
                        // Disallowed by track selection override.
                        filterReason |= 2;
                        Log.i(TAG, getRemovalMessage(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_TEXT), format, "Track blacklisted"));
                        continue;
                    }
                }
                boolean removedByCodec = removeByCodecSupport(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_TEXT), format, rendererCaps).first;
                if (removedByCodec) {
                    filterReason |= 0x10;
                    Log.i(TAG, getRemovalMessage(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_TEXT), format, "No codec support"));
                } else {
                    formats.add(new FormatWrapper(format, fIndex, 0, 1));
                }
            }
        } else {
            filterReason |= 2;
            Log.i(TAG, "Subtitle track group blacklisted with index: " + groupPeriodIndex);
        }

        FormatGroup formatGroup = new FormatGroup(trackGroup.id, formats, groupPeriodIndex, trackGroup.trickModeIds, 0, 1);
        formatGroup.filterReason = filterReason;
        return formatGroup;
    }

    /**
     * Keeps every format without any filtering.
     */
    @NonNull
    private FormatGroup getSupportedMetadataGroup(@NonNull RendererCapabilities rendererCaps, @NonNull TrackGroup trackGroup, int groupPeriodIndex, boolean isAd) {
        List<FormatWrapper> formats = new ArrayList<>();
        int filterReason = 0;

        for (int fIndex = 0; fIndex < trackGroup.length; fIndex++) {
            Format format = trackGroup.getFormat(fIndex);
            formats.add(new FormatWrapper(format, fIndex, C.TRACK_TYPE_METADATA, 1));
        }

        FormatGroup formatGroup = new FormatGroup(trackGroup.id, formats, groupPeriodIndex, trackGroup.trickModeIds, C.TRACK_TYPE_METADATA, 1);
        formatGroup.filterReason = filterReason;
        return formatGroup;
    }

    /*
     * Render/format support determination
     */
    @NonNull
    private Map<RendererCapabilities, List<FormatGroup>> bindSupportedGroupsToRenderers(@NonNull RendererCapabilities[] rendererCapabilities, @NonNull TrackGroupArray trackGroups, boolean isAd) {
        // Groups are collected per renderer instance, so the track groups of one type usually
        // share one list, in track group order; that order later becomes model track order. Empty
        // groups are skipped. A group with no usable renderer is reported to the listener, using
        // the media type of its first format's MIME type.
        Map<RendererCapabilities, List<FormatGroup>> selectedTypes = new HashMap<>();
        for (int trackGroupIndex = 0; trackGroupIndex < trackGroups.length; trackGroupIndex++) {
            TrackGroup trackGroup = trackGroups.get(trackGroupIndex);
            if (trackGroup.length > 0) {
                RendererCapabilities rendererCaps = findBestRendererCapabilities(rendererCapabilities, trackGroup);
                if (rendererCaps != null) {
                    FormatGroup formatGroup = getSupportedFormatGroup(rendererCaps, trackGroup, trackGroupIndex, isAd);
                    if (formatGroup != null) {
                        if (!selectedTypes.containsKey(rendererCaps)) {
                            selectedTypes.put(rendererCaps, new ArrayList<FormatGroup>());
                        }
                        selectedTypes.get(rendererCaps).add(formatGroup);
                    }
                } else {
                    final String mimeType = trackGroup.getFormat(0).sampleMimeType;
                    Log.w(TAG, "Unsupported track group with index: " + trackGroupIndex + ", type: " + mimeType);

                    if (eventListener != null) {
                        eventListener.onNoRendererFound(getMediaType(MimeTypes.getTrackType(mimeType)));
                    }
                }
            } else {
                Log.w(TAG, "Empty track group with index: " + trackGroupIndex);
            }
        }
        return selectedTypes;
    }

    /**
     * Invalidates only when the reference changes and either one side is null or maxTrackBitrate,
     * preferTrickPlayTracks or trickplayTrack differ. Other fields are not compared, so changing
     * only them stores the new object without reselection.
     */
    void setTrickplayConfiguration(TrickplayConfiguration trickplayConfiguration) {
        boolean configurationChanged = false;
        if (this.trickplayConfiguration != trickplayConfiguration) { // Configuration changed
            configurationChanged = (this.trickplayConfiguration == null && trickplayConfiguration != null) || (this.trickplayConfiguration != null && trickplayConfiguration == null) || (this.trickplayConfiguration != null && (this.trickplayConfiguration.maxTrackBitrate != trickplayConfiguration.maxTrackBitrate) ||
                    (this.trickplayConfiguration.preferTrickPlayTracks != trickplayConfiguration.preferTrickPlayTracks) ||
                    (this.trickplayConfiguration.trickplayTrack != trickplayConfiguration.trickplayTrack));
        }
        this.trickplayConfiguration = trickplayConfiguration;
        if (configurationChanged) {
            invalidate();
        }
    }

    /**
     * Turns filtered video groups into model tracks and creates the video selection. A group can
     * yield a main track and a trick-play track, split by the trick-play role flag. After model
     * filters prune them, the choice is a matched override, then the initial group index, then the
     * best group score, unless a referencing trick-play track is preferred. Only qualities whose
     * keys are not disabled go into the selection. The returned integer holds the ORed removal
     * reasons.
     */
    @NonNull
    private Pair<VideoTrackSelection, Integer> addVideoGroupsAndSelect(@NonNull ModelSelection model, @NonNull List<FormatGroup> formatGroups, @NonNull TrackGroupArray trackGroups, @NonNull MediaSource.MediaPeriodId id, @NonNull Timeline timeline) {
        VideoTrackSelection videoSelection = null;
        int setReason = 0;
        // Tracks where no quality has a usable key. They stay in the model but are never chosen as
        // best, initial or override track.
        Set<VideoTrack> videoTracksWithoutQualities = new HashSet<>();
        // We need a linked hashmap in order to preserve the track group order which may influence the player widgets
        Map<MutableVideoTrack, FormatGroup> videoTracks = new LinkedHashMap<>();
        for (FormatGroup formatGroup : formatGroups) {
            MutableVideoTrack qualityTracks = null;
            MutableVideoTrack iframeTracks = null;
            final int trackGroupIndex = formatGroup.trackGroupIndex;
            // Becomes true once any quality in the group is not disabled by its key status. The
            // group's main and trick-play tracks share it.
            boolean enabledTracks = false;

            for (FormatWrapper f : formatGroup.formatWrapperList) {
                // Drops renditions above the viewport cap computed in getSupportedVideoGroup.
                if (!removeByMaxResolution(f.format, formatGroup.maxVideoPixelsToRetain)) {
                    VideoTrackQuality videoTrackQuality = new VideoTrackQuality(f.format);
                    videoTrackQuality.setOriginalGroupIndex(trackGroupIndex);
                    videoTrackQuality.setOriginalTrackIndex(f.trackIndex);
                    videoTrackQuality.setDrm(getDrm(f.format, 0));
                    // The input format is passed only when its id equals this quality's id, so the
                    // provider can use the format the decoder is actually receiving. Without DRM
                    // or a provider, the status is null.
                    videoTrackQuality.setDrmKeyStatus(videoTrackQuality.getDrm() != null && playerInfoProvider != null ? playerInfoProvider.getDrmKeyStatus(videoTrackQuality, inputVideoFormat != null && inputVideoFormat.id != null && inputVideoFormat.id.equals(videoTrackQuality.getId()) ? inputVideoFormat : null) : null);

                    if (!enabledTracks) {
                        enabledTracks = !DrmUtils.isDisabled(videoTrackQuality.getDrmKeyStatus());
                    }

                    // Trick-play renditions go into their own track, so they never mix with
                    // regular qualities.
                    if ((f.format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) == 0) {
                        if (qualityTracks == null) {
                            qualityTracks = new MutableVideoTrack();
                            qualityTracks.setOriginalGroupIndex(trackGroupIndex);
                            qualityTracks.setTrickModeIds(formatGroup.trickModeIds);
                            qualityTracks.setId(formatGroup.id);
                        }
                        qualityTracks.addQuality(videoTrackQuality);
                    } else {
                        if (iframeTracks == null) {
                            // When the same group already produced a main track, the trick-play
                            // track's index is shifted by the offset so the two tracks differ.
                            // Example: group 2 gives a main track with index 2 and a trick-play
                            // track with index 10002.
                            if (qualityTracks != null && qualityTracks.getOriginalGroupIndex() == trackGroupIndex) {
                                // Avoid clash with main model track group IDs
                                iframeTracks = new MutableVideoTrack();
                                iframeTracks.setOriginalGroupIndex(trackGroupIndex + TRICKPLAY_TRACK_GROUP_OFFSET);
                            } else {
                                iframeTracks = new MutableVideoTrack();
                                iframeTracks.setOriginalGroupIndex(trackGroupIndex);
                            }
                            iframeTracks.setTrickModeIds(formatGroup.trickModeIds);
                            iframeTracks.setId(formatGroup.id);
                        }
                        iframeTracks.addQuality(videoTrackQuality);
                    }
                } else {
                    setReason |= 8;
                    Point maxViewportSize = this.maxViewportSize;
                    Log.i(TAG, getRemovalMessage(TrackTypeUtils.getExoTrackTypeString(C.TRACK_TYPE_VIDEO), f.format, "Larger than screen size. Video pixels > Max pixels: %d > %d. Max viewport size W x H: %d x %d", f.format.getPixelCount(), formatGroup.maxVideoPixelsToRetain, maxViewportSize.x, maxViewportSize.y));
                }
            }

            // A trick-play track split from a main track of the same group points back to it, so
            // the later hasTrickModeId lookup finds it.
            if (qualityTracks != null && iframeTracks != null) {
                // Add main video track ID as trickmode ID
                Integer[] trickModeIds = new Integer[1];
                // These must be the original group index
                trickModeIds[0] = qualityTracks.getOriginalGroupIndex();
                iframeTracks.setTrickModeIds(trickModeIds);
            }

            if (qualityTracks != null && qualityTracks.getQualities().size() > 0) {
                videoTracks.put(qualityTracks, formatGroup);
                if (!enabledTracks) {
                    Log.i(TAG, "Video track with no enabled qualities, id = " + qualityTracks.getId());
                    videoTracksWithoutQualities.add(qualityTracks);
                }
            }

            if (iframeTracks != null && iframeTracks.getQualities().size() > 0) {
                videoTracks.put(iframeTracks, formatGroup);
                if (!enabledTracks) {
                    Log.i(TAG, "Video track with no enabled qualities, id = " + iframeTracks.getId());
                    videoTracksWithoutQualities.add(iframeTracks);
                }
            }
            setReason |= formatGroup.filterReason;
        }

        // Size before the model filters; any change in count sets bit 0x400 in the returned
        // reason.
        int previousSize = videoTracks.size();

        // Each filter sees the live key set. Tracks left without qualities are removed after each
        // filter, so the next filter never sees them.
        for (PlayerModelFilter listener : playerModelFilters) {
            listener.onVideoTracks(videoTracks.keySet());
            // If a video track has no qualities left (due to a filter), then remove it
            for (Iterator<MutableVideoTrack> iter = videoTracks.keySet().iterator(); iter.hasNext(); ) {
                VideoTrack track = iter.next();
                if (track.getQualities().isEmpty()) {
                    iter.remove();
                }
            }
        }
        if (previousSize != videoTracks.size()) {
            setReason |= 0x400;
        }

        // The strict comparison keeps the first group that reaches the top score, and the zero
        // start means a group scoring 0 never becomes best. Trick-play tracks cannot be best, but
        // they can match the initial group index.
        float bestScore = 0;
        VideoTrack bestTrack = null;
        VideoTrack initialTrack = null;
        for (Map.Entry<MutableVideoTrack, FormatGroup> entry : videoTracks.entrySet()) {
            VideoTrack track = entry.getKey();
            if (!videoTracksWithoutQualities.contains(track)) {
                final FormatGroup group = entry.getValue();
                if (bestScore < group.score) {
                    // Only use as default if it's a main track
                    if (!track.isTrickModeTrack()) {
                        bestScore = group.score;
                        bestTrack = track;
                    }
                }
                if (initialVideoTrackGroupIndex >= 0 && track.getOriginalGroupIndex() == initialVideoTrackGroupIndex) {
                    initialTrack = track;
                }

            }
            // Every surviving track enters the model, including tracks without usable keys, so the
            // model lists them too.
            model.playerModel.addVideoTrack(track);
        }

        // Ads skip overrides and trick play and always take the best-scoring main track.
        if (!disableVideo) {
            if (!model.isAd) {
                VideoTrack tmpVideoTrackOverride = null;
                if (videoTrackOverride != null) {
                    tmpVideoTrackOverride = TrackMatch.getBestVideoTrackMatch(model.playerModel.getVideoTracks(), videoTrackOverride);
                }

                final VideoTrack selectedMainVideoTrack;
                if (tmpVideoTrackOverride != null && !videoTracksWithoutQualities.contains(tmpVideoTrackOverride)) {
                    selectedMainVideoTrack = tmpVideoTrackOverride;
                } else if (initialVideoTrackGroupIndex != -2 && initialTrack != null) {
                    selectedMainVideoTrack = initialTrack;
                } else {
                    // Highest scoring main track with at least one enabled quality
                    selectedMainVideoTrack = bestTrack;
                }

                final boolean preferTrickplayTrack = trickplayConfiguration != null && trickplayConfiguration.preferTrickPlayTracks;

                final VideoTrack selectedReferencedTrickPlayTrack;
                VideoTrack selectedFirstFoundTrickPlayTrack = null;
                VideoTrack selectedTrackPlayTrack = null;
                // Scans in model order. It remembers the first trick-play track and stops at the
                // first one whose trick mode ids include the chosen main track's group index. That
                // track becomes the model's trick-play track even when trick play is not
                // preferred.
                for (Map.Entry<MutableVideoTrack, FormatGroup> entry : videoTracks.entrySet()) {
                    VideoTrack track = entry.getKey();
                    if (track.isTrickModeTrack()) {
                        if (selectedFirstFoundTrickPlayTrack == null) {
                            selectedFirstFoundTrickPlayTrack = track;
                        }

                        // Select the trick play track that references the selected main video track, if any
                        if (selectedMainVideoTrack != null && track.hasTrickModeId(selectedMainVideoTrack.getOriginalGroupIndex())) {
                            if (preferTrickplayTrack) {
                                Log.d(TAG, "Selected trick play track referencing main video");
                                selectedTrackPlayTrack = track;
                            }
                            model.selectedTrickPlayTrack = track;
                            break;
                        }
                    }
                }
                // With forceUnreferencedTrickPlayTracks, the first trick-play track found is
                // played when none references the main track.
                if (preferTrickplayTrack && selectedTrackPlayTrack == null) {
                    Log.d(TAG, "No trick play track referencing main video found");
                    if (trickplayConfiguration != null && trickplayConfiguration.forceUnreferencedTrickPlayTracks && selectedFirstFoundTrickPlayTrack != null) {
                        Log.d(TAG, "Force select trick play track");
                        selectedTrackPlayTrack = selectedFirstFoundTrickPlayTrack;
                    }
                }
                selectedReferencedTrickPlayTrack = selectedTrackPlayTrack;
                // The model still records a trick-play track for later use even when none
                // references the main track.
                if (model.selectedTrickPlayTrack == null && selectedFirstFoundTrickPlayTrack != null) {
                    model.selectedTrickPlayTrack = selectedFirstFoundTrickPlayTrack;
                }

                if (selectedReferencedTrickPlayTrack != null) {
                    // Trick play is preferred, so the trick play track becomes the selected video track
                    model.selectedVideoTrack = selectedReferencedTrickPlayTrack;
                } else {
                    model.selectedVideoTrack = selectedMainVideoTrack;
                }
            } else {
                model.selectedVideoTrack = bestTrack;
            }

            // Collects only qualities whose DRM does not disable them, as indices into their
            // original group. If every quality is disabled, no selection is created and the
            // renderer gets none.
            if (model.selectedVideoTrack != null && model.selectedVideoTrack.getQualities().size() > 0) {
                // Check for DRM keys: if a quality has keys, make sure they are valid before deciding if we should enable them
                List<VideoTrackQuality> qualities = model.selectedVideoTrack.getQualities();
                final List<Integer> enabledQualities = new ArrayList<>();
                for (VideoTrackQuality vtq : qualities) {
                    boolean trackDisabled = DrmUtils.isDisabled(vtq.getDrm(), vtq.getDrmKeyStatus());
                    if (vtq.getDrm() != null) {
                        Log.d(TAG, (trackDisabled ? "Disabled" : "Enabled") + " video track id = " + vtq.getId() + ", key = " + vtq.getDrmKeyStatus());
                    }
                    if (!trackDisabled) {
                        enabledQualities.add(vtq.getOriginalTrackIndex());
                    }
                }
                if (!enabledQualities.isEmpty()) {
                    // Undoes the trick-play offset to reach the real track group; for example,
                    // 10002 maps back to group 2.
                    int trickPlayIndex = model.selectedVideoTrack.getOriginalGroupIndex();
                    final int trackGroupIndex;
                    if (trickPlayIndex >= TRICKPLAY_TRACK_GROUP_OFFSET) {
                        trackGroupIndex = trickPlayIndex - TRICKPLAY_TRACK_GROUP_OFFSET;
                    } else {
                        trackGroupIndex = trickPlayIndex;
                    }

                    // The factory receives original track indices, so the selection adapts only
                    // among the enabled qualities of that group.
                    videoSelection = videoTrackSelectionFactory.createTrackSelection(trackGroups.get(trackGroupIndex), id, timeline, Ints.toArray(enabledQualities));
                } else {
                    Log.d(TAG, "No video tracks are available for selection");
                }
            }
        }

        return new Pair<VideoTrackSelection, Integer>(videoSelection, setReason);
    }

    /**
     * Builds one AudioTrack per kept format, lets model filters edit the list, adds every track to
     * the model, then picks one. Non-ad order: matched audioTrackOverride, index override,
     * preferred language, first track flagged default or main, first model track. Ads use the
     * default or main track, then the first. A selection is made only when audio is not disabled
     * and any trick-play configuration keeps audio enabled.
     */
    @NonNull
    private Pair<ExoTrackSelection, Integer> addAudioGroupsAndSelect(@NonNull ModelSelection model, @NonNull List<FormatGroup> formatGroups, @NonNull TrackGroupArray trackGroups) {
        FixedTrackSelection audioSelection = null;
        AudioTrack tmpAudioTrackIndexOverrideTrack = null;
        AudioTrack tmpAudioTrackOverrideTrack = null;
        AudioTrack defaultLanguageAudioTrack = null;
        AudioTrack preferredAudioTrack = null;
        int setReason = 0;

        List<AudioTrack> audioTracks = new LinkedList<>();
        for (FormatGroup g : formatGroups) {
            for (FormatWrapper f : g.formatWrapperList) {
                AudioTrack audioTrack = new AudioTrack(-1L, f.format);
                audioTrack.setOriginalGroupIndex(g.trackGroupIndex);
                audioTrack.setOriginalTrackIndex(f.trackIndex);
                audioTrack.setDrm(getDrm(f.format, 1));
                audioTracks.add(audioTrack);
            }
            setReason |= g.filterReason;
        }

        final int previousSize = audioTracks.size();

        // Filters get the mutable list and may remove tracks; a size change sets bit 0x400.
        for (PlayerModelFilter listener : playerModelFilters) {
            listener.onAudioTracks(audioTracks);
        }

        if (previousSize != audioTracks.size()) {
            setReason |= 0x400;
        }

        /*
         * Find matching audio tracks for the index override, the preferred language and the default flags
         */
        for (AudioTrack t : audioTracks) {
            // Matches on original group and track indices, which stay valid after model filters
            // drop other tracks.
            if (audioTrackIndexOverride != null
                && audioTrackIndexOverride.trackGroupIndex == t.getOriginalGroupIndex()
                && audioTrackIndexOverride.trackIndex == t.getOriginalTrackIndex()) {
                tmpAudioTrackIndexOverrideTrack = t;
            }

            // A track counts as default if it has the default selection flag or the main role
            // flag; only the first such track is remembered.
            final boolean isDefaultAudioTrack = (t.getSelectionFlags() & C.SELECTION_FLAG_DEFAULT) != 0 || (t.getRoleFlags() & C.ROLE_FLAG_MAIN) != 0;
            boolean isPreferredAudioTrack = false;
            // With no preferred language, the normalized value is null and the raw fallback is
            // skipped too, so no track counts as preferred.
            String preferredLanguage = Util.normalizeLanguageCode(preferredAudioLanguage);
            if (preferredLanguage != null && preferredLanguage.equals(t.getLanguage())) {
                isPreferredAudioTrack = true;
            }

            if (!isPreferredAudioTrack && preferredAudioLanguage != null) {
                // Fall back to the lowercased language as given
                isPreferredAudioTrack = preferredAudioLanguage.toLowerCase().equals(t.getLanguage());
            }

            if (defaultLanguageAudioTrack == null && isDefaultAudioTrack) {
                defaultLanguageAudioTrack = t;
            }

            if (preferredAudioTrack == null && isPreferredAudioTrack) {
                preferredAudioTrack = t;
            }

            model.playerModel.addAudioTrack(t);
        }


        // With a trick-play configuration present, audio is selected only if keepAudioEnabled is
        // set. Otherwise the renderer gets no selection, although the tracks stay in the model.
        if (!disableAudio && (trickplayConfiguration == null || trickplayConfiguration.keepAudioEnabled)) {

            if (!model.isAd) {
                if (audioTrackOverride != null) {
                    // If the matcher returns null, no audio is selected; the later fallbacks are
                    // not tried.
                    tmpAudioTrackOverrideTrack = TrackMatch.getBestAudioTrackMatch(model.playerModel.getAudioTracks(), this.audioTrackOverride);
                    model.selectedAudioTrack = tmpAudioTrackOverrideTrack;
                } else if (audioTrackIndexOverride != null) {
                    // Likewise null when no track had the overridden indices.
                    model.selectedAudioTrack = tmpAudioTrackIndexOverrideTrack;
                } else if (preferredAudioTrack != null) {
                    model.selectedAudioTrack = preferredAudioTrack;
                } else if (defaultLanguageAudioTrack != null) {
                    model.selectedAudioTrack = defaultLanguageAudioTrack;
                } else if (model.playerModel.getAudioTracks().size() > 0) {
                    model.selectedAudioTrack = model.playerModel.getAudioTracks().get(0);
                }
            } else { // default to embedded default track selected tracks
                if (defaultLanguageAudioTrack != null) {
                    model.selectedAudioTrack = defaultLanguageAudioTrack;
                } else if (model.playerModel.getAudioTracks().size() > 0) {
                    model.selectedAudioTrack = model.playerModel.getAudioTracks().get(0);
                }
            }

            if (model.selectedAudioTrack != null) {
                // The model track's original indices address the player's track group, and the
                // selection is fixed to that one track.
                audioSelection = new FixedTrackSelection(trackGroups.get(model.selectedAudioTrack.getOriginalGroupIndex()), model.selectedAudioTrack.getOriginalTrackIndex(), 0, C.SELECTION_REASON_MANUAL, null);
            }
        }

        return new Pair<ExoTrackSelection, Integer>(audioSelection, setReason);
    }

    /**
     * Same flow as audio, plus sideloaded data: a format's first TextTrackMetadata entry supplies
     * URL and name and marks the track sideloaded. Default detection uses only the default flag.
     * Without an override, preferred, default or forced track, the first track is picked only when
     * ENABLE_TEXT_WITH_NO_PREFERRED_LANGUAGE is on. Ads take the default track, then the first.
     */
    @NonNull
    private Pair<ExoTrackSelection, Integer> addTextGroupsAndSelect(@NonNull ModelSelection model, @NonNull List<FormatGroup> formatGroups, @NonNull TrackGroupArray trackGroups) {
        FixedTrackSelection captionSelection = null;
        SubtitleTrack tmpSubtitleTrackIndexOverrideTrack = null;
        SubtitleTrack defaultLanguageSubtitleTrack = null;
        SubtitleTrack preferredSubtitleTrack = null;
        int setReason = 0;

        List<SubtitleTrack> subtitleTracks = new ArrayList<>();
        for (FormatGroup g : formatGroups) {
            for (FormatWrapper f : g.formatWrapperList) {
                SubtitleTrack subtitleTrack = new SubtitleTrack(f.format);
                subtitleTrack.setOriginalGroupIndex(g.trackGroupIndex);
                subtitleTrack.setOriginalTrackIndex(f.trackIndex);
                // Copies the embedded track group index from the player's track group into the
                // model track.
                subtitleTrack.setEmbeddedTrackGroupIndex(trackGroups.get(g.trackGroupIndex).embeddedTrackGroupIndex);

                // Take URL and name of sideloaded tracks from their metadata
                if (f.format.metadata != null) {
                    for (int i = 0; i < f.format.metadata.length(); i++) {
                        Metadata.Entry entry = f.format.metadata.get(i);
                        if (entry instanceof TextTrackMetadata) {
                            TextTrackMetadata textTrackMetadata = (TextTrackMetadata) entry;

                            if (textTrackMetadata.url != null) {
                                subtitleTrack.setUrl(textTrackMetadata.url);
                            }
                            if (textTrackMetadata.name != null) {
                                subtitleTrack.setName(textTrackMetadata.name);
                            }
                            subtitleTrack.setSideloaded(true);
                            break;
                        }
                    }
                }
                subtitleTracks.add(subtitleTrack);
            }
            setReason |= g.filterReason;
        }

        final int previousSize = subtitleTracks.size();

        for (PlayerModelFilter listener : playerModelFilters) {
            listener.onSubtitleTracks(subtitleTracks);
        }

        if (previousSize != subtitleTracks.size()) {
            setReason |= 0x400;
        }

        /*
         * Find matching subtitle tracks for the index override, the preferred language and the default flags
         */
        for (SubtitleTrack t : subtitleTracks) {

            if (subtitleTrackIndexOverride != null
                && subtitleTrackIndexOverride.trackGroupIndex == t.getOriginalGroupIndex()
                && subtitleTrackIndexOverride.trackIndex == t.getOriginalTrackIndex()) {
                tmpSubtitleTrackIndexOverrideTrack = t;
            }

            final Format format = t.getFormat();
            boolean isDefaultSubtitleTrack = (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0;
            boolean isPreferredSubtitleTrack = false;
            String preferredLanguage = Util.normalizeLanguageCode(preferredTextLanguage);
            if (preferredLanguage != null && preferredLanguage.equals(format.language)) {
                isPreferredSubtitleTrack = true;
            }

            if (!isPreferredSubtitleTrack && preferredTextLanguage != null) {
                // Fall back to the lowercased language as given
                isPreferredSubtitleTrack = preferredTextLanguage.toLowerCase().equals(format.language);
            }

            if (defaultLanguageSubtitleTrack == null && isDefaultSubtitleTrack) {
                defaultLanguageSubtitleTrack = t;
            }

            if (preferredSubtitleTrack == null && isPreferredSubtitleTrack) {
                preferredSubtitleTrack = t;
            }

            /*
            Force select subtitle track if the forced selection flag is set
             */
            if (defaultLanguageSubtitleTrack == null && format.selectionFlags == C.SELECTION_FLAG_FORCED) {
                // Reached only when the flags equal the forced flag exactly; a track that is both
                // forced and default was already taken by the default check above. Clearing the
                // shared field keeps subtitles enabled for later selections until an override
                // setter or reset sets it again.
                disableSubtitle = false;
                defaultLanguageSubtitleTrack = t;
            }

            model.playerModel.addSubtitleTrack(t);
        }

        if (!disableSubtitle) {
            if (!model.isAd) {
                if (subtitleTrackOverride != null) {
                    model.selectedSubtitleTrack = TrackMatch.getBestSubtitleTrackMatch(model.playerModel.getSubtitleTracks(), subtitleTrackOverride);
                } else if (subtitleTrackIndexOverride != null) {
                    model.selectedSubtitleTrack = tmpSubtitleTrackIndexOverrideTrack;
                } else if (preferredSubtitleTrack != null) {
                    model.selectedSubtitleTrack = preferredSubtitleTrack;
                } else if (defaultLanguageSubtitleTrack != null) {
                    model.selectedSubtitleTrack = defaultLanguageSubtitleTrack;
                } else if (PlayerSDK.ENABLE_TEXT_WITH_NO_PREFERRED_LANGUAGE && model.playerModel.getSubtitleTracks().size() > 0) {
                    model.selectedSubtitleTrack = model.playerModel.getSubtitleTracks().get(0);
                }
            } else {
                if (defaultLanguageSubtitleTrack != null) {
                    model.selectedSubtitleTrack = defaultLanguageSubtitleTrack;
                } else if (model.playerModel.getSubtitleTracks().size() > 0) {
                    model.selectedSubtitleTrack = model.playerModel.getSubtitleTracks().get(0);
                }
            }

            if (model.selectedSubtitleTrack != null) {
                captionSelection = new FixedTrackSelection(trackGroups.get(model.selectedSubtitleTrack.getOriginalGroupIndex()), model.selectedSubtitleTrack.getOriginalTrackIndex(), 0, C.SELECTION_REASON_MANUAL, null);
            }
        }

        return new Pair<ExoTrackSelection, Integer>(captionSelection, setReason);
    }

    /**
     * Selects the first format of the first group only; other metadata groups get no selection.
     */
    @NonNull
    private Pair<ExoTrackSelection, Integer> addMetadataGroupsAndSelect(@NonNull ModelSelection model, @NonNull List<FormatGroup> formatGroups, @NonNull TrackGroupArray trackGroups) {
        FixedTrackSelection selection = null;
        int setReason = 0;

        if (formatGroups.size() > 0) {
            final FormatGroup selectedGroup = formatGroups.get(0);
            if (selectedGroup.formatWrapperList.size() > 0) {
                final FormatWrapper metadataWrapper = selectedGroup.formatWrapperList.get(0);
                selection = new FixedTrackSelection(trackGroups.get(selectedGroup.trackGroupIndex), metadataWrapper.trackIndex, 0, C.SELECTION_REASON_MANUAL, null);
            }
            setReason |= selectedGroup.filterReason;
        }

        return new Pair<ExoTrackSelection, Integer>(selection, setReason);
    }

    // type: 0 = video, 1 = audio
    @Nullable
    private Drm getDrm(@NonNull Format format, int type) {
        // Returns null without a DRM configuration, or when the format's DRM init data has neither
        // a scheme type nor scheme data. Otherwise it returns the configured video or audio DRM;
        // any other type value gives null.
        if (playerConfig == null || playerConfig.drmConfiguration == null) {
            return null;
        }

        final boolean hasDrm = format.drmInitData != null && (format.drmInitData.schemeType != null || format.drmInitData.schemeDataCount > 0);
        if (!hasDrm) {
            return null;
        }

        if (type == 1) {
            return playerConfig.drmConfiguration.resolvedAudioDrm();
        } else if (type == 0) {
            return playerConfig.drmConfiguration.resolvedDrm();
        } else {
            return null;
        }
    }

    /*
    RendererCapabilities.Listener
     */
    @Nullable
    public RendererCapabilities.Listener getRendererCapabilitiesListener() {
        // The selector is its own listener, so capability changes reach
        // onRendererCapabilitiesChanged.
        return this;
    }

    public void onRendererCapabilitiesChanged(@NonNull Renderer renderer) {
        maybeInvalidateForRendererCapabilitiesChange(renderer);
    }

    /*
    Main logic
     */
    @NonNull
    public TrackSelectorResult selectTracks(RendererCapabilities[] rendererCapabilities, TrackGroupArray trackGroups, MediaSource.MediaPeriodId id, Timeline timeline, Object manifest) throws ExoPlaybackException {
        // Creates the ModelSelection for this period and asks the type-specific method for each
        // renderer's selection, in renderer order. A video or audio renderer whose selected
        // formats all report tunneling becomes a tunneling candidate; a second candidate of the
        // same kind turns tunneling off. A renderer without a selection is disabled, and tunneled
        // renderers get a tunneling configuration.
        Log.d(TAG, "Select tracks");

        ModelSelection selectedTypes = new ModelSelection();
        selectedTypes.uid = id.periodUid;
        selectedTypes.isAd = id.isAd();
        selectedTypes.timeline = timeline;

        selectedTypes.manifest = manifest;

        ExoTrackSelection[] trackSelections = new ExoTrackSelection[rendererCapabilities.length];

        // For ad periods, binding skips preselection and the HD filter.
        Map<RendererCapabilities, List<FormatGroup>> supportedFormats = bindSupportedGroupsToRenderers(rendererCapabilities, trackGroups, id.isAd());
        int audioRendererIndex = C.INDEX_UNSET;
        int videoRendererIndex = C.INDEX_UNSET;
        boolean enableTunneling = playerConfig != null && playerConfig.enableTunneling;
        final boolean enableTunnelingWithoutAudio = playerConfig != null && playerConfig.enableTunnelingWithoutAudio;
        for (int i = 0; i < rendererCapabilities.length; i++) {
            RendererCapabilities rc = rendererCapabilities[i];
            ExoTrackSelection selection = null;
            if (supportedFormats.containsKey(rc)) {
                List<FormatGroup> rcSupportedFormats = supportedFormats.get(rc);

                final Pair<ExoTrackSelection, Integer> trackSelectionAndReason;

                switch (rc.getTrackType()) {
                    case C.TRACK_TYPE_VIDEO:
                        Pair<VideoTrackSelection, Integer> videoSelectionAndReason = addVideoGroupsAndSelect(selectedTypes, rcSupportedFormats, trackGroups, id, timeline);
                        selectedTypes.videoSelection = videoSelectionAndReason.first;
                        selection = videoSelectionAndReason.first;
                        // Checked against the selection just created; a missing selection never
                        // counts as tunneling.
                        if (playerConfig != null && playerConfig.enableTunneling && rendererSupportsTunneling(selection, rc)) {
                            // Can't have two tunneled track selection
                            if (videoRendererIndex != C.INDEX_UNSET) {
                                enableTunneling = false;
                            } else {
                                videoRendererIndex = i;
                            }
                        }
                        // Reported only when the renderer had groups but the model ended up with
                        // no tracks of this kind; the reason holds the ORed removal bits.
                        if (eventListener != null && selectedTypes.playerModel.getVideoTracks().size() == 0 && rcSupportedFormats.size() > 0) {
                            // Media type 0: video
                            eventListener.onUnsupportedContent(0, videoSelectionAndReason.second);
                        }
                        break;
                    case C.TRACK_TYPE_AUDIO:
                        trackSelectionAndReason = addAudioGroupsAndSelect(selectedTypes, rcSupportedFormats, trackGroups);
                        selection = trackSelectionAndReason.first;
                        if (selection != null) {
                            selectedTypes.audioSelectionReason = selection.getSelectionReason();
                        }
                        if (playerConfig != null && playerConfig.enableTunneling && rendererSupportsTunneling(selection, rc)) {
                            // Can't have two tunneled track selection
                            if (audioRendererIndex != C.INDEX_UNSET) {
                                enableTunneling = false;
                            } else {
                                audioRendererIndex = i;
                            }
                        }
                        if (eventListener != null && selectedTypes.playerModel.getAudioTracks().size() == 0 && rcSupportedFormats.size() > 0) {
                            // Media type 1: audio
                            eventListener.onUnsupportedContent(1, trackSelectionAndReason.second);
                        }
                        break;
                    case C.TRACK_TYPE_TEXT:
                        trackSelectionAndReason = addTextGroupsAndSelect(selectedTypes, rcSupportedFormats, trackGroups);
                        selection = trackSelectionAndReason.first;
                        if (selection != null) {
                            selectedTypes.textSelectionReason = selection.getSelectionReason();
                        }
                        if (eventListener != null && selectedTypes.playerModel.getSubtitleTracks().size() == 0 && rcSupportedFormats.size() > 0) {
                            // Media type 2: text
                            eventListener.onUnsupportedContent(2, trackSelectionAndReason.second);
                        }
                        break;
                    case C.TRACK_TYPE_METADATA:
                        trackSelectionAndReason = addMetadataGroupsAndSelect(selectedTypes, rcSupportedFormats, trackGroups);
                        selection = trackSelectionAndReason.first;
                        break;
                }
            } else {
                Log.i(TAG, "No tracks found for renderer: " + TrackTypeUtils.getExoTrackTypeString(rc.getTrackType()));
            }
            if (selection == null) {
                Log.d(TAG, "No track selection created for renderer: " + TrackTypeUtils.getExoTrackTypeString(rc.getTrackType()));
            } else if (rc.getTrackType() == C.TRACK_TYPE_TEXT) {
                Log.w(TAG, "The playback will not be blocked whilst the subtitles are loading");
            }

            trackSelections[i] = selection;
        }

        // Example: one video candidate and no audio candidate keep tunneling only when tunneling
        // without audio is allowed.
        if (enableTunneling) {
            // renderer must support tunneled video and audio
            enableTunneling = (audioRendererIndex != C.INDEX_UNSET || enableTunnelingWithoutAudio) && videoRendererIndex != C.INDEX_UNSET;
        }

        RendererConfiguration[] configurations = new RendererConfiguration[rendererCapabilities.length];
        boolean[] rendererEnabled = new boolean[rendererCapabilities.length];

        // Tunneling is only supported on API >= 21
        if (enableTunneling && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.w(TAG, "Tunneling is only supported on API >= 21!");
            enableTunneling = false;
        }

        // When tunneling was requested but ends up off, the listener gets one error. Its reason
        // checks the API level first, then the video renderer, then the audio renderer.
        if (playerConfig != null && playerConfig.enableTunneling) {
            Log.i(TAG, "Enabled tunneling support: " + enableTunneling + ", video renderer " + (videoRendererIndex != C.INDEX_UNSET ? "found" : "not found") + ", audio renderer " + (audioRendererIndex != C.INDEX_UNSET ? "found" : "not found"));
            if (!enableTunneling && eventListener != null) {
                TunnelingException.Reason reason = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    reason = TunnelingException.Reason.API_MISMATCH;
                } else if (videoRendererIndex == C.INDEX_UNSET) {
                    reason = TunnelingException.Reason.NO_VIDEO_CODEC;
                } else if (audioRendererIndex == C.INDEX_UNSET && !enableTunnelingWithoutAudio) {
                    // Only fire audio error when tunneling without audio is disabled.
                    reason = TunnelingException.Reason.NO_AUDIO_CODEC;
                }

                eventListener.onTunnelingError(TunnelingException.create(reason, "Tunneling is disabled"));
            }
        }
        // A renderer is enabled exactly when it has a selection, and a disabled renderer gets a
        // null configuration.
        for (int i = 0; i < rendererCapabilities.length; i++) {
            rendererEnabled[i] = trackSelections[i] != null;
            if (!rendererEnabled[i]) {
                configurations[i] = null;
            } else if (enableTunneling && (i == audioRendererIndex || i == videoRendererIndex)) {
                Log.d(TAG, "Enable Tunneling for renderer " + i);
                configurations[i] = new RendererConfiguration(enableTunneling);
            } else {
                configurations[i] = RendererConfiguration.DEFAULT;
            }
        }

        // The listener sees the model before the result is returned; activation follows later
        // through onSelectionActivated.
        if (eventListener != null) {
            eventListener.onTrackSelection(selectedTypes);
        }

        // The ModelSelection travels as the result's info, where createModel and
        // onSelectionActivated read it back.
        return new ForceSwitchTrackSelectorResult(trackGroups, rendererEnabled, trackSelections, selectedTypes, configurations);
    }

    /**
     * Every format in the selection must report the tunneling bit; one missing bit or a query
     * error rejects tunneling. A null selection is never tunneled.
     */
    private static boolean rendererSupportsTunneling(@Nullable TrackSelection selection, RendererCapabilities rendererCaps) {
        if (selection == null) {
            return false;
        }
        for (int i = 0; i < selection.length(); i++) {
            int trackTunnelingSupport;
            try {
                trackTunnelingSupport = rendererCaps.supportsFormat(selection.getFormat(i));
            } catch (ExoPlaybackException e) {
                Log.e(TAG, "Unable to determine tunneling support: " + e.getMessage(), e);
                return false;
            }
            // Bit 0x20 flags tunneling support
            if ((trackTunnelingSupport & 0x20) != 0x20) {
                return false;
            }
        }
        return true;
    }

    /*
     * Selection activation
     */
    public synchronized void onSelectionActivated(Object info) {
        // Acts only when the activated info is a ModelSelection. Subtitle URLs and DASH data are
        // filled in before the listener is told. The DRM refresh runs before the key-change
        // callback, so listeners see the updated statuses. The frame drop control then follows the
        // new video selection.
        if (info instanceof ModelSelection) {
            Log.d(TAG, "Selection is activated");
            this.activatedModel = (ModelSelection) info;

            for (SubtitleTrack subtitleTrack : activatedModel.playerModel.getSubtitleTracks()) {
                if (!subtitleTrack.getSideloaded()) { // For embedded tracks, the URL must be extracted from the manifest
                    subtitleTrack.setUrl(this.getSubtitlesUrl(activatedModel.manifest, subtitleTrack.getFormat(), subtitleTrack.getOriginalGroupIndex(), subtitleTrack.getOriginalTrackIndex()));
                }
            }
            extractDashMetadata(activatedModel);

            // The downstream format is reported only when a video track was selected; otherwise
            // the model's video format is cleared.
            if (activatedModel.selectedVideoTrack != null) {
                activatedModel.playerModel.setVideoFormat(downstreamVideoFormat);
            } else {
                activatedModel.playerModel.setVideoFormat(null);
            }

            List<VideoTrackQuality> videoQualities = maybeUpdateModelWithVideoDrmStatus(activatedModel.playerModel, inputVideoFormat);

            if (eventListener != null) {
                eventListener.onTrackSelectionActivated(activatedModel);
            }

            if (videoQualities != null) {
                Log.d(TAG, "Model is updated with DRM keys");
                if (eventListener != null) {
                    eventListener.onVideoKeyStatusChanged(videoQualities);
                }
            }

            videoFrameDropControl.onVideoSelectionChanged(activatedModel.videoSelection);
        }
    }

    /**
     * Changing the format resets the frame drop window and the error flag, since counts for the
     * old format no longer apply.
     */
    synchronized void onDownstreamVideoFormatChanged(@Nullable Format format) {
        downstreamVideoFormat = format;
        videoFrameDropControl.onVideoFormatChange(downstreamVideoFormat);
    }

    /**
     * The format is stored first so the DRM refresh can match it by id against each quality.
     */
    synchronized void onInputVideoFormatChanged(@Nullable Format format) {
        inputVideoFormat = format;
        if (activatedModel != null) {
            List<VideoTrackQuality> videoQualities = maybeUpdateModelWithVideoDrmStatus(activatedModel.playerModel, inputVideoFormat);
            if (videoQualities != null) {
                Log.d(TAG, "Model is updated with DRM keys");
                if (eventListener != null) {
                    eventListener.onVideoKeyStatusChanged(videoQualities);
                }
            }
        }
    }

    /**
     * Returns null for results whose info is not a ModelSelection from selectTracks.
     */
    @Nullable
    public ModelSelection createModel(@NonNull TrackSelectorResult trackSelectorResult) {
        return trackSelectorResult.info instanceof ModelSelection ? (ModelSelection) trackSelectorResult.info : null;
    }

    /**
     * Recomputes each quality's key status the same way addVideoGroupsAndSelect does and compares
     * by reference. Only changed qualities are updated and returned. The result is null, not an
     * empty list, when nothing changed, which callers use to skip the listener.
     */
    @Nullable
    private List<VideoTrackQuality> maybeUpdateModelWithVideoDrmStatus(@NonNull PlayerModel model, @Nullable Format inputVideoFormat) {
        List<VideoTrackQuality> updateQualities = null;
        for (VideoTrack track : model.getVideoTracks()) {
            for (VideoTrackQuality vq : track.getQualities()) {
                KeyStatus current = vq.getDrmKeyStatus();
                KeyStatus updated = vq.getDrm() != null && playerInfoProvider != null ? playerInfoProvider.getDrmKeyStatus(vq, inputVideoFormat != null && inputVideoFormat.id != null && inputVideoFormat.id.equals(vq.getId()) ? inputVideoFormat : null) : null;
                if (current != updated) {
                    Log.d(TAG, "Video track with id = " + vq.getId() + ", key updated to " + updated);
                    vq.setDrmKeyStatus(updated);
                    if (updateQualities == null) {
                        updateQualities = new ArrayList<>();
                    }
                    updateQualities.add(vq);
                }
            }
        }
        return updateQualities;
    }

    private void maybeInvalidateForRendererCapabilitiesChange(Renderer renderer) {
        // Reselection on a capability change depends on an SDK-wide switch; when it is off, the
        // change is ignored.
        if (PlayerSDK.ENABLE_INVALIDATE_SELECTION_ON_RENDERER_CAPS_CHANGED) {
            invalidateForRendererCapabilitiesChange(renderer);
        }
    }

    /**
     * Only DASH manifests get thumbnails and descriptors here. Descriptors come from the period
     * the provider reports as current; an unknown or out-of-range index skips them, while
     * thumbnails are still extracted.
     */
    private void extractDashMetadata(ModelSelection model) {
        if (model.manifest instanceof DashManifest) {
            DashManifest dashManifest = (DashManifest) model.manifest;
            extractDashThumbnails(dashManifest, model.timeline, model.playerModel);
            int windowPeriodIndex = playerInfoProvider != null ? playerInfoProvider.getCurrentPeriodIndexInCurrentWindow() : C.INDEX_UNSET;
            if (windowPeriodIndex != C.INDEX_UNSET && windowPeriodIndex >= 0 && windowPeriodIndex < dashManifest.getPeriodCount()) {
                Period period = dashManifest.getPeriod(windowPeriodIndex);
                setTrackDescriptors(period, model.playerModel.getVideoTracks());
                setTrackDescriptors(period, model.playerModel.getAudioTracks());
                setTrackDescriptors(period, model.playerModel.getSubtitleTracks());
            }
        }
    }

    /**
     * Scans every period for adaptation sets whose first representation has an image container
     * type, and turns multi-segment ones with a usable thumbnail_tile property into thumbnail
     * tracks. Period start times are made relative to the first period. The model's embedded
     * thumbnail list is replaced with the result, even when that result is empty.
     */
    public static void extractDashThumbnails(DashManifest dashManifest, Timeline timeline, PlayerModel playerModel) {
        List<ThumbnailDataTrack> thumbnailDataTracks = new LinkedList<>();
        int totalPeriods = dashManifest.getPeriodCount();
        // Needs at least one period; every start offset below is relative to this one.
        long startTime = dashManifest.getPeriod(0).startMs;

        for(int periodIndex = 0; periodIndex < totalPeriods; periodIndex++) {
            Period period = dashManifest.getPeriod(periodIndex);

            for(AdaptationSet adaptationSet : period.adaptationSets) {
                if (adaptationSet.representations.isEmpty()) {
                    continue;
                }
                Representation representation = adaptationSet.representations.get(0);
                // We only care about IMAGE AdaptationSets
                if (MimeTypes.isImage(representation.format.containerMimeType)) {
                    // Transform this adaptation set into a thumbnail track
                    // first: fill out the main information
                    ThumbnailDataTrack thumbnailDataTrack = new ThumbnailDataTrack(representation.format);
                    thumbnailDataTrack.setSideloaded(false);
                    thumbnailDataTrack.setPeriodStartMs(period.startMs - startTime);

                    // When the manifest gives no duration, the first timeline window spanning this
                    // period supplies one. The offset comes from the first window's position in
                    // its first period.
                    long periodDurationUs = dashManifest.getPeriodDurationUs(periodIndex);
                    long positionInPeriodUs = C.TIME_UNSET;
                    Timeline.Window w = new Timeline.Window();
                    for(int wi = 0; wi < timeline.getWindowCount(); wi++) {
                        timeline.getWindow(wi, w);
                        if ((periodDurationUs == C.TIME_UNSET) && (periodIndex >= w.firstPeriodIndex && periodIndex <= w.lastPeriodIndex)) {
                            periodDurationUs = w.durationUs;
                        }
                        if (positionInPeriodUs == C.TIME_UNSET) {
                            positionInPeriodUs = w.positionInFirstPeriodUs;
                        }
                        if ((positionInPeriodUs != C.TIME_UNSET) && (periodDurationUs != C.TIME_UNSET)) {
                            break;
                        }
                    }
                    thumbnailDataTrack.setPeriodDurationUs(periodDurationUs);

                    // Single-segment image representations never become thumbnail tracks.
                    if (representation instanceof Representation.MultiSegmentRepresentation) {
                        Representation.MultiSegmentRepresentation multiSegmentRepresentation = (Representation.MultiSegmentRepresentation) representation;

                        long segmentCount = multiSegmentRepresentation.getSegmentCount(periodDurationUs);
                        if (segmentCount == 0) {
                            Log.w(TAG, "Skipping Image AdaptationSet with no Segments");
                            continue;
                        }

                        // Determine the correct start segment
                        long firstSegmentNum = multiSegmentRepresentation.getFirstSegmentNum();
                        long startSegmentCheck = 0;
                        // Example: an offset of 90,000,000 us and tiles of 10,000,000 us give 9.
                        // With a first segment number of 1 and no index limits, the start segment
                        // becomes 10. A quotient not above the first segment number keeps the
                        // first segment.
                        if (positionInPeriodUs > 0) {
                            long durationOfTile = multiSegmentRepresentation.getDurationUs(firstSegmentNum, periodDurationUs);
                            if (durationOfTile > 0) {
                                startSegmentCheck = (long) (positionInPeriodUs / durationOfTile);
                            }
                        }
                        long minSegmentIndex = multiSegmentRepresentation.getMinSegmentIndex();
                        long maxSegmentIndex = multiSegmentRepresentation.getMaxSegmentIndex();
                        if (startSegmentCheck > firstSegmentNum &&
                            (minSegmentIndex == -1 || startSegmentCheck >= minSegmentIndex) &&
                            (maxSegmentIndex == -1 || startSegmentCheck < maxSegmentIndex)) {
                            thumbnailDataTrack.setStartSegmentNumber(firstSegmentNum + startSegmentCheck);
                        } else {
                            thumbnailDataTrack.setStartSegmentNumber(firstSegmentNum);
                        }

                        thumbnailDataTrack.setRepresentation(multiSegmentRepresentation);

                        boolean thumbnailTileFound = false;
                        boolean validGridDetails = false;
                        // Only the first property whose scheme ends with thumbnail_tile is read. A
                        // value such as 10x5 gives a grid 10 wide and 5 high. A wrong part count
                        // or non-numeric parts leave the track out.
                        for (Descriptor descriptor : representation.essentialProperties) {
                            if (!descriptor.schemeIdUri.toLowerCase().endsWith("thumbnail_tile")) {
                                continue;
                            }
                            thumbnailTileFound = true;

                            String[] gridLayout = descriptor.value.split("x");
                            if (gridLayout.length != 2) {
                                break;
                            }

                            try {
                                thumbnailDataTrack.setGridWidth(Integer.parseInt(gridLayout[0]));
                                thumbnailDataTrack.setGridHeight(Integer.parseInt(gridLayout[1]));
                                validGridDetails = true;
                            } catch (NumberFormatException e) {
                                // This EssentialProperty is unusable
                            }
                            break;
                        }

                        if (!thumbnailTileFound) {
                            Log.w(TAG, "Could not find a 'thumbnail_tile' EssentialProperty.");
                        } else if (!validGridDetails) {
                            Log.w(TAG, "Invalid number format in Thumbnails EssentialProperty.");
                        } else {
                            thumbnailDataTracks.add(thumbnailDataTrack);
                        }

                    }
                }
            }
        }
        playerModel.updateEmbeddedThumbnailTracks(thumbnailDataTracks);
    }

    /**
     * Looks up the adaptation set at each track's original group index. Tracks whose index is
     * beyond the set count, such as trick-play tracks with offset indices, keep their descriptors.
     * The last mapDescriptors argument tags the source list: role 0, essential 1, supplemental 2,
     * accessibility 3, viewpoint 4, rating 5, inband event streams 6.
     */
    static void setTrackDescriptors(Period period, List<? extends Track> tracks) {
        for (Track track : tracks) {
            final int trackGroupIndex = track.getOriginalGroupIndex();

            if (period.adaptationSets.size() > trackGroupIndex) {
                AdaptationSet adaptationSet = period.adaptationSets.get(trackGroupIndex);
                List<DashDescriptor> descriptors = new ArrayList<>();

                if (adaptationSet != null) {
                    mapDescriptors(descriptors, adaptationSet.roleDescriptors, 0);
                    mapDescriptors(descriptors, adaptationSet.accessibilityDescriptors, 3);
                    mapDescriptors(descriptors, adaptationSet.essentialProperties, 1);
                    mapDescriptors(descriptors, adaptationSet.supplementalProperties, 2);
                    mapDescriptors(descriptors, adaptationSet.viewpointDescriptors, 4);
                    mapDescriptors(descriptors, adaptationSet.ratingDescriptors, 5);
                    mapDescriptors(descriptors, adaptationSet.inbandEventStreams, 6);
                }

                track.setDescriptors(descriptors);
            }
        }
    }

    /**
     * The asset identifier gets tag 7, and period properties reuse tags 1 and 2; a null period
     * yields an empty list.
     */
    static List<DashDescriptor> getPeriodDescriptors(Period period) {
        List<DashDescriptor> descriptors = new ArrayList<>();
        if (period != null) {
            if (period.assetIdentifier != null) {
                final Descriptor assetIdentifier = period.assetIdentifier;
                mapDescriptors(descriptors, new ArrayList<Descriptor>() {{
                    add(assetIdentifier);
                }}, 7);
            }
            mapDescriptors(descriptors, period.essentialProperties, 1);
            mapDescriptors(descriptors, period.supplementalProperties, 2);
        }
        return descriptors;
    }

    private static void mapDescriptors(@NonNull List<DashDescriptor> descriptors, @NonNull List<Descriptor> descList, int type) {
        for (Descriptor desc : descList) {
            descriptors.add(new DashDescriptor(type, desc.schemeIdUri, desc.value, desc.id));
        }
    }

    /**
     * DASH uses the current period, the adaptation set at the group index, the representation at
     * the track index and its first base URL. HLS finds the subtitle rendition whose format equals
     * the track's format; a relative URL is joined to the base URI cut at its last slash, so
     * a/b/main.m3u8 and subs/en.m3u8 give a/b/subs/en.m3u8. SmoothStreaming builds the request URI
     * for the track and chunk 0. Returns null when nothing matches.
     */
    @Nullable
    private String getSubtitlesUrl(@Nullable Object manifest, @Nullable Format format, int trackGroup, int trackIndex) {

        String subtitlesUrl = null;
        if (manifest instanceof DashManifest) {
            if (playerInfoProvider != null) {
                int windowPeriodIndex = playerInfoProvider.getCurrentPeriodIndexInCurrentWindow();
                if (windowPeriodIndex != C.INDEX_UNSET && trackGroup >= 0 && trackIndex >= 0) {
                    DashManifest dashManifest = (DashManifest) manifest;
                    if (windowPeriodIndex >= 0 && windowPeriodIndex < dashManifest.getPeriodCount()) {
                        Period period = dashManifest.getPeriod(windowPeriodIndex);
                        List<AdaptationSet> adaptationSets = period.adaptationSets;
                        if (trackGroup < adaptationSets.size()) {
                            AdaptationSet adaptationSet = adaptationSets.get(trackGroup);
                            Representation representation = adaptationSet.representations.get(trackIndex);
                            if (!representation.baseUrls.isEmpty()) {
                                BaseUrl baseUrl = representation.baseUrls.get(0);
                                subtitlesUrl = baseUrl.url;
                            }
                        }
                    }
                }
            }
        } else if (manifest instanceof HlsManifest) {
            HlsManifest hlsManifest = (HlsManifest) manifest;
            for (HlsMultivariantPlaylist.Rendition subtitleGroup : hlsManifest.multivariantPlaylist.subtitles) {
                if (subtitleGroup.format.equals(format)) {
                    if (subtitleGroup.url != null && subtitleGroup.url.isAbsolute()) {
                        subtitlesUrl = subtitleGroup.url.toString();
                    } else {
                        //Construct absolute URL from base playlist
                        String baseUrl = hlsManifest.multivariantPlaylist.baseUri;
                        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                        subtitlesUrl = baseUrl + "/" + subtitleGroup.url;
                    }
                    break;
                }
            }
        } else if (manifest instanceof SsManifest) {
            SsManifest ssManifest = (SsManifest) manifest;
            if (ssManifest.streamElements != null && trackGroup >= 0 && trackGroup < ssManifest.streamElements.length) {
                SsManifest.StreamElement streamElement = ssManifest.streamElements[trackGroup];
                subtitlesUrl = streamElement.buildRequestUri(trackIndex, 0).toString();
            }
        }

        return subtitlesUrl;
    }

    // Weighted sum of codec implementation, track type, codec mime type and relative pixel count
    private float getRenditionScore(@NonNull Format format, int trackType, boolean isHardwareCodec) {
        // Weights and preference factors all come from PlayerSDK, and the codec weight depends on
        // both the MIME type from the codecs string and hardware support. Example: a 1920x1080
        // rendition adds 0.25 times the pixel-count preference.
        float typeWeight = PlayerSDK.TRACK_TYPE_PROVIDER.getTrackTypeWeight(trackType);
        float pixelCountWeight = format.getPixelCount() != -1 ? 1.0f * format.getPixelCount() / MAX_PIXEL_COUNT : 0.0f;
        String videoMimeType = MimeTypes.getVideoMediaMimeType(format.codecs);
        float codecWeightMime;
        if (MimeTypes.VIDEO_H264.equals(videoMimeType)) {
            codecWeightMime = isHardwareCodec ? PlayerSDK.CODEC_WEIGHT_MIME_H264_HW : PlayerSDK.CODEC_WEIGHT_MIME_H264_SW;
        } else if (MimeTypes.VIDEO_H265.equals(videoMimeType)) {
            codecWeightMime = isHardwareCodec ? PlayerSDK.CODEC_WEIGHT_MIME_H265_HW : PlayerSDK.CODEC_WEIGHT_MIME_H265_SW;
        } else {
            codecWeightMime = PlayerSDK.CODEC_WEIGHT_MIME_OTHER;
        }
        float codecWeightImpl = isHardwareCodec ? PlayerSDK.CODEC_WEIGHT_IMPL_HW : PlayerSDK.CODEC_WEIGHT_IMPL_SW;
        return PlayerSDK.PREFERENCE_CODEC_IMPL * codecWeightImpl
                + PlayerSDK.PREFERENCE_TRACK_TYPE * typeWeight
                + PlayerSDK.PREFERENCE_CODEC_MIME * codecWeightMime
                + PlayerSDK.PREFERENCE_PIXEL_COUNT * pixelCountWeight;
    }

    /**
     * Null stays null, meaning no restriction; duplicate indices collapse.
     */
    @Nullable
    private Set<Integer> createSet(@Nullable int[] indices) {
        Set<Integer> pi = null;
        if (indices != null) {
            pi = new HashSet<>();
            for (int index : indices) {
                pi.add(index);
            }
        }
        return pi;
    }

    @Nullable
    private <T> Set<T> createSet(@Nullable List<T> indices) {
        Set<T> pi = null;
        if (indices != null) {
            pi = new HashSet<>();
            for (T index : indices) {
                pi.add(index);
            }
        }
        return pi;
    }

    @NonNull
    private int[] toIntArray(@NonNull List<Integer> integerList) {
        final int[] ints = new int[integerList.size()];
        for (int i = 0; i < integerList.size(); i++) {
            ints[i] = integerList.get(i);
        }
        return ints;
    }

    /**
     * Duplicate pairs collapse into one entry, and a null list leaves the restriction off.
     */
    @Nullable
    private Map<Integer, Set<Integer>> createMap(@Nullable List<TrackIndexOverride> preselectedIndices) {
        Map<Integer, Set<Integer>> preselectedMap = null;
        if (preselectedIndices != null) {
            preselectedMap = new HashMap<>();
            for (TrackIndexOverride override : preselectedIndices) {
                if (!preselectedMap.containsKey(override.trackGroupIndex)) {
                    preselectedMap.put(override.trackGroupIndex, new HashSet<Integer>());
                }
                preselectedMap.get(override.trackGroupIndex).add(override.trackIndex);
            }
        }
        return preselectedMap;
    }

    /**
     * True only when a restriction exists and the index is missing from it.
     */
    private boolean isIndexBlacklisted(@Nullable Set<Integer> preselectedIndices, int idx) {
        return (preselectedIndices != null && !preselectedIndices.contains(idx));
    }

    /**
     * The custom message is formatted with its args first, then placed into the fixed template.
     * The bitrate is shown in kbps by integer division, so 2,500,999 bps appears as 2500.
     */
    @Nullable
    private static String getRemovalMessage(@NonNull String trackType, @NonNull Format format, String customMessage, Object... args) {
        customMessage = String.format(customMessage, args);
        return StringUtils.format(Locale.ENGLISH, "Removed %s representation: %dx%d@%d kbps Framerate: %.2f [%s]", trackType, format.width, format.height, format.bitrate / 1000, format.frameRate, customMessage);
    }

    // Maps an ExoPlayer track type to the media type reported to listeners
    private static int getMediaType(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                return 1;
            case C.TRACK_TYPE_VIDEO:
                return 0;
            case C.TRACK_TYPE_TEXT:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * One format that passed filtering, with its index in the original track group so selections
     * can address it.
     */
    private class FormatWrapper {

        @NonNull
        final Format format;
        final int trackIndex;
        final int type;
        final float score;

        FormatWrapper(@NonNull Format format, int trackIndex, int type, float score) {
            this.format = format;
            this.trackIndex = trackIndex;
            this.type = type;
            this.score = score;
        }
    }

    /**
     * Filter result for one track group: the kept formats, the ORed removal reasons, the score
     * used to rank video tracks and, for video, the pixel cap. trackGroupIndex is the position in
     * the period's track group array.
     */
    private class FormatGroup {
        final int trackGroupIndex;
        int maxVideoPixelsToRetain = Integer.MAX_VALUE;
        float score;
        int filterReason;
        @NonNull
        Integer[] trickModeIds;

        @NonNull
        final List<FormatWrapper> formatWrapperList;
        @Nullable
        final String id;
        final int typeSet;

        FormatGroup(@Nullable String id, @NonNull List<FormatWrapper> formats, int trackGroupIndex, @NonNull Integer[] trickModeIds, int groupedTypes, float score) {
            this.id = id;
            this.formatWrapperList = formats;
            this.trackGroupIndex = trackGroupIndex;
            this.trickModeIds = trickModeIds;
            this.typeSet = groupedTypes;
            this.score = score;
        }

        boolean isTrickMode() {
            return trickModeIds.length != 0;
        }
    }

    /**
     * Carries the ModelSelection as info and changes how video renderers compare results.
     */
    private static final class ForceSwitchTrackSelectorResult extends TrackSelectorResult {

        public ForceSwitchTrackSelectorResult(TrackGroupArray groups, boolean[] renderersEnabled, ExoTrackSelection[] selections, Object info, RendererConfiguration[] rendererConfigurations) {
            super(rendererConfigurations, selections, info);
        }

        @Override
        public boolean isEquivalent(TrackSelectorResult other, int rendererIndex) {
            // A difference in the base comparison stands as is. For an equal video selection, the
            // new selection decides, from the previous format and selection reason, whether its
            // track must be reset; a requested reset makes the results count as different.
            boolean isEqual = super.isEquivalent(other, rendererIndex);
            if (isEqual && other != null) {
                TrackSelection selection = this.selections[rendererIndex];
                // A video selection decides itself whether the previous selection requires a track reset
                if (selection instanceof VideoTrackSelection) {
                    VideoTrackSelection videoTrackSelection = (VideoTrackSelection) selection;

                    final ExoTrackSelection otherSelection = other.selections[rendererIndex];
                    Format otherFormat = otherSelection == null ? null : otherSelection.getSelectedFormat();
                    int otherReason = otherSelection == null ? C.SELECTION_REASON_UNKNOWN : otherSelection.getSelectionReason();

                    return !videoTrackSelection.resetTrackOnManualSelection(otherFormat, otherReason);
                }
            }
            return isEqual;
        }
    }

    /**
     * Keeps a sliding window of dropped-frame reports for the current non-manual video selection,
     * and blocklists the playing format when the drops in the window reach the threshold. A
     * threshold count of 0 or less, a missing format or selection, or a manual selection turns it
     * off. The error callback fires once until the format changes or a blocklist succeeds.
     */
    private static final class VideoFrameDropControl {

        /**
         * Each cue is an (elapsed ms, dropped count) report; the two totals are sums over the cues
         * still kept.
         */
        @NonNull
        private final ArrayList<Pair<Long, Integer>> cues = new ArrayList<>();
        private int frameDropTotalCount;
        private long durationTotalMs;

        @Nullable
        private Format videoSelectionFormat;
        @Nullable
        private VideoTrackSelection videoTrackSelection;
        @Nullable
        private final EventListener eventListener;

        private boolean blocklistErrorFired;

        VideoFrameDropControl(@Nullable EventListener eventListener) {
            this.eventListener = eventListener;
        }

        void onDroppedFrames(int count, long elapsedMs) {

            final int thresholdCount = PlayerSDK.DROPPED_VIDEO_FRAME_THRESHOLD_COUNT;
            final long thresholdDuration = PlayerSDK.DROPPED_VIDEO_FRAME_THRESHOLD_DURATION_MS;

            boolean shouldBlacklist = thresholdCount > 0 && videoSelectionFormat != null && videoTrackSelection != null && videoTrackSelection.getSelectionReason() != C.SELECTION_REASON_MANUAL;

            if (shouldBlacklist) {
                frameDropTotalCount += count;
                durationTotalMs += elapsedMs;
                cues.add(new Pair<>(elapsedMs, count));

                // Example with a 1000 ms window: cues of 300, 400, 500 and 600 ms hold 1800 ms.
                // The 300 and 400 ms cues are dropped because the rest still spans at least 1000
                // ms, which leaves 1100 ms. Removal stops when the span would fall below the
                // window.
                Pair<Long, Integer> entry = cues.get(0);

                // Drop the oldest cues that fall outside the threshold window
                while (durationTotalMs - entry.first >= thresholdDuration) {
                    durationTotalMs -= entry.first;
                    frameDropTotalCount -= entry.second;

                    cues.remove(0);

                    if (cues.isEmpty()) {
                        break;
                    }
                    entry = cues.get(0);
                }

                // A false result from blocklistAndTruncate is reported as a blocklist error once;
                // the window is reset either way.
                if (frameDropTotalCount >= thresholdCount) {
                    if (!videoTrackSelection.blocklistAndTruncate(videoSelectionFormat, PlayerSDK.DROPPED_VIDEO_FRAME_DISABLE_DURATION_MS, 10101)) {
                        if (!blocklistErrorFired && eventListener != null) {
                            eventListener.onVideoBlocklistError(BlocklistException.create(10101, "No more tracks to play", videoSelectionFormat, PlayerSDK.DROPPED_VIDEO_FRAME_DISABLE_DURATION_MS));
                            blocklistErrorFired = true;
                        }
                    } else {
                        blocklistErrorFired = false;
                    }
                    resetCounters();
                }
            }
        }

        void onVideoFormatChange(@Nullable Format videoSelectionFormat) {
            this.videoSelectionFormat = videoSelectionFormat;
            this.blocklistErrorFired = false;
            resetCounters();
        }

        /**
         * A new selection restarts counting but keeps the error flag.
         */
        void onVideoSelectionChanged(@Nullable VideoTrackSelection trackSelection) {
            this.videoTrackSelection = trackSelection;
            resetCounters();
        }

        void resetCounters() {
            frameDropTotalCount = 0;
            durationTotalMs = 0;
            cues.clear();
        }
    }

    /**
     * Per-period selection result, shared with the listener and carried as the TrackSelectorResult
     * info. selectTracks fills it and onSelectionActivated completes it. As an inner class, each
     * instance holds a reference to its selector.
     */
    public class ModelSelection {

        @Nullable
        public Object manifest;

        public Timeline timeline;

        @Nullable
        public VideoTrack selectedVideoTrack;

        @Nullable
        public VideoTrack selectedTrickPlayTrack;

        @Nullable
        public AudioTrack selectedAudioTrack;

        @Nullable
        public SubtitleTrack selectedSubtitleTrack;

        /**
         * Kept so that activation can hand the adaptive video selection to the frame drop control.
         */
        @Nullable
        VideoTrackSelection videoSelection;

        int audioSelectionReason = C.SELECTION_REASON_UNKNOWN;
        int textSelectionReason = C.SELECTION_REASON_UNKNOWN;

        @NonNull
        public PlayerModel playerModel = new PlayerModel();

        boolean isAd;

        /**
         * The period uid taken from the media period id.
         */
        @NonNull
        Object uid;
    }

    /**
     * Supplies the current period index for DASH lookups, and the key status of video qualities.
     */
    public interface PlayerInfoProvider {

        int getCurrentPeriodIndexInCurrentWindow();

        @NonNull
        KeyStatus getDrmKeyStatus(@NonNull VideoTrackQuality quality, @Nullable Format activeFormat);

    }

    /**
     * Callbacks from selection and activation, invoked directly from the selector's methods.
     */
    public interface EventListener {

        void onTrackSelectionActivated(@NonNull ModelSelection modelSelection);

        void onTrackSelection(@NonNull ModelSelection modelSelection);

        void onVideoKeyStatusChanged(List<VideoTrackQuality> videoQualities);

        void onVideoBlocklistError(@NonNull BlocklistException error);

        /**
         * mediaType is 0 for video, 1 for audio and 2 for text; reason holds the ORed removal
         * bits.
         */
        void onUnsupportedContent(int mediaType, int reason);

        /**
         * mediaType comes from getMediaType, which returns 3 for other types.
         */
        void onNoRendererFound(int mediaType);

        void onTunnelingError(@NonNull TunnelingException error);
    }
}
