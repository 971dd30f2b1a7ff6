/*
 * Bridges a media player controller to a video analytics adapter: it reports playback state,
 * position, bitrate, throughput, dropped frames, latency and errors in the form the analytics base
 * class expects. Four inner listeners registered on the player write into shared fields (bitrates,
 * codecs, throughput, dropped frames, last media URI), and the getter overrides read those fields
 * or query the player live. Player state changes drive the start, join, buffer, seek, pause and
 * stop events through reportPlayerState. reset() clears the shared fields at construction and
 * after playback finishes, so each view starts from base defaults. Errors pass through severity
 * and type filters and an optional mapper before being fired.
 */
package com.branovex.sdk.youbora;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.AbstractVideoRendererListener;
import com.branovex.android.player.FormatChangeListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerContext;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.utils.StringUtils;
import com.npaw.analytics.video.VideoAdapter;
import com.npaw.analytics.video.VideoOptions;
import com.npaw.analytics.video.ads.AdAdapter;
import com.npaw.analytics.video.player.PlayerAdapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * PlayerAdapter for the Branovex SDK
 */
class BranovexAdapter extends PlayerAdapter<PlayerControllerContext> {
    private static final String TAG = "BranovexAdapter";

    /**
     * When false, onError returns before mapping, so only the fatal-error path ever reaches the
     * analytics adapter.
     */
    private final boolean reportWarnings;

    /**
     * Optional hook consulted by mapError; null means every error is reported with its numeric
     * type and type string.
     */
    @Nullable
    private final YouboraErrorMapper errorMapper;

    /**
     * Listener references double as "registered" flags: non-null while attached to the player,
     * reset to null by unregisterListeners.
     */
    private StreamListener streamListener;
    private PlayerListener playerListener;
    private VideoRendererListener videoRendererListener;
    private TrackSelectionListener trackSelectionListener;

    /**
     * Bitrate and throughput caches start at the base-class defaults via reset() and are
     * overwritten by StreamListener callbacks.
     */
    private Long currentVideoBitrate;
    private Long currentAudioBitrate;
    private Long currentThroughputBps;
    /**
     * Accumulated across callbacks until reset(); never decremented.
     */
    private int droppedFrames;

    private String currentVideoCodec;
    private String currentAudioCodec;
    /**
     * URI of the most recent completed load of data type 1 or 2, used by getUrlToParse.
     */
    private String lastMediaUri;

    public BranovexAdapter(@NonNull PlayerControllerContext player, boolean reportWarnings, @Nullable YouboraErrorMapper errorMapper) {
        super(player);

        this.reportWarnings = reportWarnings;
        this.errorMapper = errorMapper;

        // reset() runs before registerListeners so the cached values are seeded before any
        // callback can arrive.
        reset();

        registerListeners();
    }

