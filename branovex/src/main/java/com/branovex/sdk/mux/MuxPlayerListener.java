/*
 * Bridges branovex player callbacks into Mux analytics. Player state, streaming, timeline, format
 * and playlist callbacks are turned into Mux playback events, and every event is posted to the Mux
 * handler, so muxStats receives them on one thread in the order they were posted. muxStats also
 * polls this object for player data. Those queries run on the controller's player looper through
 * playerHandler and fall back to defaults when no controller is attached. A set of flags records
 * the seek, rebuffer and play progress of the current view, and each new view clears them through
 * reset or resetPlaybackStateFlags.
 */
package com.branovex.sdk.mux;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.FormatChangeListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.StreamingEventListener;
import com.branovex.android.player.TimelineListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.utils.DataUtils;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.utils.HandlerRunner;
import com.branovex.utils.TimeUtils;
import com.mux.stats.sdk.core.CustomOptions;
import com.mux.stats.sdk.core.events.EventBus;
import com.mux.stats.sdk.core.events.IEvent;
import com.mux.stats.sdk.core.events.InternalErrorEvent;
import com.mux.stats.sdk.core.events.playback.AdBreakEndEvent;
import com.mux.stats.sdk.core.events.playback.AdBreakStartEvent;
import com.mux.stats.sdk.core.events.playback.AdEndedEvent;
import com.mux.stats.sdk.core.events.playback.AdPauseEvent;
import com.mux.stats.sdk.core.events.playback.AdPlayEvent;
import com.mux.stats.sdk.core.events.playback.AdPlayingEvent;
import com.mux.stats.sdk.core.events.playback.EndedEvent;
import com.mux.stats.sdk.core.events.playback.PauseEvent;
import com.mux.stats.sdk.core.events.playback.PlayEvent;
import com.mux.stats.sdk.core.events.playback.PlaybackEvent;
import com.mux.stats.sdk.core.events.playback.PlayingEvent;
import com.mux.stats.sdk.core.events.playback.RebufferEndEvent;
import com.mux.stats.sdk.core.events.playback.RebufferStartEvent;
import com.mux.stats.sdk.core.events.playback.RenditionChangeEvent;
import com.mux.stats.sdk.core.events.playback.RequestBandwidthEvent;
import com.mux.stats.sdk.core.events.playback.RequestCanceled;
import com.mux.stats.sdk.core.events.playback.RequestCompleted;
import com.mux.stats.sdk.core.events.playback.RequestFailed;
import com.mux.stats.sdk.core.events.playback.SeekedEvent;
import com.mux.stats.sdk.core.events.playback.SeekingEvent;
import com.mux.stats.sdk.core.model.BandwidthMetricData;
import com.mux.stats.sdk.core.model.CustomerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;
import com.mux.stats.sdk.core.model.PlayerData;
import com.mux.stats.sdk.core.model.ViewData;
import com.mux.stats.sdk.muxstats.IPlayerListener;
import com.mux.stats.sdk.muxstats.MuxErrorException;
import com.mux.stats.sdk.muxstats.MuxStats;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/* package */ class MuxPlayerListener extends EventBus implements IPlayerListener, PlayerListener, StreamingEventListener, TimelineListener, FormatChangeListener, SingleControllerPlaylist.PlaylistListener {

    /**
     * Separates the player's error message from the JSON error data in the extra info built by
     * dispatchError, for example "msg branovex-error-data:{...}".
     */
    public static final String ERROR_MARKER = "branovex-error-data";

    // Marker for an unset time value
    private static final long TIME_UNSET = -9223372036854775807L;

    /**
     * Created in the constructor with this object as its data source, and added as a listener of
     * this event bus, so events posted through postDispatch reach it.
     */
    private final MuxStats muxStats;
    /**
     * Stays true until the first Buffering state of a view, so the initial load is not reported as
     * a rebuffer.
     */
    private boolean isFirstBuffering;
    /**
     * Set when a RebufferStartEvent is sent, and cleared when the matching RebufferEndEvent goes
     * out.
     */
    private boolean buffering;
    /**
     * Makes sure PlayEvent is sent once per view and PauseEvent only after it; set by Preparing
     * with autoPlay, by the first Playing state, or by a replayed state after an item change.
     */
    private boolean playSent;
    /**
     * Seek target in milliseconds while a seek is pending, otherwise TIME_UNSET. While it is set,
     * position and buffering queries report the seek instead of live values.
     */
    private long seekingPositionMs;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis at the last load start, used as both
     * request start and response start; TIME_UNSET between loads.
     */
    private long currentLoadStartTime;
    /**
     * Factor from view pixels to physical display pixels, computed once in the constructor from
     * the controller's context.
     */
    private final float screenSizeRatio;

    /**
     * Player being observed; null after release. All listener registration goes through
     * setPlayerController.
     */
    @Nullable
    private PlayerController controller;

    /**
     * Thread on which all Mux events and muxStats calls are run.
     */
    @NonNull
    private final Handler muxHandler;

    /**
     * Runs queries on the controller's player looper and returns the supplied default if none can
     * be made; it is rebuilt whenever the controller changes.
     */
    @Nullable
    private HandlerRunner playerHandler;
    /**
     * Config of the current item. It decides whether Preparing implies autoplay and whether an
     * item change starts a new view.
     */
    @Nullable
    private PlayerConfig playerConfig;


    /**
     * Window of the current period, reused between updates; gives windowStartTimeMs for program
     * time and manifest time.
     */
    private Timeline.Window currentWindow;
    /**
     * Latest timeline, needed by onPeriodChanged to look up a window by its index.
     */
    private Timeline currentTimeline;


    /**
     * The screen ratio is read before the controller is attached because it only needs the
     * context. setPlayerController registers this object on all the controller's listener
     * interfaces and builds playerHandler.
     */
    MuxPlayerListener(@NonNull Handler muxHandler, @NonNull PlayerController controller, @NonNull CustomerData customerData, @Nullable CustomOptions customOptions) {
        this.muxHandler = muxHandler;
        this.screenSizeRatio = getScreenSizeRatio(controller.getContext());
        reset();
        setPlayerController(controller);
        if (customOptions == null) {
            this.muxStats = new MuxStats(this, "BranovexPlayer", customerData);
        } else {
            this.muxStats = new MuxStats(this, "BranovexPlayer", customerData, customOptions);
        }
        addListener(muxStats);
    }

    /**
     * Clears only the per-view playback progress. onItemChange uses this on its own, while reset
     * also drops load, config and timeline state.
     */
    private void resetPlaybackStateFlags() {
        isFirstBuffering = true;
        buffering = false;
        playSent = false;
        seekingPositionMs = TIME_UNSET;
    }

    /**
     * Full reset for a new view or a new controller; fireEnd and setPlayerController both call it.
     */
    void reset() {
        resetPlaybackStateFlags();

        currentLoadStartTime = TIME_UNSET;
        playerConfig = null;
        currentWindow = null;
        currentTimeline = null;
    }

    // IPlayerData

    public long getCurrentPosition() {
        // The controller reports microseconds, which are converted to milliseconds. Without a
        // controller or handler the result is 0.
        if (seekingPositionMs != TIME_UNSET) {
            return seekingPositionMs; // report the seek target until the seek completes
        }
        long position = 0;
        if (controller != null && playerHandler != null) {
            position = TimeUtils.us2ms(playerHandler.run(controller::getPosition,  position));
        }
        return position;
    }

    public String getMimeType() {
        // -1 marks an unknown content type. The config's contentType is preferred, the path is
        // guessed from only when the config gives -1 or is missing, and null is returned if both
        // fail.
        int format = -1;
        if (controller != null && playerHandler != null) {
            final PlayerConfig cfg = playerHandler.runNullable(controller::getPlayerConfig, null);
            if (cfg != null) {
                format = cfg.contentType;
            }
            if (format == -1) {
                final String path = controller.getPath();
                if (path != null) {
                    format = PlayerConfig.guessFormat(path);
                }
            }
        }
        if (format == -1) {
            return null;
        }
        return SdkConsts.contentTypeToMimeType(format);
    }

    public Integer getSourceWidth() {
        // Dimensions, bitrate and frame rate come from the controller's current video quality;
        // zero or negative values are reported as null, meaning unknown.
        VideoTrackQuality videoQuality = getCurrentVideoQuality();
        return videoQuality == null ? null : intIfPositive(videoQuality.getWidth());
    }

    public Integer getSourceHeight() {
        VideoTrackQuality videoQuality = getCurrentVideoQuality();
        return videoQuality == null ? null : intIfPositive(videoQuality.getHeight());
    }

    public Integer getSourceAdvertisedBitrate() {
        VideoTrackQuality videoQuality = getCurrentVideoQuality();
        return videoQuality == null ? null : intIfPositive(videoQuality.getBitrate());
    }

    public Float getSourceAdvertisedFramerate() {
        VideoTrackQuality videoQuality = getCurrentVideoQuality();
        return videoQuality == null ? null : floatIfPositive(videoQuality.getFrameRate());
    }

    public Long getSourceDuration() {
        if (controller != null && playerHandler != null) {
            // -1 is both the fallback when the query cannot run and the unknown-duration marker,
            // and either case maps to null; other values are microseconds converted to
            // milliseconds.
            long duration = playerHandler.run(controller::getDuration, -1L);
            if (duration == -1L) {
                return null;
            }
            return TimeUtils.us2ms(duration);
        }
        return null;
    }

    @Nullable
    public String getSourceCodec() {
        // An empty codecs string is reported as null.
        VideoTrackQuality videoQuality = getCurrentVideoQuality();
        return videoQuality == null ? null : stringIfNotEmpty(videoQuality.getCodecs());
    }

    public boolean isPaused() {
        // Read directly from the controller on the calling thread, not through playerHandler.
        return controller != null && controller.getPlayerState() == PlayerController.State.Pausing;
    }

    public boolean isBuffering() {
        // A pending seek counts as buffering even if the player has moved to another state.
        if (seekingPositionMs != TIME_UNSET) {
            return true;
        }
        return controller != null && controller.getPlayerState() == PlayerController.State.Buffering;
    }

    public int getPlayerViewWidth() {
        if (controller != null && controller.getPlayerView() != null) {
            // Scaled to physical pixels, for example a 540 pixel wide view with a ratio of 2.0
            // gives 1080. Without a player view the result is -1.
            return (int) (controller.getPlayerView().getVideoView().getWidth() * screenSizeRatio);
        }
        return -1;
    }

    public int getPlayerViewHeight() {
        if (controller != null && controller.getPlayerView() != null) {
            return (int) (controller.getPlayerView().getVideoView().getHeight() * screenSizeRatio);
        }
        return -1;
    }

    public Long getPlayerProgramTime() {
        if (currentWindow != null && controller != null && playerHandler != null) {
            // Program time is the window start plus the playhead, for example 1,700,000,000,000 ms
            // plus 5,000 ms of position. It is -1 when no window is known.
            return currentWindow.windowStartTimeMs + TimeUtils.us2ms(playerHandler.run(controller::getPosition, 0L));
        }
        return -1L;
    }

    public Long getPlayerManifestNewestTime() {
        // Only live streams report the window start as the newest manifest time; VOD and missing
        // windows give -1.
        if (currentWindow != null && controller != null && playerHandler != null && playerHandler.run(controller::isLive, false)) {
            return currentWindow.windowStartTimeMs;
        }
        return -1L;
    }

    public Long getVideoHoldback() {
        return null; // not supported
    }

    public Long getVideoPartHoldback() {
        return null; // not supported
    }

    public Long getVideoPartTargetDuration() {
        return null; // not supported
    }

    public Long getVideoTargetDuration() {
        return null; // not supported
    }

    // PlayerListener

    public void onFatalErrorOccurred(@NonNull BranovexPlayerException error) {
        // Only fatal errors reach Mux; non-fatal ones in onError are ignored.
        dispatchError(error);
    }

    @Override
    public void onError(@NonNull BranovexPlayerException error) {
    }

    private void dispatchError(@NonNull BranovexPlayerException error) {
        // The error data bundle is serialized to JSON and appended after ERROR_MARKER, so Mux
        // receives the message and the data in one string with the error type as code.
        String jsonData = DataUtils.bundleToJSON(error.getErrorData()).toString();
        String extraInfo = error.getMessage() + " " + ERROR_MARKER + ":" + jsonData;
        MuxErrorException e = new MuxErrorException(error.getType(), extraInfo);
        InternalErrorEvent errorEvent = new InternalErrorEvent(e.getCode(), e.getMessage());
        postDispatch(errorEvent);
    }

    public void onStateChanged(@NonNull PlayerController.State state) {
        // Maps player states to Mux events. Seek and rebuffer windows are closed when playback
        // resumes or pauses.
        switch (state) {
            case Buffering:
                // Buffering during a seek is reported as seeking at the seek target, not as a
                // rebuffer.
                if (seekingPositionMs == TIME_UNSET) {
                    if (isFirstBuffering) {
                        isFirstBuffering = false;
                    } else {
                        buffering = true;
                        postDispatch(new RebufferStartEvent(null));
                    }
                } else {
                    PlayerData playerData = new PlayerData();
                    playerData.setPlayerPlayheadTime(seekingPositionMs);
                    postDispatch(new SeekingEvent(playerData));
                }
                break;
            case Playing:
                // Seeked or RebufferEnd must go out before play or playing so Mux closes the seek
                // or stall first.
                maybeSendSeekedOrBuffered();
                if (!playSent) {
                    playSent = true;
                    postDispatch(new PlayEvent(null));
                }
                // Ad playback is reported with ad events so it is kept apart from content playing
                // time.
                if (isPlayingAd()) {
                    postDispatch(new AdPlayingEvent(null));
                } else {
                    postDispatch(new PlayingEvent(null));
                }
                break;
            case Pausing:
                maybeSendSeekedOrBuffered();
                // A pause before any play event belongs to no started playback and is dropped.
                if (playSent) {
                    if (isPlayingAd()) {
                        postDispatch(new AdPauseEvent(null));
                    } else {
                        postDispatch(new PauseEvent(null));
                    }
                }
                break;
            case Preparing:
                // With autoplay, play intent is reported as soon as preparation starts; playSent
                // then stops Playing from sending a second PlayEvent.
                if (playerConfig != null && playerConfig.autoPlay) {
                    playSent = true;
                    postDispatch(new PlayEvent(null));
                }
                break;
            case Finished:
                // Playlists end a view only when the whole playlist ends, not at each item's
                // Finished state.
                if (!(controller instanceof SingleControllerPlaylist)) {
                    // playlists will use onPlaylistEnded
                    fireEnd();
                }
                break;
        }
    }

    private void  fireEnd() {
        // Ends the current view with a pause and an ended event, then resets the state
        postDispatch(new PauseEvent(null));
        postDispatch(new EndedEvent(null));
        // Flush is posted after the ended event so it runs once both events reached muxStats; the
        // reset then starts the next view with fresh flags and no config, window or timeline.
        muxHandler.post(muxStats::flush);
        reset();
    }

    /**
     * newPosition is in microseconds and is stored in milliseconds, for example 12,000,000 becomes
     * 12,000.
     */
    void seekStart(long newPosition) {
        if (playSent) {
            seekingPositionMs = TimeUtils.us2ms(newPosition);
            postDispatch(new SeekingEvent(null));
        } else {
            // No seek target is stored here, so no SeekingEvent or SeekedEvent is produced for
            // this seek.
            isFirstBuffering = false; // we are seeking the initial position, its not a buffering, but a seek
        }
    }

    private void maybeSendSeekedOrBuffered() {
        // At most one closing event per call, and a finished seek wins; a rebuffer flag set before
        // the seek is closed on a later Playing or Pausing call.
        if (seekingPositionMs != TIME_UNSET) {
            seekingPositionMs = TIME_UNSET;
            postDispatch(new SeekedEvent(null));
        } else if (buffering) {
            buffering = false;
            postDispatch(new RebufferEndEvent(null));
        }
    }

    public void onSeekTo(long newPosition) {
    }

    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {

    }

    public void onVideoFormatChange(@NonNull Format format, int trigger, long mediaTimeMs, @Nullable VideoTrackQuality videoTrackQuality) {
        // Rendition changes are skipped during ads and whenever the current quality has no
        // positive bitrate, so Mux never gets a rendition without advertised bitrate data.
        if (isPlayingAd() || videoTrackQuality == null || getSourceAdvertisedBitrate() == null) {
            return;
        }

        PlayerData playerData = null;
        // A negative media time means unknown, and the event is then sent without a playhead.
        if (mediaTimeMs >= 0) {
            playerData = new PlayerData();
            playerData.setPlayerPlayheadTime(mediaTimeMs);
        }

        // The rendition details are taken from the current video quality (getCurrentVideoQuality)
        postDispatch(new RenditionChangeEvent(playerData));
    }

    public void onAudioFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {

    }

    public void onSubtitleFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {

    }

    public void onSeekRangeChanged(long startTimeMs, long endTimeMs) {
    }

    public void onPlaybackPositionChanged(long playbackPositionMs) {
    }

    //
    // Unused, but need to be defined
    //
    public void onDisplayChanged(DisplayInfo displayInfo, boolean canPlay) {
    }

    public void onDurationChanged(long durationUs) {
    }

    public void onSpeedChanged(float speed) {
    }

    public void onPlayerModelChanged() {
    }

    public void onVideoKeyStatusChanged(List<VideoTrackQuality> trackList) {
    }

    public void onFullyBuffered() {
    }

    // StreamingEventListener

    public void onLoadStarted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
        // The start time is stored before the common data is built, so this event and the later
        // completion or error share the same request start.
        currentLoadStartTime = System.currentTimeMillis();
        BandwidthMetricData loadData = createCommonNetworkData(dataSpec, dataType, trackType);
        if (!isPlayingAd()) {
            dispatch(new RequestBandwidthEvent(null), loadData);
        }
    }

    public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
        BandwidthMetricData loadData = createCommonNetworkData(dataSpec, dataType, trackType);
        loadData.setRequestBytesLoaded(bytesLoaded);
        // Overwrites the zero response end that createCommonNetworkData sets, using the wall clock
        // at completion.
        loadData.setRequestResponseEnd(System.currentTimeMillis());

        Hashtable<String, String> muxHeaders = createMuxHeaders(responseHeaders);
        loadData.setRequestResponseHeaders(muxHeaders);
        // The lookup is an exact key match in the Hashtable, so the request id is set only when
        // the header key is spelled exactly "x-request-id"; otherwise it is null.
        loadData.setRequestId(muxHeaders.get("x-request-id"));

        // Media times are only reported for non-manifest requests (data type 4 is the manifest)
        if (dataType != 4 && mediaStartTimeMs != -1L && mediaEndTimeMs != -1L) {
            loadData.setRequestMediaStartTime(mediaStartTimeMs);
            loadData.setRequestMediaDuration(mediaEndTimeMs - mediaStartTimeMs);
        }

        if (format != null) {
            // Width and height are only sent when the format carries them.
            if (format.width != Format.NO_VALUE) {
                loadData.setRequestVideoWidth(format.width);
            }
            if (format.height != Format.NO_VALUE) {
                loadData.setRequestVideoHeight(format.height);
            }
        }

        if (!isPlayingAd()) {
            dispatch(new RequestCompleted(null), loadData);
        }
        // Cleared after the data is built, so the next load cannot reuse this start time.
        currentLoadStartTime = TIME_UNSET;
    }

    public void onLoadError(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders, @Nullable DownloadException downloadException) {
        BandwidthMetricData loadData = createCommonNetworkData(dataSpec, dataType, trackType);
        // Without an exception only the common request fields are reported.
        if (downloadException != null) {
            loadData.setRequestError(downloadException.toString());
            loadData.setRequestErrorCode(downloadException.getStatusCode());
            loadData.setRequestErrorText(downloadException.getMessage());
        }
        if (!isPlayingAd()) {
            dispatch(new RequestFailed(null), loadData);
        }
        currentLoadStartTime = TIME_UNSET;
    }

    public void onLoadCanceled(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
        BandwidthMetricData loadData = createCommonNetworkData(dataSpec, dataType, trackType);
        if (!isPlayingAd()) {
            dispatch(new RequestCanceled(null), loadData);
        }
        currentLoadStartTime = TIME_UNSET;
    }

    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
    }

    private boolean isPlayingAd() {
        // Asked on the player looper; false if no controller or handler is attached or the query
        // cannot run.
        return controller != null && playerHandler != null && playerHandler.run(controller.getAdInterface()::isPlaying, false);
    }

    private void dispatch(PlaybackEvent event, BandwidthMetricData data) {
        // Network events carry their data on the event itself and are posted like any other event.
        event.setBandwidthMetricData(data);
        postDispatch(event);
    }

    /**
     * Flattens multi-valued headers into one string per name. Entries with null keys or values,
     * and empty value lists, are skipped; for example, ["a", "b"] becomes "a, b".
     */
    private Hashtable<String, String> createMuxHeaders(Map<String, List<String>> cLHeadersMap) {
        Hashtable<String, String> muxHeaders = new Hashtable<>();
        for (Map.Entry<String, List<String>> stringListEntry : cLHeadersMap.entrySet()) {
            if (stringListEntry.getKey() != null && stringListEntry.getValue() != null) {
                if (stringListEntry.getValue().size() == 1) {
                    muxHeaders.put(stringListEntry.getKey(), stringListEntry.getValue().get(0));
                } else if (stringListEntry.getValue().size() > 1) {
                    // multiple values are joined with ", "
                    List<String> value = stringListEntry.getValue();
                    StringBuilder stringBuilder = new StringBuilder(value.get(0));
                    for (int i = 1; i < value.size(); i++) {
                        stringBuilder.append(", ").append(value.get(i));
                    }
                    muxHeaders.put(stringListEntry.getKey(), stringBuilder.toString());
                }
            }
        }
        return muxHeaders;
    }

    /**
     * Response end and bytes loaded start at zero and are filled in only on completion. Unknown
     * data and track type combinations keep the "media" type.
     */
    private BandwidthMetricData createCommonNetworkData(@NonNull DataSpec dataSpec, int dataType, int trackType) {
        BandwidthMetricData loadData = new BandwidthMetricData();
        loadData.setRequestStart(currentLoadStartTime); // approximated with the system time at load start
        loadData.setRequestResponseStart(currentLoadStartTime); // approximated with the system time at load start
        loadData.setRequestResponseEnd(0);
        loadData.setRequestBytesLoaded(0);

        String type = "media";
        // data types: 1 media, 2 media initialization, 4 manifest; track types: 0 video, 1 audio
        switch (dataType) {
            case 4:
                type = "manifest";
                break;
            case 2:
                if (trackType == 0) {
                    type = "video_init";
                } else if (trackType == 1) {
                    type = "audio_init";
                }
                break;
            case 1:
                if (trackType == 0) {
                    type = "video";
                } else if (trackType == 1) {
                    type = "audio";
                }
                break;
        }

        loadData.setRequestType(type);
        // URL and host are set only when the spec has a URI.
        if (dataSpec.uri != null) {
            loadData.setRequestUrl(dataSpec.uri.toString());
            // TODO use IDN like com.google.common.net.InternetDomainName, for domain names with unicode characters
            loadData.setRequestHostName(dataSpec.uri.getHost());
        }
        return loadData;
    }

    /**
     * Reassigning the same controller does nothing. Otherwise every listener is removed from the
     * old controller before the new one is registered, so callbacks from the old player stop
     * reaching this object.
     */
    void setPlayerController(@Nullable PlayerController newController) {
        if (controller == newController) {
            return;
        }
        if (controller != null) {
            controller.removePlayerListener(this);
            controller.removeStreamingEventListener(this);
            controller.removeTimelineListener(this);
            controller.removeFormatChangeListener(this);
            if (controller instanceof SingleControllerPlaylist) {
                ((SingleControllerPlaylist)controller).removePlaylistListener(this);
            }
        }
        // Cleared before the swap so queries never run against a looper that belongs to a
        // different controller.
        playerHandler = null;
        controller = newController;
        if (controller != null) {
            // A fresh view starts before the new controller's callbacks can reach this object, so
            // the states they report are kept.
            reset();
            controller.addPlayerListener(this);
            controller.addStreamingEventListener(this);
            controller.addTimelineListener(this);
            controller.addFormatChangeListener(this);
            if (controller instanceof SingleControllerPlaylist) {
                final SingleControllerPlaylist playlist = (SingleControllerPlaylist) controller;
                playlist.addPlaylistListener(this);
                setPlayerConfig(playlist.getCurrentItem());
            }
            // Queries for the new controller run on its own player looper.
            playerHandler = new HandlerRunner(new Handler(controller.getPlayerLooper()));
        }
    }

    @Nullable
    PlayerController getController() {
        return controller;
    }

    //
    // Public methods
    //
    void error(String type, String extraInfo) {
        // A non-numeric type gives code -1. The error is handed to muxStats on the Mux handler,
        // like posted events, so it stays ordered with them.
        int errorCode;
        try {
            errorCode = Integer.parseInt(type);
        } catch (Exception e) {
            errorCode = -1;
        }
        final int ec = errorCode;
        muxHandler.post(() -> {
            final MuxErrorException error = new MuxErrorException(ec, extraInfo);
            muxStats.error(error);
        });
    }

    void release() {
        // muxStats is released before the controller is detached; detaching also removes every
        // listener and clears playerHandler.
        muxStats.release();
        setPlayerController(null);
    }

    void adStart(Ad ad) {
        // Requires an attached controller. If content is playing, it is paused first, so the
        // content view is paused before the ad break starts.
        final boolean playing = getController().getPlayerState() == PlayerController.State.Playing;
        if (playing) {
            postDispatch(new PauseEvent(null));
        }
        AdBreakStartEvent breakStartEvent = new AdBreakStartEvent(null);
        AdPlayEvent adPlayEvent = new AdPlayEvent(null);
        // Position 0 marks a preroll. Only then are the ad tag and ad asset hostnames attached to
        // both the break start and the ad play events.
        if (ad.position == 0) {
            ViewData viewData = new ViewData();
            if (ad.adTagUri != null) {
                viewData.setPrerollAdTagHostname(ad.adTagUri.getHost());
            }
            if (ad.adAssetUri != null) {
                viewData.setPrerollAdAssetHostname(ad.adAssetUri.getHost());
            }
            breakStartEvent.setViewData(viewData);
            adPlayEvent.setViewData(viewData);
        }
        postDispatch(breakStartEvent);
        postDispatch(adPlayEvent);
        // AdPlaying is sent only if playback was already running; otherwise it follows from a
        // later Playing state through isPlayingAd.
        if (playing) {
            postDispatch(new AdPlayingEvent(null));
        }
    }

    void adStop() {
        // Ad end and break end are posted first. If the player is still playing, play and playing
        // are sent again so Mux resumes content time, and the flush then pushes the ad data out.
        postDispatch(new AdEndedEvent(null));
        postDispatch(new AdBreakEndEvent(null));
        if (getController() != null && getController().getPlayerState() == PlayerController.State.Playing) {
            postDispatch(new PlayEvent(null));
            postDispatch(new PlayingEvent(null));
        }
        muxHandler.post(muxStats::flush);
    }

    public void postDispatch(@NonNull IEvent event) {
        // Every event goes through the Mux handler, so the inherited dispatch to muxStats always
        // runs on that thread in posting order, whichever thread fired the callback.
        muxHandler.post(() -> dispatch(event));
    }

    public void setPlayerConfig(@Nullable PlayerConfig playerConfig) {
        this.playerConfig = playerConfig;
    }

    //
    // TimelineListener
    //
    public void onTimelineChanged(@NonNull Timeline timeline, @Nullable Object manifest) {
        // Only stored. The window is looked up when the next period change arrives.
        currentTimeline = timeline;
    }

    public void onPeriodChanged(@Nullable Timeline.Period period) {
        // Without a period or timeline the window is cleared, so program time and manifest time
        // report -1.
        if (period == null || currentTimeline == null) {
            currentWindow = null;
            return;
        }
        // An out-of-range window index keeps the previous window instead of clearing it.
        if (period.windowIndex < 0 || period.windowIndex >= currentTimeline.getWindowCount()) {
            return;
        }
        if (currentWindow == null) {
            // The window object is created once and then filled in place by getWindow.
            currentWindow = new Timeline.Window();
        }
        currentTimeline.getWindow(period.windowIndex, currentWindow);
    }

    /**
     * Ratio of physical display mode width to logical width; for example, a 3840 wide mode over a
     * 1920 wide logical screen gives 2.0. A missing window manager or an empty logical size gives
     * 1.0.
     */
    private static float getScreenSizeRatio(@NonNull Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 1.0f;
        }
        final Display display = windowManager.getDefaultDisplay();
        final Rect logicalResolution;
        // From Android R the maximum window bounds are used. Earlier versions use the real display
        // size where it exists, otherwise the app display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics wm = windowManager.getMaximumWindowMetrics();
            logicalResolution =  wm.getBounds();
        } else {
            final Point screenSize = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(screenSize);
            } else {
                display.getSize(screenSize);
            }
            logicalResolution = new Rect(0, 0, screenSize.x, screenSize.y);
        }

        if (logicalResolution.width() <= 0 || logicalResolution.height() <= 0) {
            return 1.0f;
        }

        final Point physicalResolution = Util.getCurrentDisplayModeSize(context, display);
        // On JELLY_BEAN and earlier the larger of the two axis ratios is used, for example
        // max(2.0, 1.5) gives 2.0; later versions use the horizontal ratio only.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            // use the larger of both axis ratios
            float horizontalRatio = (float) physicalResolution.x / logicalResolution.width();
            float verticalRatio = (float) physicalResolution.y / logicalResolution.height();
            return Math.max(horizontalRatio, verticalRatio);
        } else {
            return (float) physicalResolution.x / logicalResolution.width();
        }
    }

    /**
     * Read from the controller on the calling thread; all source width, height, bitrate, frame
     * rate and codec getters depend on it.
     */
    @Nullable
    private VideoTrackQuality getCurrentVideoQuality() {
        // TODO one period can have different qualities internally
        return controller != null ? controller.getVideoQuality() : null;
    }


    /**
     * Zero or negative means unknown and becomes null.
     */
    @Nullable
    private static Integer intIfPositive(int value) {
        return value > 0 ? value : null;
    }


    @Nullable
    private static Float floatIfPositive(float value) {
        return value > 0.f ? value : null;
    }


    @Nullable
    private static String  stringIfNotEmpty(@Nullable String value) {
        return (value != null && !value.isEmpty()) ? value : null;
    }

    //
    // SingleControllerPlaylist.PlaylistListener
    //
    @Override
    public void onItemChange(@NonNull PlayerConfig config) {
        // The playlist maps the item to its effective config; null means the item is skipped and
        // no view change happens.
        if (controller instanceof SingleControllerPlaylist) {
            config = ((SingleControllerPlaylist) controller).getPlayerConfig(config);
            if (config == null) {
                // Skip a playlist item
                return;
            }
        }
        // The first config only records the item, because the current view is already running for
        // it.
        if (playerConfig == null) {
            setPlayerConfig(config);
            return;
        }
        // The same config instance means no new item, and no view change is sent.
        if (playerConfig == config) {
            return;
        }
        // Any pending seek or rebuffer is closed for the old item before the flags are cleared.
        // Then the new video metadata is sent and the current player state is replayed, so the new
        // view gets its play and playing events.
        maybeSendSeekedOrBuffered();
        resetPlaybackStateFlags();
        setPlayerConfig(config);
        videoChange(config);
        // simulate state change
        onStateChanged(controller.getPlayerState());
    }

    private void videoChange(@Nullable PlayerConfig playerConfig) {
        // Nothing is sent without analytics metadata or an attached controller and handler.
        if (playerConfig == null) {
            return;
        }
        final AnalyticsMetaData metaData = playerConfig.analyticsMetaData;
        if (metaData == null || controller == null || playerHandler == null) {
            return;
        }

        // The customer video data is built on the calling thread, and only the muxStats call is
        // posted to the Mux handler.
        final CustomerVideoData customerVideoData = MuxAnalyticsSession.prepareCustomerVideoData(controller, playerHandler, metaData);
        muxHandler.post(() -> muxStats.videoChange(customerVideoData));
    }

    /**
     * Ends the view once for the whole playlist, in place of the Finished state that
     * onStateChanged ignores for playlists.
     */
    @Override
    public void onPlaylistEnded() {
        fireEnd();
    }
}
