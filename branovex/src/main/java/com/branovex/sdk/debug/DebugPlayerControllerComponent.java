/*
 * Wires debug logging into one player controller, driven by the flags of a DebugPlugin. The
 * component's constructor always attaches a streaming-event logger, a request/response modifier
 * and a manifest timing debugger; every other logger is attached only when its plugin flag is set,
 * and each has a public enable/disable pair that adds or removes the same listener instance.
 * Nested listeners log decoder lifecycle, first-frame latency, load-control and period changes,
 * and video-to-audio sync. Sync samples are kept as running min/max/mean/deviation figures. The
 * timing debugger logs a boxed block of player, download, DASH or HLS timing on each state change
 * and media load start. onDestroy detaches all of it on the player's looper thread.
 */
package com.branovex.sdk.debug;

import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.AudioRendererListener;
import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.LoadControlListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.StreamingEventListener;
import com.branovex.android.player.TimelineListener;
import com.branovex.android.player.VideoMetadataListener;
import com.branovex.android.player.VideoRendererListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.DecoderCounters;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.Period;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.media3.exoplayer.hls.HlsManifest;
import com.branovex.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecAdapter;
import com.branovex.utils.StringUtils;
import com.branovex.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Plugs into the controller as a plugin component: the controller calls id, onOpenBundle,
 * onOpenState and onDestroy, and the listeners held here receive player callbacks between open and
 * destroy.
 */
@OptIn(markerClass = UnstableApi.class)
public final class DebugPlayerControllerComponent implements PlayerControllerPlugin.Component {
    @NonNull
    private final PlayerController playerController;
    @NonNull
    private final DebugPlugin debugPlugin;
    @NonNull
    private final DebugStreamingListener streamingListener;
    @NonNull
    private final DebugVideoFrameMetadataListener videoFrameMetadataListener;
    @NonNull
    private final DebugRequestResponseModifier requestResponseModifier;
    @NonNull
    private final DebugVideoRendererListener videoRendererListener;
    @NonNull
    private final DebugAudioRendererListener audioRendererListener;
    @NonNull
    private final DebugTimelineListener timelineListener;
    @NonNull
    private final DebugLoadControlListener loadControlListener;
    /**
     * Built unconditionally; it registers itself with the controller in its constructor and checks
     * the timing-debug flag only when it is about to log.
     */
    @NonNull
    private final ManifestTimingDebugger manifestTimingDebugger;
    /**
     * Created lazily by onOpenState, and only when the controller is a SingleControllerPlaylist;
     * onDestroy unregisters it and sets it back to null.
     */
    @Nullable
    private PlaylistListener playlistListener;

    /*default*/ DebugPlayerControllerComponent(@NonNull final PlayerController playerController, @NonNull final DebugPlugin debugPlugin) {
        this.playerController = playerController;
        this.debugPlugin = debugPlugin;
        // The streaming listener is always attached, because each of its callbacks reads its own
        // plugin flag per event; toggling a download flag later therefore takes effect at once,
        // with no re-registration.
        streamingListener = new DebugStreamingListener(debugPlugin, playerController);
        videoRendererListener = new DebugVideoRendererListener();
        // The AV-sync threshold and the mean/deviation period are copied from the plugin here, so
        // changing them on the plugin later does not affect this listener.
        videoFrameMetadataListener = new DebugVideoFrameMetadataListener(playerController, debugPlugin.logAVSyncThresholdUs, debugPlugin.logMeanAndDeviationPeriodUs);
        audioRendererListener = new DebugAudioRendererListener();
        this.playerController.addStreamingEventListener(streamingListener);
        // A single object serves as both request and response modifier, so it is registered twice
        // here and removed twice in onDestroy.
        requestResponseModifier = new DebugRequestResponseModifier(debugPlugin);
        this.playerController.addRequestModifier(requestResponseModifier);
        this.playerController.addResponseModifier(requestResponseModifier);
        timelineListener = new DebugTimelineListener();
        loadControlListener = new DebugLoadControlListener();
        // Must be created after the controller field is set, since its constructor adds itself as
        // timeline, player and streaming listener on that controller.
        manifestTimingDebugger = new ManifestTimingDebugger(debugPlugin, playerController);
        // Each flag is read once at construction; the public enable/disable methods below let
        // callers change the choice afterwards for this controller.
        if (debugPlugin.getLogVideoRendererEvents()) {
            enableLogVideoRendererEvents();
        }
        if (debugPlugin.getLogAudioRendererEvents()) {
            enableLogAudioRendererEvents();
        }
        if (debugPlugin.getLogDecoderCounters()) {
            enableLogDecoderCounters();
        }
        if (debugPlugin.getLogTransferInfo()) {
            enableLogTransferInfo();
        }
        if (debugPlugin.getLogPeriodInfo()) {
            enableLogPeriodInfo();
        }
        // Frame metadata needs two sources: the codec adapter factory reports frames actually
        // released (onFrameRendered), while the video metadata listener reports frames scheduled
        // for rendering (onVideoFrameAboutToBeRendered).
        if (debugPlugin.getLogVideoFrameMetadata()) {
            // The factory may be null, for example when the plugin has none; then only the
            // scheduled-frame statistics are collected and the released statistics stay empty.
            final DebugMediaCodecAdapterFactory debugMediaCodecAdapterFactory = debugPlugin.getVideoCodecAdapterFactory();
            if (debugMediaCodecAdapterFactory != null) {
                debugMediaCodecAdapterFactory.setOnFrameRenderedListener(videoFrameMetadataListener);
            }
            this.playerController.addVideoMetadataListener(videoFrameMetadataListener);
        }
        if (debugPlugin.getLogLoadControl()) {
            enableLogLoadControl();
        }
    }

    /**
     * Uses the same listener instance as disableLogVideoRendererEvents, so disable removes exactly
     * what enable added.
     */
    public void enableLogVideoRendererEvents() {
        playerController.addVideoRendererListener(videoRendererListener);
    }

    public void disableLogVideoRendererEvents() {
        playerController.removeVideoRendererListener(videoRendererListener);
    }

    public void enableLogAudioRendererEvents() {
        playerController.addAudioRendererListener(audioRendererListener);
    }

    public void disableLogAudioRendererEvents() {
        playerController.removeAudioRendererListener(audioRendererListener);
    }

    /**
     * Decoder counters are printed from onPlaybackPositionChanged, which both renderer listeners
     * inherit from AbstractPlayerListener; registering them as player listeners is what drives the
     * periodic counter output.
     */
    public void enableLogDecoderCounters() {
        playerController.addPlayerListener(videoRendererListener);
        playerController.addPlayerListener(audioRendererListener);
    }

    public void disableLogDecoderCounters() {
        playerController.removePlayerListener(videoRendererListener);
        playerController.removePlayerListener(audioRendererListener);
    }

    /**
     * Transfer logging is a switch on the controller's bandwidth meter wrapper rather than a
     * listener, so no object is kept here for it.
     */
    public void enableLogTransferInfo() {
        playerController.getBandwidthMeterWrapper().logTransferInfo(true);
    }

    public void disableLogTransferInfo() {
        playerController.getBandwidthMeterWrapper().logTransferInfo(false);
    }

    public void enableLogLoadControl() {
        playerController.addLoadControlListener(loadControlListener);
    }

    public void disableLogLoadControl() {
        playerController.removeLoadControlListener(loadControlListener);
    }

    public void enableLogPeriodInfo() {
        playerController.addTimelineListener(timelineListener);
    }

    public void disableLogPeriodInfo() {
        playerController.removeTimelineListener(timelineListener);
    }

    @NonNull
    @Override
    public Class id() {
        // The class object serves as the component's identity key, so at most one instance of this
        // type is distinct to the controller's lookup.
        return DebugPlayerControllerComponent.class;
    }