    @Override
    public void registerListeners() {
        super.registerListeners();

        final PlayerControllerContext player = getPlayer();
        if (player != null) {
            if (streamListener == null) {
                streamListener = new StreamListener();
                player.player.addStreamingEventListener(streamListener);
                // The same StreamListener instance receives both streaming events and format
                // changes, so unregisterListeners must remove it from both lists.
                player.player.addFormatChangeListener(streamListener);
            }

            if (playerListener == null) {
                playerListener = new PlayerListener();
                player.player.addPlayerListener(playerListener);
            }

            if (videoRendererListener == null) {
                videoRendererListener = new VideoRendererListener();
                player.player.addVideoRendererListener(videoRendererListener);
            }

            if (trackSelectionListener == null) {
                trackSelectionListener = new TrackSelectionListener();
                player.player.addTrackSelectionListener(trackSelectionListener);
            }
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();

        if (getPlayer() != null) {
            if (streamListener != null) {
                getPlayer().player.removeStreamingEventListener(streamListener);
                getPlayer().player.removeFormatChangeListener(streamListener);
                streamListener = null;
            }

            if (playerListener != null) {
                getPlayer().player.removePlayerListener(playerListener);
                playerListener = null;
            }

            if (videoRendererListener != null) {
                getPlayer().player.removeVideoRendererListener(videoRendererListener);
                videoRendererListener = null;
            }

            if (trackSelectionListener != null) {
                getPlayer().player.removeTrackSelectionListener(trackSelectionListener);
                trackSelectionListener = null;
            }
        }
    }

    @Override
    public Long getBitrate() {
        if (currentVideoBitrate != null && currentVideoBitrate > 0) {
            return currentVideoBitrate;
        }

        if (currentAudioBitrate != null && currentAudioBitrate > 0) {
            return currentAudioBitrate;
        }

        return super.getBitrate();
    }

    @Override
    public Double getDuration() {
        final PlayerControllerContext player = getPlayer();
        if (player != null) {
            Boolean live = isLive();
            if (live != null && live) {
                return -1D;
            }

            // A negative result, including the -1L passed as handler.run's fallback argument,
            // falls through to the base class.
            final long duration = player.handler.run(player.player::getDuration, -1L);
            if (duration >= 0) {
                return (double) TimeUnit.SECONDS.convert(duration, TimeUnit.MICROSECONDS);
            }
        }
        return super.getDuration();
    }

    @Override
    public String getResource() {
        final PlayerControllerContext player = getPlayer();
        if (player != null) {
            String path = player.player.getPath();
            if (path != null) {
                return path;
            }
        }
        return super.getResource();
    }



    @Override
    public Double getPlayhead() {
        final PlayerControllerContext player = getPlayer();
        if (player != null) {
            boolean live = player.handler.run(player.player::isLive, false);
            if (!live) {
                return (double) TimeUnit.SECONDS.convert(player.handler.run(player.player::getPosition, 0L), TimeUnit.MICROSECONDS);
            }
        }
        return super.getPlayhead();
    }

    @Nullable
    @Override
    public Boolean isLive() {
        final PlayerControllerContext player = getPlayer();
        if (player != null) {
            return player.handler.run(getPlayer().player::isLive, false);
        }
        return super.isLive();
    }

    public String getPlayerVersion() {
        return "5.0.2";
    }

    @Override
    public Long getThroughput() {
        if (currentThroughputBps != null && currentThroughputBps > 0) {
            return currentThroughputBps;
        } else {
            return super.getThroughput();
        }
    }

    @Override
    public String getRendition() {
        final PlayerControllerContext player = getPlayer();
        if (player != null) {
            VideoTrackQuality vtq = player.player.getVideoQuality();
            if (vtq != null) {
                return YouboraPlugin.buildRenditionString(vtq.getWidth(), vtq.getHeight(), vtq.getBitrate());
            }
        }
        return super.getRendition();
    }

    @Override
    public Double getFramesPerSecond() {
        final PlayerControllerContext player = getPlayer();
        if (player != null) {
            VideoTrackQuality vtq = player.player.getVideoQuality();
            // A frame rate of -1.0 is treated as unknown and defers to the base class.
            if (vtq != null && vtq.getFrameRate() != -1.0F) {
                return (double) vtq.getFrameRate();
            }
        }
        return super.getFramesPerSecond();
    }

    @Override
    public Double getPlayRate() {
        final PlayerControllerContext player = getPlayer();
        if (player != null) {
            if (player.player.getPlayerState() == PlayerController.State.Pausing) {
                return 0D;
            } else {
                return (double) player.player.getSpeed();
            }
        }
        return super.getPlayRate();
    }

    @Override
    public Integer getDroppedFrames() {
        // Zero, the value after reset(), defers to the base implementation.
        if (droppedFrames > 0) {
            return droppedFrames;
        } else {
            return super.getDroppedFrames();
        }
    }

    @Override
    public String getUrlToParse() {
        if (lastMediaUri == null) {
            return super.getUrlToParse();
        }
        return lastMediaUri;
    }

    @Override
    public Double getLatency() {
        PlayerControllerContext player = getPlayer();
        if (player != null) {
            double latency = player.handler.run(() -> {
                long edgeUs = getPlayer().player.getLiveEdgeUs(false);
                // C.TIME_UNSET marks an unset live edge
                if (edgeUs != C.TIME_UNSET) {
                    long posUs = getPlayer().player.getPositionInPeriod();
                    // The difference is divided by 1000, e.g. edge 30,000,000 and position
                    // 27,500,000 give 2500.0.
                    return (edgeUs - posUs) / 1000.0;
                } else {
                    return -1.0;
                }
            }, -1.0);

            if (latency != -1) {
                return latency;
            }
        }

        return super.getLatency();
    }

    public String getVideoCodec() {
        return currentVideoCodec;
    }

    public String getAudioCodec() {
        return currentAudioCodec;
    }

    public String getPlayerName() {
        return "BranovexPlayer";
    }

    @Nullable
    public String getAdapterVersion() {
        // Combines a fixed adapter prefix with getPlayerVersion(), so changing the player version
        // string changes this one too.
        return "7.3.28-android-sdk-" + getPlayerVersion() + "-branoVex";
    }

    /**
     * Restores the per-view caches; bitrates and throughput take base defaults rather than null,
     * and codecs and the media URI are cleared.
     */
    void reset() {
        currentVideoBitrate = super.getBitrate();
        currentAudioBitrate = super.getBitrate();
        currentThroughputBps = super.getThroughput();
        droppedFrames = 0;
        currentAudioCodec = null;
        currentVideoCodec = null;
        lastMediaUri = null;
    }

    @Override
    public void fireStart(@Nullable Map<String, String> params) {
        VideoOptions options = getVideoOptions();
        if (options == null) {
            Log.v(TAG, "Skipping fireStart due to Youbora video adapter being null");
            return;
        }
        if (options.getContentDrm() == null) {
            // getDrm may return null for content without a recognised DRM, in which case the
            // option stays unset.
            String drm = getDrm();
            if (drm != null) {
                Log.d(TAG, "Setting drm: " + drm);
                options.setContentDrm(drm);
            }
        }

        // Set defaults for subtitles and languages
        if (options.getContentSubtitles() == null) {
            options.setContentSubtitles(getDisabledSubtitleLabel());
        }

        if (options.getContentLanguage() == null) {
            options.setContentLanguage(getDisabledAudioLabel());
        }

        super.fireStart(params);
    }

    @Override
    public void fireJoin(@Nullable Map<String, String> params) {
        // Join is withheld while an ad plays, so the content join is reported only once playback
        // returns to content.
        if (!YouboraAnalyticsSession.isPlayingAd(getPlayer())) {
            super.fireJoin(params);
        }
    }

    /**
     * Closes an open ad break on the ad adapter once content is playing; any other ad adapter type
     * is left untouched.
     */
    private void maybeFireAdBreakEnd() {
        if (!YouboraAnalyticsSession.isPlayingAd(getPlayer())) {
            VideoAdapter videoAdapter = getVideoAdapter();
            if (videoAdapter != null) {
                AdAdapter<?> adAdapter = videoAdapter.getAdAdapter();
                if (adAdapter instanceof BranovexAdAdapter) {
                    BranovexAdAdapter branovexAdAdapter = (BranovexAdAdapter) adAdapter;
                    if (branovexAdAdapter.isInAdBreak()) {
                        branovexAdAdapter.fireAdBreakStop();
                    }
                }
            }
        }
    }

    @Nullable
    private VideoOptions getVideoOptions() {
        VideoAdapter adapter = getVideoAdapter();
        if (adapter == null) {
            return null;
        }

        return adapter.getOptions();
    }

    @Nullable
    private String getDrm() {
        final PlayerControllerContext player = getPlayer();
        if (player == null) {
            return null;
        }

        Drm drm = null;
        VideoTrackQuality vtq = player.player.getVideoQuality();
        if (vtq == null) {
            List<VideoTrackQuality> qualities = player.player.getVideoQualities();
            // An empty quality list leaves vtq null and sends the lookup to the player
            // configuration.
            if (!qualities.isEmpty()) {
                vtq = qualities.get(0);
            }
        }

        if (vtq != null) {
            drm = vtq.getDrm();
        } else {
            PlayerConfig playerConfig = player.player.getPlayerConfig();
            if (playerConfig == null) {
                return null;
            }

            DrmConfiguration drmConfiguration = playerConfig.drmConfiguration;
            if (drmConfiguration != null) {
                drm = drmConfiguration.resolvedDrm();
            }
        }

        String drmName = null;
        if (drm != null) {
            switch (drm) {
                case Widevine:
                    drmName = getWidevineDrmName();
                    break;
                case Playready:
                    drmName = getPlayreadyDrmName();
                    break;
                case Clearkey:
                    drmName = getClearkeyDrmName();
                    break;
                default:
                    // noop
            }
        }

        return drmName;
    }

    /**
     * Writes the option only when the new value differs from the current one; Util.areEqual treats
     * two nulls as equal, so null-to-null writes nothing.
     */
    private void maybeSetContentValue(@NonNull OptionsKey key, @Nullable String value) {
        VideoOptions options = getVideoOptions();
        if (options == null) {
            return;
        }

        if (key == OptionsKey.ContentLanguage) {
            if (!Util.areEqual(options.getContentLanguage(), value)) {
                options.setContentLanguage(value);
            }
        } else if (key == OptionsKey.ContentSubtitles) {
            if (!Util.areEqual(options.getContentSubtitles(), value)) {
                options.setContentSubtitles(value);
            }
        }
    }

    /**
     * Only onDroppedFrames affects reported data; the first-frame callback just logs.
     */
    class VideoRendererListener extends AbstractVideoRendererListener {
        public void onRenderedFirstFrame(@NonNull Object surface) {
            Log.d(TAG, "onRenderedFirstFrame");
        }

        public void onDroppedFrames(int count, long elapsedMs) {
            Log.d(TAG, "onDroppedFrames: " + count);
            // Counts add up across callbacks, e.g. 3 then 5 yields 8 until reset().
            droppedFrames += count;
        }
    }

    class TrackSelectionListener implements com.branovex.android.player.TrackSelectionListener {
        public void onVideoTrackChanged(@Nullable VideoTrack videoTrack) {
            // noop
        }

        public void onVideoQualitySelectionChanged(@NonNull VideoTrackQuality videoTrackQuality, int reason, @Nullable String data, long bufferedMs, long bandwidthEstimate) {
            // noop
        }

        /**
         * Only the disabled case is handled here; the language of an active track is taken from
         * onAudioFormatChange instead.
         */
        public void onAudioTrackChanged(@Nullable AudioTrack audioTrack) {
            if (audioTrack == null) {
                maybeSetContentValue(OptionsKey.ContentLanguage, getDisabledAudioLabel());
            }
        }

        public void onSubtitleTrackChanged(@Nullable SubtitleTrack subtitleTrack) {
            // A null track means subtitles are off and reports the configurable disabled label;
            // otherwise the track's own label is passed on.
            String value = subtitleTrack == null ? getDisabledSubtitleLabel() : subtitleTrack.getLabel();
            maybeSetContentValue(OptionsKey.ContentSubtitles, value);
        }
    }

    class StreamListener extends AbstractStreamingEventListener implements FormatChangeListener {

        /**
         * Records bitrate and codec for the new video format; getBitrate prefers this value over
         * the audio one.
         */
        public void onVideoFormatChange(@NonNull Format format, int trigger, long mediaTimeMs, @Nullable VideoTrackQuality quality) {
            Log.d(TAG, "onVideoFormatChange");

            // Without video dimensions, fall back to the default bitrate
            if (format.width == 0 && format.height == 0) {
                currentVideoBitrate = BranovexAdapter.super.getBitrate();
            } else {
                // Format bitrate is an int widened to long; a non-positive value later makes
                // getBitrate fall back to audio or the default.
                currentVideoBitrate = (long) format.bitrate;
            }

            currentVideoCodec = format.codecs;
        }

        public void onAudioFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {
            Log.d(TAG, "onAudioFormatChange");
            currentAudioBitrate = (long) format.bitrate;
            currentAudioCodec = format.codecs;

            // A temporary AudioTrack with id -1 is built from the format only to read its language
            // for the content language option.
            maybeSetContentValue(OptionsKey.ContentLanguage, new AudioTrack(-1L, format).getLanguage());
        }

        public void onSubtitleFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {

        }

        public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
            // Calculate throughput
            if (trackType == 0 && dataType == 1 && loadDurationMs > 0) {
                double durationS = loadDurationMs / 1000.0;
                currentThroughputBps = (long) ((bytesLoaded * 8) / durationS);
            }

            // Data types 1 and 2 update the URI reported by getUrlToParse; the latest completed
            // load wins.
            if ((dataType == 1 || dataType == 2) && dataSpec.uri != null) {
                lastMediaUri = dataSpec.uri.toString();
            }
        }
    }

