/*
 * Plays a GStreamer pipeline, driven through native methods, as a single ExoPlayer media period
 * with at most one video and one audio track. After prepare starts the native pipeline, a
 * paused-state callback starts priming: continueLoading repeatedly pulls both tracks until each
 * track with a format parks a sync sample, then completePreparation builds track groups, picks
 * live or VOD from the RTP latency and reports onPrepared. TrackStream objects hand parked
 * samples to renderers, and
 * each newly pulled sample schedules a read of the player's media clock so playhead and speed flow
 * back to the pipeline. Errors from native callbacks or timestamp checks wait in pendingError
 * until an error check throws them.
 */
package com.branovex.media3.exoplayer.source.gstreamer;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.common.util.Assertions;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.MediaClock;
import com.branovex.media3.exoplayer.SeekParameters;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.SampleStream;
import com.branovex.media3.exoplayer.source.SinglePeriodTimeline;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.extractor.AacUtil;
import com.branovex.media3.extractor.AvcConfig;
import com.branovex.media3.extractor.HevcConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.freedesktop.gstreamer.GStreamer;

final class GStreamerMediaPeriod implements MediaPeriod {
    private static final String TAG = "GStreamerMediaSource";
    private static final int TRACK_VIDEO = 0;
    private static final int TRACK_AUDIO = 1;
    /**
     * Masks tested against the flags word nativePull writes into sampleInfo[1]; only
     * SAMPLE_FLAG_DELTA_UNIT is consulted, and a sample without it is marked as a keyframe.
     */
    private static final long SAMPLE_FLAG_DISCONT = 1L << 6;
    private static final long SAMPLE_FLAG_CORRUPTED = 1L << 8;
    private static final long SAMPLE_FLAG_DELTA_UNIT = 1L << 13;

    // Priming keeps requesting samples until every track has one or dries up.
    private static final long PRIME_RETRY_MS = 10L;

    // A backwards timestamp jump larger than this is reported as an error.
    private static final long TIMESTAMP_DISCONTINUITY_US = 1_000_000L;

    // Default live playback headroom: the planned gap between what is rendered and the newest
    // data held in the pipeline. It is added on top of the measured RTP latency, use live
    // configuration offsets to override.
    private static final long DEFAULT_RENDER_MARGIN_MS = 250L;
    // The smallest render margin for which playback is considered smooth - smaller values risk
    // stalls and earn a warning.
    private static final long MIN_RENDER_MARGIN_MS = 50L;
    // Headroom added on top of the target offset for the default maximum offset.
    private static final long REBUFFER_HEADROOM_MS = 150L;
    // Live timeline refresh interval.
    private static final long LIVE_REANCHOR_MS = 5_000L;

    // Periodic playback statistics (buffer levels, latency margins, clock rate).
    private static final boolean LOG_PERIODIC_STATS = false;
    private static final long PERIODIC_STATS_MS = 1000L;

    static {
        // Both libraries must load and nativeClassInit must succeed before any instance exists; a
        // failure surfaces as UnsatisfiedLinkError from class initialisation.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("gstreamer_mediasource");
        if (!nativeClassInit()) {
            throw new UnsatisfiedLinkError("GStreamerMediaPeriod native class init failed");
        }
    }

    private final GStreamerMediaSource source;
    private final Handler playbackHandler;
    @Nullable
    private MediaPeriod.Callback periodCallback;
    /**
     * Posted from onStateChange and from continueLoading while priming; asking the callback to
     * continue loading makes the player call continueLoading again. Once release clears
     * periodCallback, a still queued run does nothing.
     */
    private final Runnable primeRequest = () -> {
        var cb = periodCallback;
        if (cb != null) {
            // Keep requesting until all tracks have their first sample.
            cb.onContinueLoadingRequested(GStreamerMediaPeriod.this);
        }
    };

    /**
     * Stays false until the audio stream first serves readData; until then requestClockRead posts
     * nothing.
     */
    private volatile boolean mediaClockValid;
    private final TrackStream videoTrack = new TrackStream(this, TRACK_VIDEO);
    private final TrackStream audioTrack = new TrackStream(this, TRACK_AUDIO);