    @Override
    public void onDestroy(@NonNull final PlayerController playerController) {
        // Runs synchronously, before the posted task below, so released-frame callbacks from the
        // codec stop arriving at once even while other listeners remain attached until the task
        // runs.
        final DebugMediaCodecAdapterFactory videoCodecAdapterFactory = debugPlugin.getVideoCodecAdapterFactory();
        if (videoCodecAdapterFactory != null) {
            videoCodecAdapterFactory.setOnFrameRenderedListener(null);
        }
        // The removals run later on the player's looper thread, not in the caller; callbacks that
        // arrive before the posted task runs still reach these listeners.
        new Handler(playerController.getPlayerLooper()).post(() -> {
            playerController.removeStreamingEventListener(streamingListener);
            playerController.removeVideoRendererListener(videoRendererListener);
            playerController.removeAudioRendererListener(audioRendererListener);
            playerController.removePlayerListener(videoRendererListener);
            playerController.removePlayerListener(audioRendererListener);
            playerController.removeRequestModifier(requestResponseModifier);
            playerController.removeResponseModifier(requestResponseModifier);
            playerController.removeTimelineListener(timelineListener);
            playerController.removeLoadControlListener(loadControlListener);
            playerController.removeVideoMetadataListener(videoFrameMetadataListener);
            // The playlist listener exists only if onOpenState created it; clearing the field
            // afterwards lets a later onOpenState register a fresh one.
            if (playerController instanceof SingleControllerPlaylist && playlistListener != null) {
                ((SingleControllerPlaylist) playerController).removePlaylistListener(playlistListener);
                playlistListener = null;
            }
            // Logs a final summary of scheduled and released AV-sync statistics once per
            // controller lifetime, through the frame listener's toString.
            if (debugPlugin.getLogVideoFrameMetadata()) {
                Log.d("DebugPlugin", videoFrameMetadataListener.toString());
            }
            // Detaches the timing debugger's own three registrations, which are separate from the
            // listeners removed above.
            manifestTimingDebugger.destroy();
            if (debugPlugin.getLogVideoRendererEvents()) {
                Log.i("DebugPlugin", "Player controller destroyed [Main-Player]");
            }
        });
    }

    @Override
    public void onOpenBundle(@NonNull final PlayerController playerController, @NonNull final Bundle bundle) {
        // Bundle content is logged only on request, through the plugin's shared bundle dumper.
        if (debugPlugin.getLogOpenBundle()) {
            Log.i("DebugPlugin", "Player controller open bundle");
            DebugPlugin.logBundleData("Open Bundle", bundle);
        }
    }

    @Override
    public void onOpenState(final PlayerController playerController, final PlayerConfig playerConfig) {
        // The open-state message reuses the video renderer flag rather than a flag of its own.
        if (debugPlugin.getLogVideoRendererEvents()) {
            Log.i("DebugPlugin", "Player controller open playback state");
        }
        // Registration happens at most once, guarded by the null check, so repeated opens on the
        // same controller do not add duplicate playlist listeners.
        if (debugPlugin.getLogVideoRendererEvents() && playerController instanceof SingleControllerPlaylist) {
            if (playlistListener == null) {
                playlistListener = new PlaylistListener(videoRendererListener);
                ((SingleControllerPlaylist) playerController).addPlaylistListener(playlistListener);
            }
        }
        // Called on every open regardless of flags; it restarts the first-frame timer, so the time
        // to first frame is measured from this open.
        videoRendererListener.onOpenState(playerConfig);
    }

    /**
     * Running statistics for AV-sync samples in microseconds: min and max by magnitude, mean and a
     * sum of squared differences updated one sample at a time, so no sample list is stored.
     */
    private static class AVSyncData {
        /**
         * TIME_UNSET marks "no sample yet"; toString prints it as unknown instead of a number.
         */
        private long minUs = C.TIME_UNSET;
        private long maxUs = C.TIME_UNSET;
        /**
         * Mean and dSquaredUs are integer values, so every update truncates toward zero; small
         * sync offsets lose precision in the mean.
         */
        private long meanUs = 0;
        private long dSquaredUs = 0;
        private long numberOfSamples;

        /*default*/
        void update(final long valueUs) {
            // All three statistics are updated from the same sample; order does not matter, since
            // each touches separate fields.
            updateMin(valueUs);
            updateMax(valueUs);
            updateMeanAndDeviation(valueUs);

        }

        /**
         * Keeps the sample with the smallest magnitude but preserves its sign; for samples -30 and
         * 20, minUs ends as 20.
         */
        private void updateMin(final long valueUs) {
            if (minUs != C.TIME_UNSET) {
                if (abs(valueUs) < abs(minUs)) {
                    minUs = valueUs;
                }
            } else {
                minUs = valueUs;
            }
        }

        /**
         * Keeps the sample with the largest magnitude but preserves its sign; for samples -30 and
         * 20, maxUs ends as -30.
         */
        private void updateMax(final long valueUs) {
            if (maxUs != C.TIME_UNSET) {
                if (abs(valueUs) > abs(maxUs)) {
                    maxUs = valueUs;
                }
            } else {
                maxUs = valueUs;
            }
        }

        /**
         * Single-pass update: the mean moves by (value - oldMean) / n and dSquared grows by (value
         * - newMean) * (value - oldMean). Samples 10 then 20 give mean 10, dSquared 0, then mean
         * 15, dSquared 50.
         */
        private void updateMeanAndDeviation(final long valueUs) {
            if (numberOfSamples >= 0) {
                ++numberOfSamples;
                // Integer division: with mean 10, sample 13 and n = 2, the step (13 - 10) / 2 is
                // 1, so the mean becomes 11, not 11.5.
                final long newMeanUs = meanUs + ((valueUs - meanUs) / numberOfSamples);
                final long newDSquaredUs = dSquaredUs + ((valueUs - newMeanUs) * (valueUs - meanUs));
                meanUs = newMeanUs;
                dSquaredUs = newDSquaredUs;
            }
        }

        /**
         * Sample standard deviation: dSquared divided by n - 1, then square-rooted and truncated.
         * With dSquared 50 over 2 samples, the variance is 50 and the result 7. With zero or one
         * sample it returns 0.
         */
        public long getDeviationUs() {
            long variance = 0;
            if (numberOfSamples > 1) {
                variance = dSquaredUs / (numberOfSamples - 1);
            }

            // Taking abs keeps the square root's argument non-negative, so a negative accumulated
            // sum still gives a real result rather than NaN.
            return (long) Math.sqrt(abs(variance));
        }

        @Override
        @NonNull
        public String toString() {
            // Used both for the periodic log and for the final summary in onDestroy; sample count
            // is included, so a zero count shows that no frames were measured.
            return "min, max = " + (minUs != C.TIME_UNSET ? minUs : "unknown") + ", " + (maxUs != C.TIME_UNSET ? maxUs : "unknown") + "; mean = " + meanUs + "; std deviation = " + getDeviationUs() + "; samples = " + numberOfSamples;
        }

        private static long abs(final long value) {
            // Negating Long.MIN_VALUE overflows back to Long.MIN_VALUE, so that single input comes
            // out negative.
            return value >= 0 ? value : 0 - value;
        }
    }

    /**
     * On each playlist item change it restarts the video first-frame timer, so first-frame latency
     * is reported per item rather than only for the first item.
     */
    private static class PlaylistListener extends SingleControllerPlaylist.AbstractPlaylistListener {
        @NonNull
        private final DebugVideoRendererListener debugVideoRendererListener;

        PlaylistListener(@NonNull final DebugVideoRendererListener debugVideoRendererListener) {
            this.debugVideoRendererListener = debugVideoRendererListener;
        }

        @Override
        public void onItemChange(@NonNull final PlayerConfig playerConfig) {
            Log.i("DebugPlugin", "SingleControllerPlaylist item change");
            debugVideoRendererListener.onOpenState(playerConfig);
        }
    }

    /**
     * Computes an AV-sync offset for each video frame and feeds it into two statistics: scheduled
     * frames from the video metadata listener and released frames from the codec adapter. It logs
     * single frames over the threshold and the running summary once per period.
     */
    private static class DebugVideoFrameMetadataListener implements DebugMediaCodecAdapterFactory.OnFrameRenderedListener, VideoMetadataListener {
        @NonNull
        private final PlayerController playerController;
        private final long logAVSyncThresholdUs;
        private final long logMeanAndDeviationPeriodUs;
        /**
         * Filled only from onFrameRendered, which needs the codec adapter factory hook set in the
         * component constructor.
         */
        private final AVSyncData releasedAVSyncData = new AVSyncData();
        private final AVSyncData scheduledAVSyncData = new AVSyncData();

