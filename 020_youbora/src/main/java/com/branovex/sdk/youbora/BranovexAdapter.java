/*
 * Feeds Youbora's player adapter from a PlayerController. Listener objects registered on the
 * controller capture bitrates, codecs, throughput, dropped frames, downloaded bytes and the last
 * media URI into fields. The overridden getters answer from those fields or from the controller,
 * and fall back to the superclass defaults when neither has a usable value. Controller states pass
 * through reportPlayerState, which turns them into the library's start, join, buffer, seek, pause,
 * resume and stop events. reset clears the captured fields: the constructor runs it before
 * registering listeners, and the Finished state runs it after stopping the view.
 */
package com.branovex.sdk.youbora;

import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.AbstractVideoRendererListener;
import com.branovex.android.player.FormatChangeListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;
import com.npaw.youbora.lib6.YouboraUtil;
import com.npaw.youbora.lib6.adapter.PlayerAdapter;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class BranovexAdapter extends PlayerAdapter<PlayerController> {
    private static final String TAG="BranovexAdapter";
    /**
     * When false, onError drops severity-1 errors instead of forwarding them through fireError.
     */
    private final boolean reportWarnings;
    private BranovexAdapter.StreamListener streamListener;
    private BranovexAdapter.PlayerListener playerListener;
    private BranovexAdapter.VideoRendererListener videoRendererListener;
    private BranovexAdapter.TrackSelectionListener trackSelectionListener;
    /**
     * Set by each video format change. getBitrate prefers it over the audio bitrate when it is
     * positive.
     */
    private Long currentVideoBitrate;
    private Long currentAudioBitrate;
    /**
     * Bits per second from the most recent qualifying media load, as computed in onLoadCompleted.
     */
    private Long currentThroughputBps;
    /**
     * Running sum of the dropped-frame batches reported by the renderer since the last reset.
     */
    private int droppedFrames;
    /**
     * Sum of bytesLoaded over every completed load of any type since the last reset.
     */
    private long totalDownloadedBytes;
    private String currentVideoCodec;
    private String currentAudioCodec;
    /**
     * URI of the most recent media or initialization load. getUrlToParse prefers it over the
     * library's own value.
     */
    private String lastMediaUri;

    /**
     * reset runs before registerListeners, so the fields hold their defaults before any callback
     * can change them.
     */
    public BranovexAdapter(PlayerController player, boolean reportWarnings) {
        super(player);
        this.reportWarnings = reportWarnings;
        reset();
        registerListeners();
    }

    /**
     * Each listener is created and added only while its field is null, so a repeated call
     * registers nothing twice. Without a player, nothing is registered and the fields stay null.
     * One StreamListener object serves as both the streaming-event listener and the format-change
     * listener.
     */
    @Override
    public void registerListeners() {
        super.registerListeners();

        PlayerController player = getPlayer();

        if (player != null) {
            if (streamListener == null) {
                streamListener = new StreamListener();
                player.addStreamingEventListener(streamListener);
                player.addFormatChangeListener(streamListener);
            }

            if (playerListener == null) {
                playerListener = new PlayerListener();
                player.addPlayerListener(playerListener);
            }

            if (videoRendererListener == null) {
                videoRendererListener = new VideoRendererListener();
                player.addVideoRendererListener(videoRendererListener);
            }

            if (trackSelectionListener == null) {
                trackSelectionListener = new TrackSelectionListener();
                player.addTrackSelectionListener(trackSelectionListener);
            }
        }
    }

    /**
     * Each listener is removed and its field nulled, so a later registerListeners creates fresh
     * ones. If the player is already null, nothing is removed and the fields keep their old
     * listeners.
     */
    @Override
    public void unregisterListeners() {
        super.unregisterListeners();

        if (getPlayer() != null) {
            if (streamListener != null) {
                getPlayer().removeStreamingEventListener(streamListener);
                getPlayer().removeFormatChangeListener(streamListener);
                streamListener = null;
            }
            if (playerListener != null) {
                getPlayer().removePlayerListener(playerListener);
                playerListener = null;
            }
            if (videoRendererListener != null) {
                getPlayer().removeVideoRendererListener(videoRendererListener);
                videoRendererListener = null;
            }
            if (trackSelectionListener != null) {
                getPlayer().removeTrackSelectionListener(trackSelectionListener);
                trackSelectionListener = null;
            }
        }
    }

    /**
     * The video bitrate wins when positive, then the audio bitrate. For example, video 0 and audio
     * 128000 returns 128000. A null or non-positive value in both falls through to the superclass.
     */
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

    /**
     * Live content reports -1. Otherwise the controller's duration is treated as microseconds and
     * truncated to whole seconds, so 90500000 gives 90.0. A negative duration uses the superclass
     * value.
     */
    @Override
    public Double getDuration() {
        if (getPlayer() != null) {

            if (getIsLive()) {
                return (Double) (-1d);
            }

            long durationUs = getPlayer().getDuration();

            if (durationUs >= 0) {
                return (double)TimeUnit.SECONDS.convert(durationUs, TimeUnit.MICROSECONDS);
            }
        }

        return super.getDuration();
    }


    @Override
    public String getResource() {
        if (getPlayer() != null) {
            String playerPath = getPlayer().getPath();
            if (playerPath != null) {
                return playerPath;
            }
        }

        return super.getResource();
    }

    /**
     * For non-live content, the controller position is treated as microseconds and truncated to
     * whole seconds, so 12999999 gives 12.0. Live content, or no controller, uses the superclass
     * playhead.
     */
    @Override
    public Double getPlayhead() {
        PlayerController controller = getPlayer();
        if (controller != null && !getPlayer().isLive()) {
            long position = controller.getPosition();
            return (double)TimeUnit.SECONDS.convert(position, TimeUnit.MICROSECONDS);
        }
        else
            return super.getPlayhead();
    }

    @Override
    public Boolean getIsLive() {
        if (getPlayer() != null) {
            return getPlayer().isLive();
        }
        return super.getIsLive();
    }

    public String getPlayerVersion() {
        return "4.2.81-beta";
    }

    /**
     * Only a positive measured throughput is reported. Until a qualifying media load completes,
     * the field holds the superclass default that reset stored.
     */
    @Override
    public Long getThroughput() {
        if (currentThroughputBps != null && currentThroughputBps > 0) {
            return currentThroughputBps;
        }
        return super.getThroughput();
    }

    /**
     * Built from the width, height and bitrate of the controller's currently selected video
     * quality. With no selected quality, the superclass value is used.
     */
    @Override
    public String getRendition() {
        if (getPlayer() != null) {
            VideoTrackQuality videoTrackQuality = getPlayer().getVideoQuality();
            if (videoTrackQuality != null) {
                return YouboraUtil.buildRenditionString(videoTrackQuality.getWidth(), videoTrackQuality.getHeight(), videoTrackQuality.getBitrate());
            }
        }

        return super.getRendition();
    }

    @Override
    public Double getFramesPerSecond() {
        if (getPlayer() != null) {
            VideoTrackQuality videoTrackQuality = getPlayer().getVideoQuality();
            // Format.NO_VALUE marks an unknown frame rate, which falls back to the superclass
            // value.
            if (videoTrackQuality != null && videoTrackQuality.getFrameRate() != Format.NO_VALUE) {
                return (double) videoTrackQuality.getFrameRate();
            }
        }

        return super.getFramesPerSecond();
    }

    /**
     * The Pausing state reports 0 whatever speed is set. Every other state, buffering included,
     * reports the controller's speed.
     */
    @Override
    public double getPlayrate() {
        if (getPlayer() != null) {
            PlayerController.State playerState = getPlayer().getPlayerState();
            if (playerState == PlayerController.State.Pausing) {
                return (double)0;
            } else {
                return getPlayer().getSpeed();
            }
        }

        return super.getPlayrate();
    }

    @Override
    public Integer getDroppedFrames() {
        // A count of zero defers to the superclass, so a number is reported only after at least
        // one frame was dropped.
        if (droppedFrames > 0) {
            return droppedFrames;
        }

        return super.getDroppedFrames();
    }

    public Long getTotalBytes() {
        return totalDownloadedBytes;
    }

    @Override
    public String getUrlToParse() {
        if (lastMediaUri == null) {
            return super.getUrlToParse();
        }

        return lastMediaUri;
    }

    /**
     * Both the live edge and the position in the period are treated as microseconds, and their
     * difference is divided by 1000. For example, edge 5000000 and position 2000000 gives 3000.0.
     * C.TIME_UNSET from the controller falls back to the superclass.
     */
    @Override
    public Double getLatency() {
        if (getPlayer() != null) {
            long liveEdgeUs = getPlayer().getLiveEdgeUs(false);
            if (liveEdgeUs != C.TIME_UNSET) {
                long positionUs = getPlayer().getPositionInPeriod();
                return (liveEdgeUs - positionUs) / 1000.0;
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

    @NonNull
    public String getVersion() {
        return "6.8.3-" + getPlayerVersion() + "-branoVex";
    }

    /**
     * Bitrates and throughput are seeded with the superclass defaults rather than null. The
     * counters return to zero, and the codecs and URI are cleared.
     */
    void reset() {
        currentVideoBitrate = super.getBitrate();
        currentAudioBitrate = super.getBitrate();
        currentThroughputBps = super.getThroughput();
        droppedFrames = 0;
        totalDownloadedBytes = 0;
        currentAudioCodec = null;
        currentVideoCodec = null;
        lastMediaUri = null;
    }

    /**
     * Runs just before the start event. DRM is filled only if no value was set and one can be
     * detected. Subtitles and language become Disabled only if still unset, so values supplied by
     * the caller or by earlier track callbacks are kept.
     */
    @Override
    public void fireStart(@NonNull Map<String, String> params) {
        Options options = getPlugin().getOptions();
        if (options.getContentDrm() == null) {
            String drm = getDrm();
            if (drm != null) {
                Log.d(TAG, "Setting drm: " + drm);
                options.setContentDrm(drm);
            }
        }
        if (options.getContentSubtitles() == null) {
            options.setContentSubtitles(TRACK_DISABLED);
        }
        if (options.getContentLanguage() == null) {
            options.setContentLanguage(TRACK_DISABLED);
        }
        super.fireStart(params);
    }

    /**
     * Names written to the content DRM option, one for each of the four mapped schemes.
     */
    private static final String DRM_NAME_WIDEVINE = "Widevine";
    private static final String DRM_NAME_PLAYREADY = "PlayReady";
    private static final String DRM_NAME_OMA = "OMA";
    private static final String DRM_NAME_CLEARKEY = "ClearKey";

    /**
     * Takes the scheme from the selected video quality. If none is selected, it uses the first
     * quality in the list. If there are no qualities, it uses the resolved DRM of the player
     * configuration. A scheme outside the four mapped cases, or none found, yields null.
     */
    @Nullable
    private String getDrm() {
        PlayerController controller = getPlayer();
        if (controller == null) {
            return null;
        }
        String drm = null;
        VideoTrackQuality videoQuality = controller.getVideoQuality();
        // With no selected quality, the first entry of the quality list is used. An empty list
        // leaves it null, which sends the lookup to the player configuration.
        if (videoQuality == null) {
            List<VideoTrackQuality> videoQualities = controller.getVideoQualities();
            if (!videoQualities.isEmpty()) {
                videoQuality = videoQualities.get(0);
            }
        }
        Drm origin;
        if (videoQuality != null) {
            origin = videoQuality.getDrm();
        } else {
            PlayerConfig playerConfig = controller.getPlayerConfig();
            if (playerConfig == null) {
                return null;
            }
            DrmConfiguration drmConfiguration = playerConfig.drmConfiguration;
            origin = drmConfiguration != null ? drmConfiguration.resolvedDrm() : null;
        }
        if (origin != null) {
            switch (origin) {
                case Widevine:
                    drm = DRM_NAME_WIDEVINE;
                    break;
                case Playready:
                    drm = DRM_NAME_PLAYREADY;
                    break;
                case Oma:
                    drm = DRM_NAME_OMA;
                    break;
                case Clearkey:
                    drm = DRM_NAME_CLEARKEY;
                    break;
            }
        }
        return drm;
    }

    /**
     * Reported for subtitles or language when no track is selected, and used as the default for
     * both at start.
     */
    private static final String TRACK_DISABLED = "Disabled";

    /**
     * Selects which of the two content options maybeSetContentValue writes.
     */
    private enum OptionsKey {
        ContentLanguage,
        ContentSubtitles,
    }

    /**
     * Writes the language or subtitle option only when the new value differs, using a null-aware
     * comparison, and then pushes the options back to the plugin. Without a plugin or options, or
     * when the value is unchanged, setOptions is not called.
     */
    private void maybeSetContentValue(@NonNull OptionsKey key, @Nullable String value) {
        Plugin plugin = getPlugin();
        if (plugin == null) {
            return;
        }
        Options options = plugin.getOptions();
        if (options == null) {
            return;
        }

        if (key == OptionsKey.ContentLanguage) {
            if (Util.areEqual(options.getContentLanguage(), value)) {
                return;
            }
            options.setContentLanguage(value);
        } else if (key == OptionsKey.ContentSubtitles) {
            if (Util.areEqual(options.getContentSubtitles(), value)) {
                return;
            }
            options.setContentSubtitles(value);
        }

        plugin.setOptions(options);
    }

    class VideoRendererListener extends AbstractVideoRendererListener {
        public VideoRendererListener() {
        }

        public void onRenderedFirstFrame(Surface surface) {
            Log.d(TAG, "onRenderedFirstFrame");
        }

        /**
         * Each batch is added to the running total, so batches of 3 and 5 give 8 until the next
         * reset.
         */
        public void onDroppedFrames(int droppedFrames, long totalDroppedTime) {
            Log.d(TAG, "onDroppedFrames: " + droppedFrames);
            BranovexAdapter.this.droppedFrames += droppedFrames;
        }
    }

    class TrackSelectionListener implements com.branovex.android.player.TrackSelectionListener {
        public void onVideoQualitySelectionChanged(@NonNull VideoTrackQuality videoTrackQuality, int videoProtocolCtx, @Nullable String description, long buffered, long estimatedBandwidth) { }

        public void onVideoTrackChanged(@Nullable VideoTrack videoTrack) { }

        public void onAudioTrackChanged(@Nullable AudioTrack audioTrack) {
            // The audio language is otherwise taken from the formats passed to onAudioFormatChange
            if (audioTrack == null) {
                maybeSetContentValue(OptionsKey.ContentLanguage, TRACK_DISABLED);
            }
        }

        /**
         * A null track is reported as Disabled. Otherwise the track's label becomes the subtitle
         * option.
         */
        public void onSubtitleTrackChanged(@Nullable SubtitleTrack subtitleTrack) {
            String subtitleLabel;
            if (subtitleTrack == null) {
                subtitleLabel = TRACK_DISABLED;
            } else {
                subtitleLabel = subtitleTrack.getLabel();
            }
            maybeSetContentValue(OptionsKey.ContentSubtitles, subtitleLabel);
        }
    }

    class StreamListener extends AbstractStreamingEventListener implements FormatChangeListener {
        public StreamListener() {
        }

        public void onVideoFormatChange(@NonNull Format format, int trackGroupIndex, long time, @Nullable VideoTrackQuality videoTrackQuality) {
            Log.d(TAG, "onVideoFormatChange");
            if (format.width == 0 && format.height == 0) {
                // Without video dimensions fall back to the default bitrate
                BranovexAdapter.this.currentVideoBitrate = BranovexAdapter.super.getBitrate();
            } else {
                BranovexAdapter.this.currentVideoBitrate = (long) format.bitrate;
            }
            // The codec is recorded even when the dimensions were missing and the bitrate fell
            // back.
            BranovexAdapter.this.currentVideoCodec = format.codecs;
        }

        public void onAudioFormatChange(@NonNull Format format, int trackGroupIndex, long time) {
            Log.d(TAG, "onAudioFormatChange");
            BranovexAdapter.this.currentAudioBitrate = (long) format.bitrate;
            BranovexAdapter.this.currentAudioCodec = format.codecs;
            // The language comes from wrapping the new format in an AudioTrack, so every audio
            // format change can update the content language option.
            maybeSetContentValue(OptionsKey.ContentLanguage, new AudioTrack(-1L, format).getLanguage());
        }

        public void onSubtitleFormatChange(@NonNull Format format, int trackGroupIndex, long time) { }

        /**
         * Each finished load can update the throughput and the last media URI, and it always adds
         * to the byte total.
         */
        public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, @Nullable Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int segmentIndex, int bandwidthHint, Map<String, List<String>> responseHeaders) {
            // Throughput uses only media loads of the default track type with a positive duration,
            // which also avoids dividing by zero. For example, 500000 bytes in 400 ms gives
            // 500000*8/0.4 = 10000000 bits per second.
            if ((trackType == C.TRACK_TYPE_DEFAULT)
                    && (dataType == com.google.android.exoplayer2.C.DATA_TYPE_MEDIA)
                    && (loadDurationMs > 0)) {
                double loadDurationSec = (double) loadDurationMs / 1000;
                BranovexAdapter.this.currentThroughputBps = (long) ((bytesLoaded * 8) / loadDurationSec);
            }
            // Both media segments and initialization loads update the URI, so it follows whichever
            // of them finished last.
            if (((dataType == com.google.android.exoplayer2.C.DATA_TYPE_MEDIA) || (dataType == com.google.android.exoplayer2.C.DATA_TYPE_MEDIA_INITIALIZATION)) && (dataSpec.uri != null)) {
                BranovexAdapter.this.lastMediaUri = dataSpec.uri.toString();
            }
            BranovexAdapter.this.totalDownloadedBytes += bytesLoaded;
        }
    }

    class PlayerListener extends AbstractPlayerListener {
        public PlayerListener() {
        }

        public void onFatalErrorOccurred(@NonNull BranovexPlayerException e) {
            Log.d(TAG, "onFatalErrorOccurred: " + e);
            // Only severity 2 counts as fatal here, and types 20 and 21 are dropped. The numeric
            // type becomes the error code, and its type string becomes the message.
            if (e.getSeverity() != 2) {
                return;
            }
            if ((e.getType() == 21)
                    || (e.getType() == 20)) {
                return;
            }
            String errorCode = Integer.toString(e.getType());
            String errorMessage = BranovexPlayerException.typeString(e.getType());
            BranovexAdapter.this.fireFatalError(errorCode, errorMessage, e.getCauseMessage(), e);
        }

        public void onError(@NonNull BranovexPlayerException e) {
            Log.d(TAG, "onError: " + e);
            // Only severity 1 is handled, and it is forwarded only when reportWarnings is set,
            // using the same code and message scheme as fatal errors.
            if (e.getSeverity() != 1) {
                return;
            }
            if (reportWarnings) {
                String errorCode = Integer.toString(e.getType());
                String errorMessage = BranovexPlayerException.typeString(e.getType());
                BranovexAdapter.this.fireError(errorCode, errorMessage, e.getCauseMessage(), e);
            }
        }

        public void onStateChanged(@NonNull PlayerController.State playbackState) {
            BranovexAdapter.this.reportPlayerState(playbackState);
        }

        public void onPlaybackPositionChanged(long playbackPositionMs) {
            // fireJoin is called on every position update, not only when the Playing state
            // arrives.
            fireJoin();
        }

        public void onSeekTo(long newPosition) { }
    }

    /**
     * Preparing, Buffering and Pausing start the view only when play-when-ready is set. Playing
     * always starts and joins, closes any open seek and buffer, then resumes. Pausing closes the
     * seek and buffer before pausing. Finished stops the view and clears the captured fields for
     * the next one. Idle fires nothing.
     */
    public void reportPlayerState(PlayerController.State playbackState) {
        Log.d(TAG, "onStateChanged: " + playbackState);
        switch (playbackState) {
            case Idle:
                break;
            case Preparing:
                fireStartIfAutoplay();
                break;
            case Buffering:
                fireStartIfAutoplay();
                fireBufferBegin();
                break;
            case Playing:
                fireStart();
                fireJoin();
                fireSeekEnd();
                fireBufferEnd();
                fireResume();
                break;
            case Pausing:
                fireStartIfAutoplay();
                fireSeekEnd();
                fireBufferEnd();
                firePause();
                break;
            case Finished:
                fireStop();
                // The stop is fired before the bitrates, counters and URI are cleared.
                reset();
                break;
        }
    }

    /**
     * Initializes the plugin and starts the view only when the player will play once ready. It is
     * used by the states that come before actual playback.
     */
    private void fireStartIfAutoplay() {
        if (getPlayer().isPlayWhenReady()) {
            getPlugin().fireInit();
            fireStart();
        }
    }
}