    /**
     * Set in completePreparation; selectTracks compares selected groups against these to map each
     * selection to videoTrack or audioTrack.
     */
    @Nullable
    private volatile TrackGroup videoTrackGroup;
    @Nullable
    private volatile TrackGroup audioTrackGroup;
    @Nullable
    private volatile TrackGroupArray trackGroups;
    /**
     * Samples earlier than this are flagged by readData; raised by selectTracks and set by
     * completePreparation.
     */
    private volatile long startPositionUs = C.TIME_UNSET;
    @Nullable
    private volatile GStreamerException pendingError;
    private long nativeHandle;

    GStreamerMediaPeriod(GStreamerMediaSource source) {
        this.source = source;
        playbackHandler = Util.createHandlerForCurrentLooper();
    }

    /**
     * Clears the callback first so queued prime requests and completePreparation do nothing,
     * finalizes the native side, then removes every runnable this period posts.
     */
    void release() {
        periodCallback = null;
        nativeFinalize();
        playbackHandler.removeCallbacks(clockReader);
        playbackHandler.removeCallbacks(primeRequest);
        playbackHandler.removeCallbacks(liveWindowUpdate);
        playbackHandler.removeCallbacks(statsLogger);
    }

    // ExoPlayer MediaPeriod implementation

    @Override
    public void prepare(@NonNull Callback callback, long positionUs) {
        // Stored before init so completePreparation can report later; if GStreamer.init throws,
        // the error goes to pendingError with the original as cause, nativeInit is never called,
        // and maybeThrowPrepareError rethrows it.
        this.periodCallback = callback;
        try {
            GStreamer.init(source.context);
        } catch (Exception e) {
            Log.e(TAG, "GStreamer init failed: " + e.getMessage(), e);
            var error = new GStreamerException(GStreamerException.DOMAIN_PIPELINE,
                    GStreamerException.CODE_GENERIC, "GStreamer init failed");
            error.initCause(e);
            pendingError = error;
            return;
        }
        // Throws when the media item has no local configuration; the URI, debug threshold, HDCP
        // blob and requested RTP latency go to the native pipeline unchanged.
        var uri = Assertions.checkNotNull(source.mediaItem.localConfiguration).uri.toString();
        nativeInit(
                uri,
                source.debugThreshold,
                source.hdcpRxBlob,
                source.requestedRtpLatencyMs);
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        // Reading the volatile field once keeps the null check and the throw on the same error;
        // TrackStream.maybeThrowError throws the same field.
        var err = pendingError;
        if (err != null) {
            throw err;
        }
    }

    @Override
    @NonNull
    public TrackGroupArray getTrackGroups() {
        var tg = trackGroups;
        return tg != null ? tg : TrackGroupArray.EMPTY;
    }