        /**
         * Time of the last summary log, in microseconds in the System.nanoTime scale, matching the
         * release times divided by 1000 that it is compared against.
         */
        private long lastLogMeandAndDeviationTimestampUs;

        public DebugVideoFrameMetadataListener(@NonNull final PlayerController playerController, final long logAVSyncThresholdUs, final long logMeanAndDeviationPeriodUs) {
            this.playerController = playerController;
            this.logAVSyncThresholdUs = logAVSyncThresholdUs;
            this.logMeanAndDeviationPeriodUs = logMeanAndDeviationPeriodUs;

            // Starting from construction time means the first summary appears one full period
            // after this listener was built, not at the first frame.
            lastLogMeandAndDeviationTimestampUs = System.nanoTime() / 1000;
        }

        /**
         * Records the AV sync of a frame that is scheduled for rendering and logs it when it exceeds
         * the configured threshold.
         *
         * @param presentationTimeUs The presentation time of the frame, in microseconds.
         * @param releaseTimeNs      The release time of the frame, in nanoseconds.
         * @param format             The format of the frame.
         * @param mediaFormat        The framework media format associated with the frame, or {@code null}.
         */
        @Override
        public void onVideoFrameAboutToBeRendered(final long presentationTimeUs, final long releaseTimeNs, @NonNull final Format format, @Nullable final MediaFormat mediaFormat) {
            // Scheduled frames only update statistics and may log; unlike released frames, they
            // never trigger the periodic summary.
            final long avSyncTimeUs = getVideoAVSyncTimeUs(presentationTimeUs, releaseTimeNs);
            scheduledAVSyncData.update(avSyncTimeUs);
            if (shouldLogAVSync(avSyncTimeUs)) {
                Log.d("DebugPlugin", "Video (PTS) us: " + presentationTimeUs + " scheduled at System us: " + releaseTimeNs / 1000 + ", AVsync us: " + avSyncTimeUs + ", LiveStart us: " + playerController.getLiveStartTime());
            }
        }

        @Override
        public void onFrameRendered(@NonNull final MediaCodecAdapter codec, final long presentationTimeUs, final long releaseTimeNs) {
            // releaseTimeNs is the time the codec was asked to show the frame; converting to
            // microseconds happens inside the helper.
            final long avSyncTimeUs = getVideoAVSyncTimeUs(presentationTimeUs, releaseTimeNs);
            releasedAVSyncData.update(avSyncTimeUs);
            if (shouldLogAVSync(avSyncTimeUs)) {
                Log.d("DebugPlugin", "Video (PTS) us: " + presentationTimeUs + " released at system us: " + releaseTimeNs / 1000 + ", AVsync us: " + avSyncTimeUs + ", LiveStart us: " + playerController.getLiveStartTime());
            }
            // The periodic summary is paced by frame release times, so it only appears while
            // frames are being released; during pause no summary is logged.
            maybeLogMeanAndDeviation(releaseTimeNs / 1000);
        }

        /**
         * With a 5,000,000 us period and the last log at 1,000,000 us, a frame released at
         * 6,000,000 us logs the summary and moves the mark to 6,000,000.
         */
        private void maybeLogMeanAndDeviation(final long releaseTimeUs) {
            if (shouldLogMeanAndDeviation(releaseTimeUs - lastLogMeandAndDeviationTimestampUs)) {
                Log.d("DebugPlugin", toString());
                lastLogMeandAndDeviationTimestampUs = releaseTimeUs;
            }
        }

        /**
         * Compares magnitudes, so early and late frames log alike and a negative threshold acts
         * like its absolute value; with 20,000 us, -25,000 logs and 15,000 does not.
         */
        private boolean shouldLogAVSync(final long valueUs) {
            return AVSyncData.abs(valueUs) > AVSyncData.abs(logAVSyncThresholdUs);
        }

        /**
         * Uses >= so a gap exactly equal to the period logs; a period of 0 or less logs a summary
         * on every released frame.
         */
        private boolean shouldLogMeanAndDeviation(final long elapsedUs) {
            return elapsedUs >= logMeanAndDeviationPeriodUs;
        }

        @Override
        @NonNull
        public String toString() {
            return "AV Scheduled AV sync us: " + scheduledAVSyncData + " | AV Released AV sync us: " + releasedAVSyncData;
        }

        /**
         * Sync offset is the gap between video and audio on the wall clock minus their gap in
         * media time. PTS 10,000,000, audio position 9,960,000, and release 50,000 us after now
         * give 50,000 - 40,000 = 10,000 us, so display is 10 ms behind what media time implies.
         */
        private long getVideoAVSyncTimeUs(final long presentationTimeUs, final long releaseTimeNs) {
            // The period-relative playhead serves as the audio reference, so presentationTimeUs is
            // assumed to share the period time base.
            final long audioPositionUs = playerController.getPositionInPeriod();
            final long audioWindowPositionUs = playerController.getPosition();
            // Samples "now" when this callback runs, which stands in for the moment the audio
            // playhead was read.
            final long audioReleaseTimeUs = System.nanoTime() / 1000;

            // Positive when the video frame is ahead of the audio playhead in media time.
            final long ptsVideoAudioDeltaUs = presentationTimeUs - audioPositionUs;
            // Positive when the frame will be shown after the current system time, that is, a
            // frame scheduled ahead of display.
            final long systemDisplayVideoAudioDeltaUs = releaseTimeNs / 1000 - audioReleaseTimeUs;
            // Zero when the wall-clock gap equals the media-time gap; the sign shows which side
            // leads.
            final long avSyncTimeUs = systemDisplayVideoAudioDeltaUs - ptsVideoAudioDeltaUs;
            // The audio-side line is logged here, before the caller logs its video-side line, so
            // an over-threshold frame yields two consecutive log entries.
            if (shouldLogAVSync(avSyncTimeUs)) {
                Log.d("DebugPlugin", "Audio (Playhead) us: " + audioPositionUs + " windowUs: " + audioWindowPositionUs + " released at system us: " + audioReleaseTimeUs);
            }
            return avSyncTimeUs;
        }
    }

    /**
     * Formats each download event into one log line; every callback returns early unless its own
     * plugin flag is set at the moment the event arrives.
     */
    private static class DebugStreamingListener extends AbstractStreamingEventListener {
        private final DebugPlugin debugPlugin;
        private final PlayerController playerController;

        public DebugStreamingListener(DebugPlugin debugPlugin, PlayerController playerController) {
            super();
            this.debugPlugin = debugPlugin;
            this.playerController = playerController;
        }

        @Override
        public void onLoadCompleted(@NonNull final DataSpec dataSpec, final int dataType, final int trackType,
                                    final int trigger, @Nullable final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs,
                                    final long elapsedRealtimeMs, final long bytesLoaded, final long loadDurationMs,
                                    final int currentAttempt, final int maxAttempts, final Map<String, List<String>> responseHeaders) {
            // The flag is read on every event, so logging can be switched on or off mid-playback
            // without re-registering.
            if (!debugPlugin.getLogDownloadCompleted()) {
                return;
            }
            final StringBuilder builder = new StringBuilder("Download completed.");
            appendBasicRequestData(dataSpec, dataType, trackType, format, mediaStartTimeMs, mediaEndTimeMs, builder);
            Utils.append("Loaded", StringUtils.stringForComputerSize(bytesLoaded), builder);
            Utils.append("Download-Time", Utils.millisecondTimeToString(loadDurationMs), builder);
            // Bits per second from bytes and milliseconds: 500,000 bytes in 2,000 ms gives 500,000
            // * 8 / 2.0 = 2,000,000.
            final long bitrate = (long) (bytesLoaded * 8 / (loadDurationMs / 1000.0));
            Utils.append("Speed", StringUtils.stringForBitrate(bitrate), builder);
            Log.d("DebugPlugin", builder.toString());
        }

        @Override
        public void onLoadStarted(@NonNull final DataSpec dataSpec, final int dataType, final int trackType,
                                  final int trigger, @Nullable final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs,
                                  final int currentAttempt, final int maxAttempts, final Map<String, List<String>> responseHeaders) {
            // Start events carry no byte count or duration, so only the request description is
            // logged.
            if (!debugPlugin.getLogDownloadStarted()) {
                return;
            }
            final StringBuilder builder = new StringBuilder("Download started.");
            appendBasicRequestData(dataSpec, dataType, trackType, format, mediaStartTimeMs, mediaEndTimeMs, builder);
            Log.d("DebugPlugin", builder.toString());
        }