    class PlayerListener extends AbstractPlayerListener {

        public void onStateChanged(@NonNull PlayerController.State playbackState) {
            reportPlayerState(playbackState);
        }

        public void onPlaybackPositionChanged(long pos) {
            // Position updates act only while playing or paused; start comes first, the ad break
            // is closed next, and join last so join follows the ad break stop.
            final PlayerControllerContext player = getPlayer();
            if (player == null) {
                return;
            }

            PlayerController.State state = player.player.getPlayerState();
            if (state == PlayerController.State.Playing || state == PlayerController.State.Pausing) {
                fireStartIfAutoplay();
                maybeFireAdBreakEnd();
                fireJoin();
            }
        }

        public void onSeekTo(long pos) {
        }

        /**
         * Fires when there is an error in the Branovex SDK
         */
        public void onError(@NonNull BranovexPlayerException error) {
            // Non-fatal path: severity must be 1, type 36 is skipped, and reportWarnings must be
            // enabled before mapping and firing.
            Log.d(TAG, "onError: " + error);

            // Only errors of severity 1 are handled here
            if (error.getSeverity() != 1) {
                return;
            }

            // Ignore errors of type 36
            if (error.getType() == 36) {
                return;
            }

            // If reporting warnings is disabled, no further logic is required.
            if (!reportWarnings) {
                return;
            }

            YouboraErrorMapper.MappedError mapped = mapError(error);
            if (mapped != null) {
                // A null mapping means the mapper asked for suppression, so nothing is fired.
                fireError(mapped.getCode(), mapped.getMessage(), error.getCauseMessage(), error);
            }
        }