    @Override
    public long selectTracks(
            @NonNull ExoTrackSelection[] selections,
            @NonNull boolean[] mayRetainStreamFlags,
            @NonNull SampleStream[] streams,
            @NonNull boolean[] streamResetFlags,
            long positionUs) {
        // Never moves the start earlier than the one chosen during preparation: prepared at
        // 2,000,000 us and selected at position 0, the result is 2,000,000.
        long startUs = Math.max(positionUs, startPositionUs);
        this.startPositionUs = startUs;
        var vtg = videoTrackGroup;
        var atg = audioTrackGroup;
        // Null selections clear the slot, retained streams stay untouched, and new selections are
        // matched by group equality; a group that is neither the video nor the audio group gets no
        // stream. Reset flags are raised only for slots assigned here.
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] == null) {
                streams[i] = null;
            } else if (!mayRetainStreamFlags[i] || streams[i] == null) {
                var group =  selections[i].getTrackGroup();
                if (group.equals(vtg)) {
                    streams[i] = videoTrack;
                } else if (group.equals(atg)) {
                    streams[i] = audioTrack;
                } else {
                    streams[i] = null;
                }
                streamResetFlags[i] = true;
            }
        }
        return startUs;
    }

    @Override
    public boolean continueLoading(long positionUs) {
        // Non-null track groups mean completePreparation has run, and no more loading happens
        // here.
        if (trackGroups != null) {
            return false;
        }
        // Priming: read samples until we're ready, then inform ExoPlayer that we're prepared.
        // Data older than the newest sample is dropped on tracks where every sample is a sync sample.
        dropSamplesBefore(Math.max(videoTrack.largestTimeUs, audioTrack.largestTimeUs));
        // Both calls run every time; a false result from a track with a known format, or no
        // known format at all, postpones preparation.
        var videoSynced = videoTrack.pullToSyncSample();
        var audioSynced = audioTrack.pullToSyncSample();
        if ((videoSynced || videoTrack.format == null)
                && (audioSynced || audioTrack.format == null)
                && (videoTrack.format != null || audioTrack.format != null)) {
            completePreparation();
        } else {
            // retry later
            playbackHandler.removeCallbacks(primeRequest);
            playbackHandler.postDelayed(primeRequest, PRIME_RETRY_MS);
        }
        return false;
    }

    @Override
    public boolean isLoading() {
        // Happy lies.
        return true;
    }

    @Override
    public long getNextLoadPositionUs() {
        return getBufferedPositionUs();
    }

    @Override
    public long getBufferedPositionUs() {
        // Long.MIN_VALUE marks a track that never produced a sample; with neither started the
        // position is unknown.
        var videoUs = videoTrack.largestTimeUs;
        var audioUs = audioTrack.largestTimeUs;
        if (videoUs == Long.MIN_VALUE && audioUs == Long.MIN_VALUE) {
            return C.TIME_UNSET;
        }
        // Native fill levels in nanoseconds are divided by 1000 and added per track to its largest
        // pulled time. Example: video at 10,000,000 us with 300,000,000 ns filled gives 10,300,000
        // us; audio at 10,100,000 us with 100,000,000 ns gives 10,200,000 us; the result is the
        // minimum, 10,200,000 us.
        var fillNs = fillsNs;

        nativeGetFillsNs(fillNs);

        if (videoUs != Long.MIN_VALUE) {
            videoUs += fillNs[TRACK_VIDEO] / 1000L;
        }
        if (audioUs != Long.MIN_VALUE) {
            audioUs += fillNs[TRACK_AUDIO] / 1000L;
        }

        var newestUs = Math.max(videoUs, audioUs);
        // Track the earliest epoch time that corresponds to stream time zero.
        var newestMs = newestUs / 1000L;
        minWindowStartMs = Math.min(minWindowStartMs, System.currentTimeMillis() - newestMs);

        if (videoUs == Long.MIN_VALUE) {
            return audioUs;
        } else if (audioUs == Long.MIN_VALUE) {
            return videoUs;
        } else {
            return Math.min(videoUs, audioUs);
        }
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        // Nothing is discarded, only the playback position is recorded.
        playbackPositionUs = positionUs;
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
        // No need for downloading management.
    }

    @Override
    public long readDiscontinuity() {
        // Discontinuities are never reported.
        return C.TIME_UNSET;
    }

    @Override
    public long seekToUs(long positionUs) {
        // Seeking is not supported, the position is returned unchanged.
        return positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, @NonNull SeekParameters seekParameters) {
        // See above.
        return positionUs;
    }

    @Override
    public long getBackBufferedPositionUs() {
        return C.TIME_UNSET;
    }

    @Nullable
    @Override
    public Object getManifest() {
        return null;
    }

    // Callbacks from native code

    private void onStateChange(int to, int from, int pending) {
        // Posting moves priming onto the playback handler's thread instead of running it inside
        // the native callback.
        if (to == 4 /* PAUSED */) {
            // In paused state the pipeline is holding samples, request priming
            playbackHandler.post(primeRequest);
        }
    }

    /**
     * Positive caps dimensions are used, but parsed H.264 or H.265 configuration overrides them
     * and adds pixel ratio and initialization data. Other codecs keep the raw codec data as
     * initialization data; a parse failure is logged and the caps-only format is still published.
     * Replacing format makes the next readData emit it.
     */
    private void onVideoCaps(int width, int height, String mimeType, @Nullable byte[] codecData) {
        var b = new Format.Builder().setSampleMimeType(mimeType);
        if (width > 0) {
            b.setWidth(width);
        }
        if (height > 0) {
            b.setHeight(height);
        }
        if (codecData != null) {
            try {
                var data = new ParsableByteArray(codecData);
                if (MimeTypes.VIDEO_H264.equals(mimeType)) {
                    var c = AvcConfig.parse(data);
                    b.setWidth(c.width)
                            .setHeight(c.height)
                            .setPixelWidthHeightRatio(c.pixelWidthHeightRatio)
                            .setInitializationData(c.initializationData);
                } else if (MimeTypes.VIDEO_H265.equals(mimeType)) {
                    var c = HevcConfig.parse(data);
                    b.setWidth(c.width)
                            .setHeight(c.height)
                            .setPixelWidthHeightRatio(c.pixelWidthHeightRatio)
                            .setInitializationData(c.initializationData);
                } else {
                    b.setInitializationData(Collections.singletonList(codecData));
                }
            } catch (ParserException e) {
                Log.e(TAG, "Failed to parse video codec data: " + e.getMessage());
            }
        }
        videoTrack.format = b.build();
    }

    /**
     * Raw codec data always becomes initialization data; for AAC the codecs string parsed from it
     * also feeds dropSamplesBefore's sync-sample test.
     */
    private void onAudioCaps(int sampleRate, int channels, String mimeType, @Nullable byte[] codecData) {
        var b = new Format.Builder().setSampleMimeType(mimeType);
        if (sampleRate > 0) {
            b.setSampleRate(sampleRate);
        }
        if (channels > 0) {
            b.setChannelCount(channels);
        }
        if (codecData != null) {
            b.setInitializationData(Collections.singletonList(codecData));
            if (MimeTypes.AUDIO_AAC.equals(mimeType)) {
                try {
                    b.setCodecs(AacUtil.parseAudioSpecificConfig(codecData).codecs);
                } catch (ParserException e) {
                    Log.e(TAG, "Failed to parse audio codec data: " + e.getMessage());
                }
            }
        }
        audioTrack.format = b.build();
    }

    /**
     * Overwrites any earlier pending error, unlike pullIfEmpty, which only sets one when none is
     * pending.
     */
    private void onError(int domain, int code, String message) {
        // Store the error, will be delivered by maybeThrowPrepareError / maybeThrowError
        pendingError = new GStreamerException(domain, code, message);
    }

    // Interior

    private void completePreparation() {
        // A released period has no callback, so nothing is prepared or reported after release.
        var cb = periodCallback;
        if (cb == null) {
            return;
        }

        List<TrackGroup> groups = new ArrayList<>();
        // A missing format leaves that track without a group; with neither known, trackGroups
        // stays null and a later continueLoading repeats priming.
        Format vf = videoTrack.format, af = audioTrack.format;
        if (vf != null) {
            videoTrackGroup = new TrackGroup(vf);
            groups.add(videoTrackGroup);
        }
        if (af != null) {
            audioTrackGroup = new TrackGroup(af);
            groups.add(audioTrackGroup);
        }
        if (groups.isEmpty()) {
            return;
        }
        trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));

        // Tracks are known now, so we can check for non-zero RTP latency to decide if this is live.
        var rtpLatencyMs = nativeGetRtpLatencyMs();
        Log.d(TAG, "RTP latency: " + rtpLatencyMs + "ms");
        // For VOD we'll start at the earliest available data.
        var startUs = Math.max(videoTrack.getNextSampleTimeUs(), audioTrack.getNextSampleTimeUs());
        if (rtpLatencyMs > 0) {
            // Live mode: use a live timeline window and start 'targetOffset' away from the live edge.
            var config = buildLiveConfiguration(rtpLatencyMs);
            this.liveConfig = config;
            // publishLiveWindow returns newest data time minus the target offset, so a live start
            // moves forward to that point when it lies after the parked samples.
            startUs = Math.max(startUs, publishLiveWindow());
            Log.d(TAG, "Live speed control activated: target=" + config.targetOffsetMs + "ms");
        }
        // Set before onPrepared so the following selectTracks sees it.
        startPositionUs = startUs;
        dropSamplesBefore(startUs);
        cb.onPrepared(this);
    }

    /**
     * Tracks with non-sync samples keep earlier data and rely on readData flagging it through
     * startPositionUs; tracks without a format are skipped.
     */
    private void dropSamplesBefore(long timeUs) {
        // Only tracks where every sample is a sync sample can be skipped without breaking decoding.
        for (var t : new TrackStream[]{videoTrack, audioTrack}) {
            var f = t.format;
            if (f != null && MimeTypes.allSamplesAreSyncSamples(f.sampleMimeType, f.codecs)) {
                t.skipTo(timeUs);
            }
        }
    }

    @Nullable
    private MediaItem.LiveConfiguration liveConfig;
    // The earliest epoch time of stream time zero seen since the last live window update.
    private long minWindowStartMs = Long.MAX_VALUE;

    /**
     * Requested values from the media item win where set; defaults derive from the RTP latency.
     * With 200 ms latency and nothing requested: min 200, target 450, max 600, speeds 0.97 to
     * 1.03. With only a 100 ms target requested: target rises to the 200 ms minimum, max becomes
     * 350, and since 200 is below 250 a warning is logged. The clamps always leave min ≤ target ≤
     * max and max speed ≥ min speed.
     */
    private MediaItem.LiveConfiguration buildLiveConfiguration(long rtpLatencyMs) {
        var requested = source.mediaItem.liveConfiguration;
        // at least rtpLatencyMs behind to always have data
        var minOffsetMs =
                requested.minOffsetMs != C.TIME_UNSET ? requested.minOffsetMs : rtpLatencyMs;
        var targetOffsetMs = requested.targetOffsetMs != C.TIME_UNSET ? requested.targetOffsetMs
                : (rtpLatencyMs + DEFAULT_RENDER_MARGIN_MS);
        targetOffsetMs = Math.max(targetOffsetMs, minOffsetMs);
        // default maximum leaves 150ms headroom above the target
        var maxOffsetMs = requested.maxOffsetMs != C.TIME_UNSET ? requested.maxOffsetMs
                : (targetOffsetMs + REBUFFER_HEADROOM_MS);
        maxOffsetMs = Math.max(maxOffsetMs, minOffsetMs);
        // target offset needs to always be within min/max range
        targetOffsetMs = Math.min(targetOffsetMs, maxOffsetMs);
        if (targetOffsetMs < rtpLatencyMs + MIN_RENDER_MARGIN_MS) {
            // this leaves no wiggle room on top of the RTP latency
            Log.w(TAG, "Live offset target " + targetOffsetMs + "ms is below RTP latency plus minimum render margin (" + (rtpLatencyMs + MIN_RENDER_MARGIN_MS) + "ms), playback may stall");
        }
        var minRate = requested.minPlaybackSpeed != C.RATE_UNSET ? requested.minPlaybackSpeed : 0.97f;
        var maxRate = requested.maxPlaybackSpeed != C.RATE_UNSET ? requested.maxPlaybackSpeed : 1.03f;
        // max must be >= min
        maxRate = Math.max(maxRate, minRate);

        return new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(targetOffsetMs)
                .setMinOffsetMs(minOffsetMs)
                .setMaxOffsetMs(maxOffsetMs)
                .setMinPlaybackSpeed(minRate)
                .setMaxPlaybackSpeed(maxRate)
                .build();
    }

    /**
     * Elapsed-realtime form of the window start, written by publishLiveWindow and read only by
     * logPeriodicStats.
     */
    private volatile long liveStartRealtimeMs = C.TIME_UNSET;

    /**
     * Presents the currently received data as a live timeline window.
     *
     * @return the default start position [us], the target offset behind the newest data, or
     *     {@link C#TIME_UNSET} when not live
     */
    private long publishLiveWindow() {
        var config = liveConfig;
        if (config == null) {
            return C.TIME_UNSET;
        }
        var nowMs = System.currentTimeMillis();
        var epochOffsetMs = nowMs - SystemClock.elapsedRealtime(); // supposed linear relation between epoch & elapsed
        var fills = fillsNs;
        nativeGetFillsNs(fills);
        // Newest data time: each track's largest pulled time plus its pipeline fill, the same sum
        // as getBufferedPositionUs.
        var newestUs = Math.max(
                videoTrack.largestTimeUs + fills[TRACK_VIDEO] / 1000L,
                audioTrack.largestTimeUs + fills[TRACK_AUDIO] / 1000L
        );
        // The earliest epoch time of stream time zero seen since the last update.
        var windowStartTimeMs = Math.min(minWindowStartMs,
                nowMs - newestUs / 1000L
        );
        // Each publication uses only minima gathered since the previous one, so the window start
        // can move later between updates.
        minWindowStartMs = Long.MAX_VALUE; // start collecting afresh for the next window update
        liveStartRealtimeMs = windowStartTimeMs - epochOffsetMs;
        // Start 'targetOffset' away from the live edge as baseline.
        var defaultStartUs = Math.max(0, newestUs - config.targetOffsetMs * 1000);
        // Presentation and window start are both the computed epoch time, durations are unset, and
        // the timeline carries the default start, the media item and the live configuration.
        source.publishTimeline(new SinglePeriodTimeline(
                windowStartTimeMs,
                windowStartTimeMs,
                epochOffsetMs,
                C.TIME_UNSET,
                C.TIME_UNSET,
                0,
                defaultStartUs,
                false,
                true,
                false,
                null,
                source.mediaItem,
                config
        ));
        // Refresh the live window periodically.
        playbackHandler.postDelayed(liveWindowUpdate, LIVE_REANCHOR_MS);
        return defaultStartUs;
    }
    private final Runnable liveWindowUpdate = this::publishLiveWindow;

    // Playhead updates

    // Reused buffer for the per-track pipeline fill levels [ns]
    private final long[] fillsNs = new long[2];

    private final Runnable clockReader = this::readClock;

    private volatile long playbackPositionUs = C.TIME_UNSET;

    /**
     * Called after every newly pulled sample; the read runs later on the playback handler's
     * thread.
     */
    private void requestClockRead() {
        if (!mediaClockValid) {
            return;
        }
        playbackHandler.post(clockReader);
    }

    /**
     * Reads position and speed from the source's media clock, if any; the rate is pushed with the
     * position only when it differs from the last one sent, otherwise just the playhead. As
     * lastPushedRate starts at 1.0, normal-speed playback never sends a rate.
     */
    private void readClock() {
        var clock = source.getMediaClock();
        if (clock == null) {
            return;
        }
        var posUs = clock.getPositionUs();
        var speed = clock.getPlaybackParameters().speed;
        if (speed != lastPushedRate) {
            // If the rate has changed, push it together with the position.
            lastPushedRate = speed;
            pushPlaybackRate(speed, posUs);
        } else {
            nativeUpdatePlayHead(posUs);
        }
    }

    private float lastPushedRate = 1.0f;

    private void pushPlaybackRate(float rate, long posUs) {
        nativeSetPlaybackRate(rate, posUs);
    }

    // Periodic statistics

    private final Runnable statsLogger = this::logPeriodicStats;

    /**
     * Reposts itself every second once running. Buffered per track is lead plus fill; video pulled
     * to 12,000,000 us with 400,000,000 ns fill at position 11,500,000 us logs 0.900 s. Live
     * offset is elapsed time since liveStartRealtimeMs minus the playback position.
     */
    private void logPeriodicStats() {
        long playbackUs = playbackPositionUs;
        if (playbackUs != C.TIME_UNSET) {
            var fillsNs = this.fillsNs;
            this.nativeGetFillsNs(fillsNs);

            var videoUs = videoTrack.largestTimeUs;
            var audioUs = audioTrack.largestTimeUs;

            // how much has been received ahead of the playback position
            long videoLeadUs = videoUs == Long.MIN_VALUE ? 0 : (videoUs - playbackUs);
            long audioLeadUs = audioUs == Long.MIN_VALUE ? 0 : (audioUs - playbackUs);
            long videoFillUs = fillsNs[TRACK_VIDEO] / 1000L;
            long audioFillUs = fillsNs[TRACK_AUDIO] / 1000L;

            // offset of the playback position from the live window start
            var liveOffsetUs = 1000L * (SystemClock.elapsedRealtime() - liveStartRealtimeMs) - playbackUs;

            Log.d(TAG, String.format(Locale.US,
                    "Stats V/A: buffered=%.3f/%.3f, lead=%.3f/%.3f, fill=%.3f/%.3f; live offset=%.3f, rate=%.4f",
                    (videoLeadUs + videoFillUs) / 1e6,
                    (audioLeadUs + audioFillUs) / 1e6,
                    videoLeadUs / 1e6,
                    audioLeadUs / 1e6,
                    videoFillUs / 1e6,
                    audioFillUs / 1e6,
                    liveOffsetUs / 1e6,
                    lastPushedRate
            ));
        }
        playbackHandler.postDelayed(statsLogger, PERIODIC_STATS_MS);
    }

    // Native methods

    private static native boolean nativeClassInit();

    private native void nativeInit(String uri, String debugThreshold, byte[] hdcpRxBlob, long rtpLatencyMs);

    private native void nativeFinalize();

    private native long nativeGetRtpLatencyMs();

    private native void nativeGetFillsNs(long[] fillNs);

    private native void nativeSetPlaybackRate(float rate, long posUs);

    private native void nativeUpdatePlayHead(long posUs);

    /**
     * pullIfEmpty treats true as a new sample and reads its timestamp in nanoseconds from
     * sampleInfo[0] and its flags from sampleInfo[1].
     */
    private native boolean nativePull(int track, long[] sampleInfo);

    /**
     * Callers use three modes: a null destination with drop true discards the parked sample, a
     * null destination with drop false yields a size used to allocate a buffer, and a real
     * destination returns a count readData treats as too large when it exceeds destLen.
     */
    private native int nativeRead(int track, @Nullable ByteBuffer dest, int destStart, int destLen, boolean drop);

    /**
     * SampleStream implementation provided for a single track
     */
    private static final class TrackStream implements SampleStream {
        /**
         * Each track holds at most one parked sample: time and flags come from nativePull while
         * the data stays in the pipeline until nativeRead consumes or drops it. parkedTimeUs equal
         * to TIME_UNSET means nothing is parked, and methods touching it synchronize on the
         * stream.
         */
        private final GStreamerMediaPeriod period;
        private final int track;
        @Nullable
        volatile Format format;
        @Nullable
        private Format readFormat;
        private final long[] sampleInfo = new long[2];
        private long parkedTimeUs = C.TIME_UNSET;
        private int parkedBufferFlags;
        /**
         * Never lowered, even after a backwards jump; Long.MIN_VALUE until the first sample.
         */
        volatile long largestTimeUs = Long.MIN_VALUE;

        TrackStream(GStreamerMediaPeriod period, int track) {
            this.period = period;
            this.track = track;
        }

        /**
         * Does nothing while a sample is parked, so repeated calls from isReady and readData never
         * skip data.
         */
        synchronized void pullIfEmpty() {
            if (parkedTimeUs != C.TIME_UNSET) {
                return;
            }
            if (!period.nativePull(track, sampleInfo)) {
                return;
            }
            // Nanoseconds become microseconds.
            parkedTimeUs = sampleInfo[0] / 1000L;
            parkedBufferFlags = (sampleInfo[1] & SAMPLE_FLAG_DELTA_UNIT) != 0
                    ? 0
                    : C.BUFFER_FLAG_KEY_FRAME;
            // Example: with largestTimeUs 5,000,000 a sample at 3,900,000 us lies over 1 s behind
            // and sets the error, while 4,100,000 us passes; the sample stays parked either way.
            if (largestTimeUs != Long.MIN_VALUE
                    && parkedTimeUs < largestTimeUs - TIMESTAMP_DISCONTINUITY_US
                    && period.pendingError == null) {
                // A large backwards jump is reported as an error instead of being played through.
                Log.w(TAG, "Timestamp discontinuity on track " + track
                        + ": " + parkedTimeUs + "us after " + largestTimeUs + "us");
                period.pendingError = new GStreamerException(GStreamerException.DOMAIN_PIPELINE,
                        GStreamerException.CODE_TIMESTAMP_DISCONTINUITY,
                        "Stream timestamp discontinuity");
            }
            largestTimeUs = Math.max(largestTimeUs, parkedTimeUs);
            // Pass the current playback position on to the pipeline.
            period.requestClockRead();
        }

        /**
         * Drops non-key samples until a keyframe is parked and returns true; returns false when
         * nothing more is available, and a later call resumes from there.
         */
        synchronized boolean pullToSyncSample() {
            for (; ; ) {
                pullIfEmpty();
                if (parkedTimeUs == C.TIME_UNSET) {
                    return false;
                }
                if ((parkedBufferFlags & C.BUFFER_FLAG_KEY_FRAME) != 0) {
                    return true;
                }
                period.nativeRead(track, null, 0, 0, true);
                parkedTimeUs = C.TIME_UNSET;
            }
        }

        /**
         * Stops at the first sample at or after timeUs, leaving it parked, or when nothing is
         * available.
         */
        synchronized void skipTo(long timeUs) {
            for (; ; ) {
                pullIfEmpty();
                if (parkedTimeUs == C.TIME_UNSET || parkedTimeUs >= timeUs) {
                    return;
                }
                period.nativeRead(track, null, 0, 0, true);
                parkedTimeUs = C.TIME_UNSET;
            }
        }

        // SampleStream implementation

        @Override
        public synchronized boolean isReady() {
            // Ready as soon as a sample is parked.
            pullIfEmpty();
            // The pull above means polling readiness also fetches samples and triggers clock
            // reads.
            return parkedTimeUs != C.TIME_UNSET;
        }

        @Override
        public void maybeThrowError() throws IOException {
            var err = period.pendingError;
            if (err != null) {
                throw err;
            }
        }

        /**
         * Throws IllegalStateException for an absent or non-direct buffer, so nativeRead only ever
         * gets direct buffers.
         */
        private static ByteBuffer directData(DecoderInputBuffer buffer) {
            var data = buffer.data;
            if (data != null && data.isDirect()) {
                return data;
            } else {
                throw new IllegalStateException("Direct buffer required");
            }
        }

        @Override
        public synchronized int readData(
                @NonNull FormatHolder formatHolder, @NonNull DecoderInputBuffer buffer, int readFlags) {
            // The media clock is considered valid once audio is being read.
            if (this.track == TRACK_AUDIO) {
                period.mediaClockValid = true;
            }
            pullIfEmpty();
            var fmt = format;
            // A format goes out before any sample whenever one is demanded or the caps callbacks
            // replaced it; with no format nothing is read, even if a sample is parked.
            if ((readFlags & SampleStream.FLAG_REQUIRE_FORMAT) != 0 || fmt != readFormat) {
                if (fmt == null) {
                    return C.RESULT_NOTHING_READ;
                }
                formatHolder.format = fmt;
                readFormat = fmt;
                return C.RESULT_FORMAT_READ;
            }
            if (parkedTimeUs == C.TIME_UNSET) {
                return C.RESULT_NOTHING_READ;
            }
            // Flags and timestamp are set for peeks too, so a peek and the later consuming read
            // report the same values.
            int bufferFlags = parkedBufferFlags;
            // Samples before the start position are flagged decode-only.
            if (parkedTimeUs < period.startPositionUs) {
                bufferFlags |= 0x80000000;
            }
            buffer.setFlags(bufferFlags);
            buffer.timeUs = parkedTimeUs;
            boolean consume = (readFlags & SampleStream.FLAG_PEEK) == 0;
            // With data omitted, a consuming read drops the sample natively; a peek changes
            // nothing.
            if ((readFlags & SampleStream.FLAG_OMIT_SAMPLE_DATA) != 0) {
                if (consume) {
                    period.nativeRead(track, null, 0, 0, true);
                    parkedTimeUs = C.TIME_UNSET;
                }
                return C.RESULT_BUFFER_READ;
            }
            // An unallocated buffer is sized to the parked sample by asking the pipeline for its
            // size without dropping it.
            if (buffer.data == null) {
                buffer.ensureSpaceForWrite(
                        period.nativeRead(track, null, 0, 0, false));
            }
            var data = directData(buffer);
            int read = period.nativeRead(track, data, data.position(), data.remaining(), consume);
            // A result larger than the remaining space is taken as the needed size: the buffer
            // grows to it and the read is repeated once.
            if (read > data.remaining()) {
                // Sample did not fit, we need a bigger buffer
                buffer.ensureSpaceForWrite(read);
                data = directData(buffer);
                read = period.nativeRead(track, data, data.position(), data.remaining(), consume);
            }
            // Advances the position past the written bytes.
            data.position(data.position() + read);
            if (consume) {
                parkedTimeUs = C.TIME_UNSET;
            }
            return C.RESULT_BUFFER_READ;
        }

        @Override
        public int skipData(long positionUs) {
            // Skipping is not supported.
            return 0;
        }

        @Override
        public void cancelLoading() {
            // Nothing to cancel; GStreamer takes over the duty of fetching data.
        }

        @Override
        public synchronized long getNextSampleTimeUs() {
            // Time of the parked sample, or TIME_UNSET if none is parked.
            return parkedTimeUs;
        }

        @Override
        public long getLargestQueuedTimeUs() {
            return largestTimeUs;
        }

        @Override
        public long getLargestDiscardedTimeUs() {
            return Long.MIN_VALUE;
        }
    }
}