        @Override
        public void onLoadCanceled(@NonNull final DataSpec dataSpec, final int dataType, final int trackType,
                                   final int trigger, @Nullable final Format format, final long mediaStartTimeMs,
                                   final long mediaEndTimeMs, final long elapsedRealtimeMs, final long bytesLoaded,
                                   final long loadDurationMs, final int currentAttempt, final int maxAttempts, final Map<String, List<String>> responseHeaders) {
            // Same layout as the completed log, so partial transfers can be compared with full
            // ones.
            if (!debugPlugin.getLogDownloadCanceled()) {
                return;
            }
            final StringBuilder builder = new StringBuilder("Download canceled.");
            appendBasicRequestData(dataSpec, dataType, trackType, format, mediaStartTimeMs, mediaEndTimeMs, builder);
            Utils.append("Loaded", StringUtils.stringForComputerSize(bytesLoaded), builder);
            Utils.append("Download-Time", Utils.millisecondTimeToString(loadDurationMs), builder);
            // Uses the bytes transferred before cancellation, so the speed reflects the partial
            // transfer; 100,000 bytes in 500 ms gives 1,600,000.
            final long bitrate = (long) (bytesLoaded * 8 / (loadDurationMs / 1000.0));
            Utils.append("Speed", StringUtils.stringForBitrate(bitrate), builder);
            Log.d("DebugPlugin", builder.toString());
        }

        @Override
        public void onLoadError(@NonNull final DataSpec dataSpec, final int dataType, final int trackType,
                                final int trigger, @Nullable final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs,
                                final long elapsedRealtimeMs, final long bytesLoaded, final long loadDurationMs, final int currentAttempt,
                                final int maxAttempts, final Map<String, List<String>> responseHeaders, @Nullable final DownloadException downloadException) {
            if (!debugPlugin.getLogDownloadError()) {
                return;
            }
            final StringBuilder builder = new StringBuilder("Download error.");
            appendBasicRequestData(dataSpec, dataType, trackType, format, mediaStartTimeMs, mediaEndTimeMs, builder);
            // Retries are attempts beyond the first; attempt 2 of 3 prints "[Retries: 1]".
            Utils.append("Attempt", currentAttempt + " of " + maxAttempts + " [Retries: " + (currentAttempt - 1) + "]", builder);
            // HTTP code and message are added only when the exception is present; otherwise the
            // line holds just the request data and attempt count.
            if (downloadException != null) {
                Utils.append("HTTP-Code", downloadException.getStatusCode(), builder);
                Utils.append("Error-Message", downloadException.getMessage(), builder);
            }
            Log.d("DebugPlugin", builder.toString());
        }

        @Override
        public void onUpstreamDiscarded(final int trackType, final long mediaStartTimeMs, final long mediaEndTimeMs) {
            if (!debugPlugin.getLogDownloadUpstreamDiscarded()) {
                return;
            }
            // Reports a discarded media range and estimates the buffer left after dropping it.
            final StringBuilder builder = new StringBuilder("Buffer discarded.");
            builder.append(" Track:").append(Utils.trackIdToString(trackType));
            Utils.append("Media-Time", Utils.mediaTimesToString(mediaStartTimeMs, mediaEndTimeMs), builder);

            // The pre-buffer time is read as microseconds, which is how it is formatted below.
            long bufferAheadUs = playerController.getPreBufferTime();
            Utils.append("Buffer-Now:", StringUtils.stringForTime(bufferAheadUs, TimeUnit.MICROSECONDS), builder);

            // The discarded span is subtracted in milliseconds: a 10,000,000 us buffer with 2,000
            // to 4,000 ms discarded prints 10,000 - 2,000 = 8,000 ms.
            Utils.append("Buffer-After-Discard:", StringUtils.stringForTime((bufferAheadUs / 1000) - (mediaEndTimeMs - mediaStartTimeMs), TimeUnit.MILLISECONDS), builder);
            Log.d("DebugPlugin", builder.toString());
        }

        /**
         * Shared prefix for load logs: track and data type, URI, byte range, optional size, media
         * time span and format, appended to the caller's builder in that order.
         */
        private static void appendBasicRequestData(@NonNull final DataSpec dataSpec, final int dataType,
                                                   final int trackType, @Nullable final Format format,
                                                   final long mediaStartTimeMs, final long mediaEndTimeMs, final StringBuilder builder) {
            builder.append(" Track:").append(Utils.trackIdToString(trackType)).append("/").append(Utils.dataTypeToString(dataType));
            Utils.append("URI", dataSpec.uri, builder);
            Utils.append("Range", Utils.rangeRequestToString(dataSpec), builder);
            // A non-positive length means the length is unset or unknown, so the size field is
            // omitted instead of printing a meaningless value.
            if (dataSpec.length > 0) {
                Utils.append("Size", StringUtils.stringForComputerSize(dataSpec.length), builder);
            }
            Utils.append("Media-Time", Utils.mediaTimesToString(mediaStartTimeMs, mediaEndTimeMs), builder);
            Utils.append("Format", Utils.videoFormatToString(format), builder);
        }
    }

    /**
     * Stateless logger; TIME_UNSET per-type buffer durations print as unknown instead of a
     * sentinel number.
     */
    private static final class DebugLoadControlListener implements LoadControlListener {
        @Override
        public void onLoadingChanged(boolean loading, long bufferedDurationUs, long audioBufferedDurationUs, long videoBufferedDurationUs, boolean aboveTimeMarks, float bufferLoad) {
            Log.d("DebugPlugin", "Loading: " + loading +
                ", bufferedDurationUs = " + bufferedDurationUs +
                ", audioBufferedDurationUs = " + (audioBufferedDurationUs != C.TIME_UNSET ? audioBufferedDurationUs : "unknown") +
                ", videoBufferedDurationUs = " + (videoBufferedDurationUs != C.TIME_UNSET ? videoBufferedDurationUs : "unknown") +
                ", aboveTimeMarks = " + aboveTimeMarks +
                ", bufferLoad = " + bufferLoad);
        }
    }

    /**
     * Logs only period transitions; the timeline callback is left empty because the period log
     * needs no timeline state.
     */
    private static final class DebugTimelineListener implements TimelineListener {
        @Override
        public void onTimelineChanged(@NonNull Timeline timeline, Object manifest) {
        }

        /**
         * A null period marks the end of the available periods and gets its own message instead of
         * a period description.
         */
        @Override
        public void onPeriodChanged(@Nullable Timeline.Period period) {
            if (period != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Period change to: ").append("id = ").append(period.id != null ? period.id.toString() : null).append(" duration = ").append(period.durationUs != C.TIME_UNSET ? period.durationUs : "undefined").append(" us");
                Log.d("DebugPlugin", sb.toString());
            } else {
                Log.d("DebugPlugin", "No more periods to play");
            }
        }
    }

    /**
     * Logs video decoder lifecycle events and measures time from open (or decoder enable) to the
     * first rendered frame. As a player listener it also prints the current decoder counters on
     * each playback position update.
     */
    private static class DebugVideoRendererListener extends AbstractPlayerListener implements VideoRendererListener {
        /**
         * Holds the counters object handed over in onVideoEnabled, which the renderer keeps
         * updating, so later logCounters calls print current values; null once video is disabled.
         */
        private DecoderCounters counters;
        /**
         * Start of the first-frame measurement in wall-clock milliseconds; TIME_UNSET means no
         * measurement is pending.
         */
        private long openStateTimeMs = C.TIME_UNSET;

        /**
         * The config is not read; only the timestamp matters, which arms the next first-frame
         * measurement.
         */
        void onOpenState(@NonNull PlayerConfig playerConfig) {
            openStateTimeMs = System.currentTimeMillis();
        }

        @Override
        public void onVideoEnabled(DecoderCounters decoderCounters) {
            Log.d("DebugPlugin", "Video Decoder Enabled: " + Utils.decoderCountersToString(decoderCounters));
            counters = decoderCounters;
            // Restarting the timer here means the logged first-frame latency excludes time spent
            // before the decoder was enabled.
            openStateTimeMs = System.currentTimeMillis();
        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            Log.d("DebugPlugin", "Video Decoder Initialized in " + initializationDurationMs + "ms. Decoder: " + decoderName);
        }