        /**
         * Fires when there is a fatal error in the Branovex SDK
         */
        public void onFatalErrorOccurred(@NonNull BranovexPlayerException error) {
            // Fatal path: only severity 2 is considered and it is independent of reportWarnings.
            Log.d(TAG, "onFatalErrorOccurred: " + error);

            if (error.getSeverity() != 2) {
                return;
            }

            // Errors of type 21 and 20 are not reported
            if (error.getType() == 21 || error.getType() == 20) {
                return;
            }

            YouboraErrorMapper.MappedError mapped = mapError(error);
            if (mapped != null) {
                fireFatalError(mapped.getCode(), mapped.getMessage(), error.getCauseMessage(), error);
            }
        }
    }

    @Nullable
    private YouboraErrorMapper.MappedError mapError(@NonNull BranovexPlayerException error) {
        String defaultErrorCode = Integer.toString(error.getType());
        String defaultErrorMessage = BranovexPlayerException.typeString(error.getType());

        if (errorMapper == null) {
            return new YouboraErrorMapper.MappedError(defaultErrorCode, defaultErrorMessage);
        }

        try {
            YouboraErrorMapper.MappedError mapped = errorMapper.map(error);
            if (mapped == null) {
                mapped = new YouboraErrorMapper.MappedError(defaultErrorCode, defaultErrorMessage);
            } else if (mapped == YouboraErrorMapper.MappedError.suppress()) {
                mapped = null;
            }
            return mapped;
        } catch (Exception ex) {
            Log.e(TAG, "Error while mapping Youbora error", ex);
            return new YouboraErrorMapper.MappedError(defaultErrorCode, defaultErrorMessage);
        }
    }