        @Override
        public void onVideoDecoderReleased(@NonNull String decoderName, long releasedTimestampMs, long releaseDurationMs) {
            Log.d("DebugPlugin", "Video Decoder Released in " + releaseDurationMs + "ms. Decoder: " + decoderName);
        }

        @Override
        public void onVideoInputFormatChanged(Format format) {
            Log.d("DebugPlugin", "Video Decoder Input Format Changed: " + Utils.videoFormatToString(format));
        }

        @Override
        public void onDroppedFrames(int frameCount, long elapsedMs) {
            Log.d("DebugPlugin", "Video Decoder Dropped Frames: " + frameCount + " in " + elapsedMs + "ms");
        }

        @Override
        public void onRenderedFirstFrame(@NonNull Object surface) {
            // Logs only once per arming: after 1,234 ms from open it prints 1234 ms and then
            // disarms, so further first-frame events stay silent until the next open or enable.
            if (openStateTimeMs != C.TIME_UNSET) {
                Log.d("DebugPlugin", "Video Decoder Rendered First Frame in " + (System.currentTimeMillis() - openStateTimeMs) + "ms");
                openStateTimeMs = C.TIME_UNSET;
            }
        }

        @Override
        public void onVideoDisabled(DecoderCounters counters) {
            Log.d("DebugPlugin", "Video Decoder Disabled: " + Utils.decoderCountersToString(counters));
            // Clearing the reference stops logCounters after the decoder is gone, so stale
            // counters are never printed.
            this.counters = null;
        }

        /**
         * Position updates drive periodic counter output; this only happens while the listener is
         * registered as a player listener through enableLogDecoderCounters.
         */
        @Override
        public void onPlaybackPositionChanged(long positionMs) {
            logCounters();
        }

        /**
         * Silent until a decoder has been enabled and after it is disabled.
         */
        void logCounters() {
            if (counters != null) {
                Log.d("DebugPlugin", "Video Decoder Counters: " + Utils.decoderCountersToString(counters));
            }
        }

    }

    /**
     * Audio counterpart of the video listener: decoder lifecycle and sink underrun logging, plus
     * counter output on position updates; it has no first-frame timing.
     */
    private static class DebugAudioRendererListener extends AbstractPlayerListener implements AudioRendererListener {
        @Nullable
        private DecoderCounters counters;

        /**
         * Keeps the live counters object so later position updates print its current values.
         */
        @Override
        public void onAudioEnabled(@NonNull DecoderCounters counters) {
            Log.d("DebugPlugin", "Audio Decoder Enabled: " + Utils.decoderCountersToString(counters));
            this.counters = counters;
        }

        @Override
        public void onAudioDecoderInitialized(@NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            Log.d("DebugPlugin", "Audio Decoder Initialized in " + initializationDurationMs + "ms. Decoder: " + decoderName);
        }

        @Override
        public void onAudioInputFormatChanged(@NonNull Format format) {
            Log.d("DebugPlugin", "Audio Decoder Input Format Changed: " + Utils.audioFormatToString(format));
        }

        @Override
        public void onAudioDisabled(@NonNull DecoderCounters counters) {
            Log.d("DebugPlugin", "Audio Decoder Disabled: " + Utils.decoderCountersToString(counters));
            // Drops the counters so no stale values print after the audio decoder is gone.
            this.counters = null;
        }

        @Override
        public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
            Log.d("DebugPlugin", "Audio Decoder Sink Underrun: bufferSize = " + bufferSize + ", bufferSizeMs = " + bufferSizeMs + ", elapsedSinceLastFeedMs = " + elapsedSinceLastFeedMs);
        }