    /**
     * Public so state can be pushed directly as well as from PlayerListener; a detached adapter,
     * with no player, ignores every state.
     */
    public void reportPlayerState(PlayerController.State state) {
        if (getPlayer() == null) {
            Log.v(TAG, "Ignoring state " + state + " for detached adapter");
            return;
        }

        Log.v(TAG, "onStateChanged: " + state);
        switch (state) {
            case Preparing:
                fireStartIfAutoplay();
                break;
            case Buffering:
                fireStartIfAutoplay();
                fireBufferBegin();
                break;
            case Playing:
                // Playing starts the view unconditionally, then closes any join, seek and buffer
                // intervals before resuming.
                fireStart();
                fireJoin();
                fireSeekEnd();
                fireBufferEnd();
                fireResume();
                break;
            case Pausing:
                // Pausing may also be the first state seen, so start is attempted before seek and
                // buffer are closed and the pause is fired.
                fireStartIfAutoplay();
                fireSeekEnd();
                fireBufferEnd();
                firePause();
                break;
            case Finished:
                // Stop is fired before reset() so the final metrics still come from the finished
                // view.
                fireStop();
                reset();
                break;
            default:
                //noop
        }
    }

    /**
     * Start is fired only when the player will play once ready, so preparing, buffering or pausing
     * a player not set to play does not open a view.
     */
    private void fireStartIfAutoplay() {
        PlayerControllerContext player = getPlayer();
        if (player != null && player.player.isPlayWhenReady()) {
            fireStart();
        }
    }


    /**
     * Selects which content option maybeSetContentValue compares and writes.
     */
    private enum OptionsKey {
        ContentLanguage,
        ContentSubtitles
    }

    /**
     * Label and DRM name getters return the configured analytics setting via
     * StringUtils.valueOrDefault, or the literal shown as the default.
     */
    private static String getDisabledSubtitleLabel() {
        return StringUtils.valueOrDefault(PlayerSDK.ANALYTICS_SETTINGS.disabledSubtitleLabel, "Disabled");
    }

    private static String getDisabledAudioLabel() {
        return StringUtils.valueOrDefault(PlayerSDK.ANALYTICS_SETTINGS.disabledAudioLabel, "Disabled");
    }

    private static String getWidevineDrmName() {
        return StringUtils.valueOrDefault(PlayerSDK.ANALYTICS_SETTINGS.drmNameWidevine, "Widevine");
    }

    private static String getPlayreadyDrmName() {
        return StringUtils.valueOrDefault(PlayerSDK.ANALYTICS_SETTINGS.drmNamePlayready, "PlayReady");
    }

    private static String getClearkeyDrmName() {
        return StringUtils.valueOrDefault(PlayerSDK.ANALYTICS_SETTINGS.drmNameClearkey, "ClearKey");
    }
}