        /**
         * Both mismatch callbacks are left empty, so those audio timing reports are received but
         * never logged.
         */
        @Override
        public void onPositionFramesMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs, long systemTimeUs, long playbackPositionUs) {

        }

        @Override
        public void onSystemTimeUsMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs, long systemTimeUs, long playbackPositionUs) {

        }

        /**
         * Runs only while this listener is added as a player listener by enableLogDecoderCounters.
         */
        @Override
        public void onPlaybackPositionChanged(long positionMs) {
            logCounters();
        }

        void logCounters() {
            if (counters != null) {
                Log.d("DebugPlugin", "Audio Decoder Counters: " + Utils.decoderCountersToString(counters));
            }
        }
    }

    /**
     * Collects the latest timeline and the in-flight media download, and on each player state
     * change or media load start prints a multi-section report: player state, current download,
     * and DASH or HLS timing for the current window.
     */
    private static class ManifestTimingDebugger implements TimelineListener, PlayerListener, StreamingEventListener {
        private final DebugPlugin debugPlugin;
        private PlayerController playerController;
        private Timeline lastTimeline = null;
        /**
         * Only the most recent media load is tracked: a new start replaces it, and any completed,
         * canceled or failed load clears it, including non-media loads.
         */
        private CurrentDownload currentDownload = null;
        /**
         * Decides only whether the report says "video" or "media"; reset together with
         * currentDownload.
         */
        private boolean currentDownloadIsVideo = false;

        /**
         * Snapshot of a media load's request and its media time span, stored in microseconds.
         */
        private static final class CurrentDownload {
            public final DataSpec dataSpec;
            public final long mediaStartTimeUs;
            public final long mediaEndTimeUs;

            CurrentDownload(DataSpec dataSpec, long mediaStartTimeUs, long mediaEndTimeUs) {
                this.dataSpec = dataSpec;
                this.mediaStartTimeUs = mediaStartTimeUs;
                this.mediaEndTimeUs = mediaEndTimeUs;
            }
        }

        /**
         * Self-registration here is why the component never adds this object itself; destroy
         * undoes the same three registrations.
         */
        ManifestTimingDebugger(DebugPlugin debugPlugin, PlayerController playerController) {
            this.debugPlugin = debugPlugin;
            this.playerController = playerController;
            playerController.addTimelineListener(this);
            playerController.addPlayerListener(this);
            playerController.addStreamingEventListener(this);
        }

        /**
         * Nulling the controller makes a second destroy call a no-op for the unregistration part.
         */
        public void destroy() {
            if (playerController != null) {
                playerController.removeTimelineListener(this);
                playerController.removePlayerListener(this);
                playerController.removeStreamingEventListener(this);
                playerController = null;
            }
            // Dropping the timeline makes logTimingInfo return early, because it requires a
            // timeline.
            lastTimeline = null;
        }

        /**
         * Requires the plugin flag, a player and a timeline seen through onTimelineChanged;
         * without any of them nothing is logged. The window is taken from the stored timeline, and
         * the player's indices select within it.
         */
        private void logTimingInfo() {
            if (!debugPlugin.getLogTimingDebugInfo()) {
                return;
            }
            ExoPlayer player = playerController.getPlayer();
            if (null == player || lastTimeline == null) {
                return;
            }
            // Indices come from the live player while the window comes from the last reported
            // timeline, so they assume both describe the same timeline.
            int windowIndex = player.getCurrentWindowIndex();
            int periodIndex = player.getCurrentPeriodIndex();
            // A fresh Window object per call, so no window state is shared between reports.
            final Timeline.Window currentWindow = lastTimeline.getWindow(windowIndex, new Timeline.Window());
            StringBuilder sb = new StringBuilder();
            getPlayerStateInfo(sb, currentWindow, playerController);
            getStreamingInfo(sb, currentWindow, currentDownload, currentDownloadIsVideo);
            // Converts the timeline-wide period index to one relative to the window; current
            // period 5 in a window starting at period 3 gives manifest period 2.
            int periodIndexInWindow = periodIndex - currentWindow.firstPeriodIndex;
            getDashWindowInfo(sb, currentWindow, periodIndexInWindow, playerController);
            getHlsWindowInfo(sb, currentWindow, playerController);
            Log.d("DebugPlugin", sb.toString());
        }

        /**
         * Only the latest timeline is kept; the manifest argument is not needed because the window
         * carries its own manifest.
         */
        @Override
        public void onTimelineChanged(@NonNull Timeline timeline, @Nullable Object manifest) {
            lastTimeline = timeline;
        }

        @Override
        public void onPeriodChanged(@Nullable Timeline.Period period) {
        }

        @Override
        public void onFatalErrorOccurred(@NonNull BranovexPlayerException exception) {
        }

        @Override
        public void onError(@NonNull BranovexPlayerException exception) {
        }

        /**
         * State changes are one of the two triggers for the timing report; the other is a media
         * load start.
         */
        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            logTimingInfo();
        }

        @Override
        public void onSeekTo(long seekPos) {
        }

        @Override
        public void onVideoSizeChanged(final int width, final int height, final float pixelWidthHeightRatio) {
        }

        @Override
        public void onSeekRangeChanged(long currentStartTimeMs, long currentEndTimeMs) {
        }

        @Override
        public void onPlaybackPositionChanged(long positionMs) {
        }

        @Override
        public void onDisplayChanged(DisplayInfo displayInfo, boolean defaultDisplay) {
        }

        @Override
        public void onDurationChanged(long durationUs) {
        }

        @Override
        public void onSpeedChanged(float speed) {
        }

        @Override
        public void onPlayerModelChanged() {
        }

        @Override
        public void onVideoKeyStatusChanged(@NonNull List<VideoTrackQuality> qualities) {
        }

        @Override
        public void onFullyBuffered() {
        }

        /**
         * Any completed load clears the tracked download, even a load that was not the tracked
         * one.
         */
        @Override
        public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
            currentDownload = null;
            currentDownloadIsVideo = false;
        }

        /**
         * Tracks only media and initialization loads; manifest and other data types leave the
         * current tracking untouched and log nothing.
         */
        @Override
        public void onLoadStarted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
            // Initialization segments count as media here, so their start also triggers a report.
            boolean isMediaDownload = dataType == C.DATA_TYPE_MEDIA || dataType == C.DATA_TYPE_MEDIA_INITIALIZATION;
            if (!isMediaDownload) {
                return;
            }
            // A load counts as video when its format's sample MIME type is video, or when the
            // track type is 0 or unknown.
            boolean isVideoDownload = format != null && format.sampleMimeType != null && MimeTypes.isVideo(format.sampleMimeType);
            isVideoDownload = isVideoDownload || trackType == 0;
            isVideoDownload = isVideoDownload || trackType == C.TRACK_TYPE_UNKNOWN;
            // Media times arrive in milliseconds and are stored as microseconds: 2,000 ms becomes
            // 2,000,000 us.
            currentDownload = new CurrentDownload(dataSpec, mediaStartTimeMs * 1000, mediaEndTimeMs * 1000);
            currentDownloadIsVideo = isVideoDownload;
            logTimingInfo();
        }

        @Override
        public void onLoadCanceled(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {
            // Canceled loads clear tracking the same way completed ones do.
            currentDownload = null;
            currentDownloadIsVideo = false;
        }

        @Override
        public void onLoadError(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders, @Nullable DownloadException downloadException) {
            currentDownload = null;
            currentDownloadIsVideo = false;
        }

        @Override
        public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        }

        /**
         * Appends the player section: state, window and period positions, buffer position, window
         * and period counters, and DRM key status per video quality when DRM is configured.
         */
        private static void getPlayerStateInfo(StringBuilder sb, Timeline.Window currentWindow, @NonNull PlayerController playerController) {

            PlayerController.State playerState = playerController.getPlayerState();
            long playbackPosition = playerController.getPosition();
            long availabilityStartTimeMs = C.TIME_UNSET;
            // The availability start time exists only for DASH manifests; for other formats it
            // stays unset and the UTC line below is skipped.
            if (currentWindow.manifest instanceof DashManifest) {
                DashManifest dashManifest = (DashManifest) currentWindow.manifest;
                availabilityStartTimeMs = dashManifest.availabilityStartTimeMs;
            }
            sb.append("╭───────────────────────────────╮\n");
            sb.append("│          Player info          │\n");
            sb.append("├───────────────────────────────╯\n");
            sb.append("│ ┌ State: ").append(playerState).append("\n");
            sb.append("│ ├ Position in window: ").append(playbackPosition).append("us (~").append(StringUtils.stringForTime(playbackPosition, TimeUnit.MICROSECONDS)).append(")\n");

            long positionInPeriod = playerController.getPositionInPeriod();
            sb.append("│ ├ Position in period: ").append(positionInPeriod).append("us\n");
            // UTC is shown as availability start plus the period position; with AST 1,000,000 ms
            // and a 5,000,000 us position, the wall-clock time is 1,005,000 ms.
            if (availabilityStartTimeMs > 0) {
                sb.append("│ │ └ UTC (+AST): ").append(mediaTimeToUTCWallclock(availabilityStartTimeMs + TimeUtils.us2ms(positionInPeriod))).append("\n");
            }

            // Get the player from the playerController to get the window, period and buffer info from it.
            final ExoPlayer player = playerController.getPlayer();
            if (player != null) {
                // The buffered position is converted from milliseconds to microseconds so it
                // prints alongside the other microsecond values.
                long bufferedPosition = player.getBufferedPosition() * 1000;
                int windowIndex = player.getCurrentWindowIndex();
                int periodIndex = player.getCurrentPeriodIndex();
                Timeline currentTimeline = player.getCurrentTimeline();
                sb.append("│ ├ Buffered position : ").append(bufferedPosition).append("us (~").append(StringUtils.stringForTime(bufferedPosition, TimeUnit.MICROSECONDS)).append(")\n");
                // Indices are printed one-based: window index 0 of 3 windows prints "1/3".
                sb.append("│ ├ Window: ").append(windowIndex + 1).append("/").append(currentTimeline.getWindowCount()).append("\n");
                sb.append("│ └ Period: ").append(periodIndex + 1).append("/").append(currentTimeline.getPeriodCount()).append("\n");
            }
            final PlayerConfig playerConfig = playerController.getPlayerConfig();
            // Key status is listed only when the current config carries a DRM configuration; clear
            // playback skips the section.
            if (playerConfig != null && playerConfig.drmConfiguration != null) {
                List<VideoTrackQuality> videoQualities = playerController.getVideoQualities();
                sb.append("│ ┌ DRM Key Status\n");
                sb.append("│ ├─┬ Video qualities\n");
                for (VideoTrackQuality videoTrackQuality : videoQualities) {
                    sb.append("│ │ ├ ").append(videoTrackQuality.getWidth()).append("x").append(videoTrackQuality.getHeight()).append(": ").append(videoTrackQuality.getDrmKeyStatus()).append("\n");
                }
            }
            sb.append("╰────────────────────────────────\n");
        }

        /**
         * Appends the download section; the detail block appears only while a media load is being
         * tracked.
         */
        private static void getStreamingInfo(StringBuilder sb, Timeline.Window currentWindow, CurrentDownload currentDownload, boolean currentDownloadIsVideo) {
            sb.append("╔═══════════════════════════════╗\n");
            sb.append("║        Streaming info         ║\n");
            sb.append("╠═══════════════════════════════╝\n");
            // With nothing tracked, the flag is false and the line reads "Downloading media? no".
            sb.append("║ ─ Downloading ").append(currentDownloadIsVideo ? "video" : "media").append("? ").append(currentDownload == null ? "no" : "yes").append("\n");
            if (null != currentDownload) {
                // As in the player section, UTC times are computed only for DASH manifests with a
                // positive availability start.
                long availabilityStartTimeMs = C.TIME_UNSET;
                if (currentWindow.manifest instanceof DashManifest) {
                    DashManifest dashManifest = (DashManifest) currentWindow.manifest;
                    availabilityStartTimeMs = dashManifest.availabilityStartTimeMs;
                }
                sb.append("║ ┌ Current ").append(currentDownloadIsVideo ? "video" : "media").append(" download\n");
                sb.append("║ ├─ Uri: ").append(currentDownload.dataSpec.uri).append("\n");
                sb.append("║ ├─ Position: ").append(currentDownload.dataSpec.position).append("\n");
                sb.append("║ ├─ Absolute stream position: ").append(currentDownload.dataSpec.absoluteStreamPosition).append("\n");

                sb.append("║ ├─ Media start time: ").append(currentDownload.mediaStartTimeUs).append("us\n");
                if (availabilityStartTimeMs > 0) {
                    sb.append("║ │  └ UTC: ").append(mediaTimeToUTCWallclock(availabilityStartTimeMs + TimeUtils.us2ms(currentDownload.mediaStartTimeUs))).append("\n");
                }
                sb.append("║ └─ Media end time  : ").append(currentDownload.mediaEndTimeUs).append("us\n");
                if (availabilityStartTimeMs > 0) {
                    sb.append("║    └ UTC: ").append(mediaTimeToUTCWallclock(availabilityStartTimeMs + TimeUtils.us2ms(currentDownload.mediaEndTimeUs))).append("\n");
                }
            }
            sb.append("╚════════════════════════════════\n");
        }

        private static String mediaTimeToUTCWallclock(long mediaTimeMs) {
            // A new formatter is built per call, so no formatter state is shared between calls or
            // threads.
            SimpleDateFormat dateFormatWithMs = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSS", Locale.US);
            dateFormatWithMs.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormatWithMs.format(new Date(mediaTimeMs));
        }

        /**
         * Appends the DASH section for the window's manifest and, for the selected audio and video
         * adaptation sets, the timing of the last segment in the period. It returns at once for
         * non-DASH manifests.
         */
        private static void getDashWindowInfo(StringBuilder sb, Timeline.Window currentWindow, int periodIndex, PlayerController playerController) {
            if (!(currentWindow.manifest instanceof DashManifest)) {
                return;
            }
            DashManifest dashManifest = (DashManifest) currentWindow.manifest;
            // The index is relative to the window, not the manifest; an out-of-range value is
            // logged as an error and the DASH section is left out.
            if (periodIndex < 0 || periodIndex >= dashManifest.getPeriodCount()) {
                Log.e("DebugPlugin", "Period index out of bounds: index = " + periodIndex + ", size = " + dashManifest.getPeriodCount());
                return;
            }
            Period period = dashManifest.getPeriod(periodIndex);
            sb.append("┏━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┓\n");
            sb.append("┃   Dash Timeline timing info   ┃\n");
            sb.append("┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┫\n");
            // Falls back to the window's duration when the period has no known duration; the
            // header line states which source was used.
            long durationUs = dashManifest.getPeriodDurationUs(periodIndex);
            long availabilityStartTimeMs = dashManifest.availabilityStartTimeMs;
            boolean durationFromPeriod = true;
            if (durationUs == C.TIME_UNSET) {
                durationUs = currentWindow.durationUs;
                durationFromPeriod = false;
            }
            sb.append("┃ ┌ Duration (from ").append(durationFromPeriod ? "period" : "window").append(")      ┃\n");
            sb.append("┃ ├ ").append(StringUtils.stringForTime(durationUs, TimeUnit.MICROSECONDS)).append(" | ").append(durationUs).append("us\n");

            // AST is printed only when positive, so on-demand manifests without one skip the UTC
            // lines.
            if (availabilityStartTimeMs > 0) {
                sb.append("┃ └ AvailabilityStartTime: ").append(availabilityStartTimeMs).append("ms\n");
                sb.append("┃   └ UTC: ").append(mediaTimeToUTCWallclock(availabilityStartTimeMs)).append("\n");
            }
            sb.append("┗━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛\n");
            // selected adaptation sets info
            for (int audioGroupIndex = 0; audioGroupIndex < period.adaptationSets.size(); ++audioGroupIndex) {
                // The loop index doubles as the track group index in the fallback matching below,
                // assuming adaptation sets map one to one onto track groups.
                AdaptationSet adaptationSet = period.adaptationSets.get(audioGroupIndex);
                // Stays -1 when no representation matches; such sets are skipped without output.
                int selectedGroupIndex = -1;
                String title = null;
                if (adaptationSet.type == C.TRACK_TYPE_AUDIO) {
                    title = "Audio";
                    AudioTrack audioTrack = playerController.getAudioTrack();
                    if (audioTrack == null) {
                        continue;
                    }
                    // Matching by format id is preferred; the first representation whose id equals
                    // the selected track id is taken.
                    if (audioTrack.getId() != null) {
                        for (int rep = 0; rep < adaptationSet.representations.size(); rep++) {
                            Representation r = adaptationSet.representations.get(rep);
                            if (r.format != null && r.format.id != null && r.format.id.equals(audioTrack.getId())) {
                                selectedGroupIndex = rep;
                                break;
                            }
                        }
                    } else { // fall back to the track group and track index
                        // Without an id, the set is taken only when the track's original group
                        // index equals this set's position, and then the original track index is
                        // used as the representation index.
                        int trackGroupIndex = audioTrack.getOriginalGroupIndex();
                        if (trackGroupIndex != audioGroupIndex) {
                            continue;
                        }
                        selectedGroupIndex = audioTrack.getOriginalTrackIndex();
                    }
                } else if (adaptationSet.type == C.TRACK_TYPE_VIDEO) {
                    title = "Video";
                    // The same selection logic as for audio, applied to the current video quality.
                    VideoTrackQuality videoTrackQuality = playerController.getVideoQuality();
                    if (videoTrackQuality == null) {
                        continue;
                    }
                    if (videoTrackQuality.getId() != null) {
                        for (int rep = 0; rep < adaptationSet.representations.size(); rep++) {
                            Representation r = adaptationSet.representations.get(rep);
                            if (r.format != null && r.format.id != null && r.format.id.equals(videoTrackQuality.getId())) {
                                selectedGroupIndex = rep;
                                break;
                            }
                        }
                    } else { // fallback
                        int trackGroupIndex = videoTrackQuality.getOriginalGroupIndex();
                        // Compares with the loop's adaptation-set index, which is the same counter
                        // used for audio sets.
                        if (trackGroupIndex != audioGroupIndex) {
                            continue;
                        }
                        selectedGroupIndex = videoTrackQuality.getOriginalTrackIndex();
                    }
                } else {
                    continue;
                }
                // Sets with no match produce no lines at all, not even a header.
                if (selectedGroupIndex == -1) {
                    continue;
                }
                // The fallback index comes from the track model and may exceed this set's
                // representation list, so it is checked before get.
                if (selectedGroupIndex >= adaptationSet.representations.size()) {
                    Log.e("DebugPlugin", "Representation index out of bounds: index = " + selectedGroupIndex + ", size = " + adaptationSet.representations.size());
                    continue;
                }

                sb.append("┃ Selected [").append(title).append("] AdaptationSet").append(" - track group index: ").append(audioGroupIndex).append(" - track index: ").append(selectedGroupIndex).append(" - id: ").append(adaptationSet.id).append("\n");

                Representation representation = adaptationSet.representations.get(selectedGroupIndex);
                // Only multi-segment representations can report segment numbers and times;
                // single-segment ones get a warning line instead.
                if (representation instanceof Representation.MultiSegmentRepresentation) {
                    long periodMs = 0;
                    if (availabilityStartTimeMs > 0) {
                        // Wall-clock start of the period in milliseconds
                        periodMs = availabilityStartTimeMs + (currentWindow.positionInFirstPeriodUs / 1000) + period.startMs;
                    }
                    Representation.MultiSegmentRepresentation rep = (Representation.MultiSegmentRepresentation) representation;
                    // Asks for the segment at the period's end time, giving the last segment index
                    // inside the period's duration.
                    long lastSegmentIndex = rep.getSegmentNum(durationUs, durationUs);
                    long lastSegmentStartTime = rep.getTimeUs(lastSegmentIndex);
                    // Passes the period's own duration, which may be unset, even when durationUs
                    // fell back to the window's duration above.
                    long lastSegmentDuration = rep.getDurationUs(lastSegmentIndex, dashManifest.getPeriodDurationUs(periodIndex));

                    sb.append("┃ ┌ Representation: ").append(representation.format).append("\n");
                    sb.append("┃ ├ Last segment\n");
                    sb.append("┃ ├─ Index: ").append(lastSegmentIndex).append("\n");
                    sb.append("┃ ├─ Start time: ").append(lastSegmentStartTime).append("us\n");
                    if (availabilityStartTimeMs > 0) {
                        sb.append("┃ │  └ UTC: ").append(mediaTimeToUTCWallclock(periodMs + TimeUtils.us2ms(lastSegmentStartTime))).append("\n");
                    }
                    sb.append("┃ ├─ End time  : ").append(lastSegmentStartTime + lastSegmentDuration).append("us\n");
                    if (availabilityStartTimeMs > 0) {
                        sb.append("┃ │  └ UTC: ").append(mediaTimeToUTCWallclock(periodMs + TimeUtils.us2ms(lastSegmentStartTime + lastSegmentDuration))).append("\n");
                    }
                    sb.append("┃ └─ Duration  : ").append(lastSegmentDuration).append("us\n");
                } else {
                    // The warning keeps the selected-set header paired with its closing line, so
                    // the box stays balanced.
                    sb.append("┃ \u26a0\ufe0f Not a MultiSegmentRepresentation!\n");
                }
                sb.append("┗━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n");
            }
        }

        /**
         * Appends the HLS section: playlist duration and start, selected tracks, the segment that
         * holds the current position, and the last segment's sequence and times. It returns at
         * once for non-HLS manifests.
         */
        private static void getHlsWindowInfo(StringBuilder sb, Timeline.Window currentWindow, PlayerController playerController) {
            if (!(currentWindow.manifest instanceof HlsManifest)) {
                return;
            }
            HlsManifest hlsManifest = (HlsManifest) currentWindow.manifest;
            HlsMediaPlaylist mediaPlaylist = hlsManifest.mediaPlaylist;
            sb.append("┏━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┓\n");
            sb.append("┃   HLS Timeline timing info   ┃\n");
            sb.append("┣━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┫\n");
            // Without a media playlist the box is closed right away and no track or segment info
            // is given.
            if (mediaPlaylist == null) {
                sb.append("┃ \u26a0\ufe0f Media playlist not available\n");
                sb.append("┗━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛\n");
                return;
            }
            sb.append("┃ ┌ Duration (from playlist)   ┃\n");
            sb.append("┃ ├ ").append(StringUtils.stringForTime(mediaPlaylist.durationUs, TimeUnit.MICROSECONDS)).append(" | ").append(mediaPlaylist.durationUs).append("us\n");
            // With a program date time, startTimeUs is treated as epoch microseconds and shown as
            // UTC; otherwise it is printed as a relative value.
            if (mediaPlaylist.hasProgramDateTime) {
                long programDateTimeMs = TimeUtils.us2ms(mediaPlaylist.startTimeUs);
                sb.append("┃ └ ProgramDateTime: ").append(programDateTimeMs).append("ms\n");
                sb.append("┃   └ UTC: ").append(mediaTimeToUTCWallclock(programDateTimeMs)).append("\n");
            } else {
                sb.append("┃ └ Start time (relative): ").append(mediaPlaylist.startTimeUs).append("us\n");
            }
            sb.append("┗━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━┛\n");
            // Records whether a video block was opened, so the playlist line below picks the
            // matching box-drawing prefix.
            boolean selectedVideoRepresentation = false;
            VideoTrackQuality videoTrackQuality = playerController.getVideoQuality();
            if (videoTrackQuality != null) {
                selectedVideoRepresentation = true;
                int trackGroupIndex = videoTrackQuality.getOriginalGroupIndex();
                int selectedGroupIndex = videoTrackQuality.getOriginalTrackIndex();
                sb.append("┃ Selected [Video] Track").append(" - track group index: ").append(trackGroupIndex).append(" - track index: ").append(selectedGroupIndex).append(" - id: ").append(videoTrackQuality.getId()).append("\n");
                sb.append("┃ ┌ Track info: ").append(videoTrackQuality).append("\n");
            }
            AudioTrack audioTrack = playerController.getAudioTrack();
            if (audioTrack != null) {
                sb.append("┃ Selected [Audio] Track").append(" - track group index: ").append(audioTrack.getOriginalGroupIndex()).append(" - track index: ").append(audioTrack.getOriginalTrackIndex()).append(" - id: ").append(audioTrack.getId()).append(" - label: ").append(audioTrack.getLabel()).append("\n");
            }
            // An empty segment list ends the section here, which also keeps segments.get(size - 1)
            // below from being reached.
            if (mediaPlaylist.segments.isEmpty()) {
                sb.append("┃ \u26a0\ufe0f No segments in media playlist\n");
                sb.append("┗━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n");
                return;
            }
            // The window position is compared with playlist-relative segment start times.
            long currentPositionUs = playerController.getPosition();
            HlsMediaPlaylist.Segment currentSegment = null;
            int currentSegmentIndex = -1;
            // Linear search for the segment whose half-open range holds the position; with
            // 6,000,000 us segments, a 13,000,000 us position falls in index 2 (12,000,000 to
            // 18,000,000).
            for (int i = 0; i < mediaPlaylist.segments.size(); i++) {
                HlsMediaPlaylist.Segment segment = mediaPlaylist.segments.get(i);
                long segmentStartUs = segment.relativeStartTimeUs;
                long segmentEndUs = segmentStartUs + segment.durationUs;
                // The end is exclusive, so a position exactly at a boundary belongs to the
                // following segment.
                if (currentPositionUs >= segmentStartUs && currentPositionUs < segmentEndUs) {
                    currentSegment = segment;
                    currentSegmentIndex = i;
                    break;
                }
            }
            // Show current playback position in terms of EXTINF-tracked segment durations
            if (currentSegment != null) {
                // Sequence number equals the playlist's media sequence plus the list index: media
                // sequence 100 and index 2 give 102.
                long sequence = mediaPlaylist.mediaSequence + currentSegmentIndex;
                long segStartUs = currentSegment.relativeStartTimeUs;
                long segEndUs = segStartUs + currentSegment.durationUs;
                // In the 6-second example, position 13,000,000 us in a segment starting at
                // 12,000,000 us gives an offset of 1,000,000 us.
                long offsetInSegmentUs = currentPositionUs - segStartUs;
                sb.append("┃ ┌ Playback (EXTINF-based)\n");
                sb.append("┃ ├─ Position: ").append(currentPositionUs).append("us\n");
                sb.append("┃ ├─ Segment sequence: ").append(sequence).append("\n");
                sb.append("┃ ├─ Segment start: ").append(segStartUs).append("us\n");
                sb.append("┃ ├─ Segment end  : ").append(segEndUs).append("us\n");
                sb.append("┃ └─ Offset in segment: ").append(offsetInSegmentUs).append("us\n");
            } else {
                sb.append("┃ \u26a0\ufe0f Playback (EXTINF-based): position ").append(currentPositionUs).append("us is outside playlist range\n");
            }

            // Last segment info
            int lastSegmentIndex = mediaPlaylist.segments.size() - 1;
            // The list is known to be non-empty here, so the last index is at least 0.
            HlsMediaPlaylist.Segment lastSegment = mediaPlaylist.segments.get(lastSegmentIndex);
            long lastSegmentSequence = mediaPlaylist.mediaSequence + lastSegmentIndex;
            long lastSegmentStartTime = lastSegment.relativeStartTimeUs;
            long lastSegmentEndTime = lastSegment.relativeStartTimeUs + lastSegment.durationUs;
            // When a video block already opened with "┌", the playlist line continues it with "├";
            // otherwise it opens the block itself.
            sb.append(selectedVideoRepresentation ? "┃ ├ Playlist: " : "┃ ┌ Playlist: ").append(mediaPlaylist.baseUri).append("\n");
            sb.append("┃ ├ Last segment\n");
            sb.append("┃ ├─ Media sequence: ").append(lastSegmentSequence).append("\n");
            sb.append("┃ ├─ Start time: ").append(lastSegmentStartTime).append("us\n");
            if (mediaPlaylist.hasProgramDateTime) {
                // UTC is the playlist's absolute start plus the segment's relative start,
                // converted to milliseconds before formatting.
                long mediaTimeMs = TimeUtils.us2ms(mediaPlaylist.startTimeUs + lastSegmentStartTime);
                sb.append("┃ │  └ UTC: ").append(mediaTimeToUTCWallclock(mediaTimeMs)).append("\n");
            }
            sb.append("┃ ├─ End time  : ").append(lastSegmentEndTime).append("us\n");
            if (mediaPlaylist.hasProgramDateTime) {
                long mediaTimeMs = TimeUtils.us2ms(mediaPlaylist.startTimeUs + lastSegmentEndTime);
                sb.append("┃ │  └ UTC: ").append(mediaTimeToUTCWallclock(mediaTimeMs)).append("\n");
            }
            sb.append("┃ └─ Duration  : ").append(lastSegment.durationUs).append("us\n");
            sb.append("┗━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n");
        }
    }
}
