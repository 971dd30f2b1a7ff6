/*
 * Shows a live debug list of playback statistics and a combined quality-of-experience score for
 * the player supplied by the hosting activity. Between onStart and onStop, three listeners on the
 * player controller feed counters and per-rendition samples. Video format changes count rendition
 * switches and open a new QoESample. State changes add up buffering, seeking and startup time.
 * Quality selections count ABR decisions. A main-thread handler polls buffer size every 500 ms,
 * and each change reaches the screen through setValue, which finds a Metric by its display name
 * and refreshes only that row.
 */
package com.branovex.sdk.debug.view;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractVideoRendererListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.TrackSelectionListener;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.sdk.debug.R;
import com.branovex.utils.StringUtils;
import com.branovex.utils.TimeUtils;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.Clock;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each name constant is both the row label and the key into the metrics map, so every name passed
 * to setValue must have been added in createMetrics or get throws.
 */
public class PlayerStatsFragment extends AbstractSingleListFragment<PlayerStatsFragment.Metric> {
    public static final String QOE_SCORE = "QoE Score";
    public static final String ABR_SWITCHES = "Rendition Switches";
    public static final String BUFFER_TIME = "Current Buffer (Time)";
    public static final String BUFFER_SIZE = "Current Buffer (Size)";
    public static final String LAST_BUFFER_TIME = "Last Buffering Time";
    public static final String SEEKING_TIME = "Seeking Time";
    public static final String BUFFERING_TIME = "Buffering Time";
    public static final String STATE = "State";
    public static final String VIDEO_CODEC = "Video Codec";
    public static final String VIDEO_CODEC_INIT = "Codec Init Time";
    public static final String UNDERRUNS = "Rebuffer Events";
    public static final String START_TIME = "Start Time";
    public static final String REBUFFER_PERCENTAGE = "Rebuffer Percentage";
    public static final String AVG_BITRATE = "Avg Bitrate";
    public static final String AVG_BITRATE_SWITCH_MAGNITUDE = "Avg Switch Magnitude";
    public static final String SCORE_BITRATE = "Bitrate Score";
    public static final String SCORE_REBUFFER = "Rebuffer Score";
    public static final String SCORE_SWITCH = "Switch Score";
    public static final String SCORE_MAGNITUDE = "Magnitude Score";
    /**
     * Time source for QoE samples and the session and video start times; the per-interval
     * buffering duration in playerListener reads SystemClock instead.
     */
    private final Clock clock = Clock.DEFAULT;
    private IPlayerView playerView;
    /**
     * Treats every distinct video input format as one rendition selection and classifies it as an
     * up or down switch by comparing bitrates with the previous format.
     */
    private AbstractVideoRendererListener abrSelectionListener = new AbstractVideoRendererListener() {
        @Override
        public void onVideoInputFormatChanged(Format format) {
            // we don't count it as selection if nothing changed
            if (!format.equals(currentSelection)) {
                // The first format after a reset is counted too, which is why the shown switch
                // count is abrSelections - 1; formats at 1, 3 and 2 Mbps display "2 (1 up / 1
                // down)".
                abrSelections++;
                // A format that differs but has the same bitrate counts as a selection yet as
                // neither up nor down.
                if (currentSelection != null) {
                    if (format.bitrate > currentSelection.bitrate) {
                        upSwitches++;
                    } else if (format.bitrate < currentSelection.bitrate) {
                        downSwitches++;
                    }
                }
                currentSelection = format;
                String text = StringUtils.format(Locale.ENGLISH, "%d (%d up / %d down)", abrSelections - 1, upSwitches, downSwitches);
                if (text != null) {
                    setValue(ABR_SWITCHES, text);
                }

                // Set only on the first format after a reset, so every sample measures its
                // duration ratio from the first video format rather than from the first state
                // change.
                if (videStartTimeMs == 0) {
                    videStartTimeMs = clock.elapsedRealtime();
                }
                // Adding the sample also closes out time on the previous one and refreshes the
                // scores.
                addQoESample(new QoESample(format.bitrate, videStartTimeMs));
            }
        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            setValue(VIDEO_CODEC, decoderName);
            setValue(VIDEO_CODEC_INIT, StringUtils.stringForTimeMs(initializationDurationMs, false, true));
        }
    };
    /**
     * Ordered by format change, so the last element is always the rendition now playing;
     * copy-on-write lets updateQoEScore iterate a snapshot while listeners append.
     */
    private final List<QoESample> qoESamples = new CopyOnWriteArrayList<>();
    private long lastBufferingTimeMs = 0;
    /**
     * Duration of the first completed buffering interval, shown as startup time; 0 means none
     * recorded yet.
     */
    private long startTimeMs = 0;
    private long sampleBufferingTime = 0;
    private long bufferingStartMs = 0;
    private long playbackStartMs = 0;
    private long videStartTimeMs = 0;
    /**
     * Set on the first state change after a reset and used as the denominator of the rebuffer
     * percentage and rebuffer score.
     */
    private long sessionStartTimeMs = 0;
    /**
     * bufferStart of -1 means no buffering interval is open; one interval spans consecutive
     * Buffering or Preparing states.
     */
    private PlayerListener playerListener = new AbstractPlayerListener() {
        long bufferStart = -1;
        boolean isSeeking = false;

        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            if (sessionStartTimeMs == 0) {
                sessionStartTimeMs = clock.elapsedRealtime();
            }

            setValue(STATE, state.toString());

            // The old flag is captured first so the interval that is now ending can still be
            // charged to the seek.
            boolean wasSeeking = isSeeking;
            // The seek flag survives only while the player stays in Buffering; any other state
            // clears it.
            isSeeking &= state == PlayerController.State.Buffering;
            if (state == PlayerController.State.Buffering || state == PlayerController.State.Preparing) {
                // Only the first of consecutive buffering states opens the interval, so Preparing
                // followed by Buffering is timed as one span.
                if (bufferStart < 0) {
                    bufferStart = SystemClock.elapsedRealtime();
                }
                bufferingStartMs = clock.elapsedRealtime();
                if (qoESamples.size() >= 1) {
                    QoESample lastSample = qoESamples.get(qoESamples.size() - 1);
                    // Switches the current sample to buffering, crediting the time since its last
                    // update to playback.
                    lastSample.buffering();
                }
            } else {
                if (bufferStart >= 0) {
                    long bt = SystemClock.elapsedRealtime() - bufferStart;
                    bufferTimeMs += bt;
                    // After a seek, 800 ms in Buffering then Ready adds 800 to seekTimeMs and
                    // leaves underruns as is; the Buffering Time row shows bufferTimeMs minus
                    // seekTimeMs.
                    if (wasSeeking) {
                        seekTimeMs += bt;
                    } else {
                        // underruns starts at -1, so the first non-seek interval, usually the
                        // initial load, brings it to 0 and is not shown as a rebuffer.
                        underruns++;
                    }

                    // Filled only from the second completed interval on, because
                    // lastBufferingTimeMs is still 0 during the first.
                    if (lastBufferingTimeMs != 0) {
                        sampleBufferingTime = bt;
                    }

                    if (startTimeMs == 0) {
                        startTimeMs = bt;
                        setValue(START_TIME, StringUtils.stringForTimeMs(startTimeMs, false, true));
                    }
                    setValue(UNDERRUNS, Integer.toString(underruns));
                    lastBufferingTimeMs = bt;
                    setValue(LAST_BUFFER_TIME, StringUtils.stringForTimeMs(bt, false, true));
                    setValue(SEEKING_TIME, StringUtils.stringForTimeMs(seekTimeMs, false, true));
                    setValue(BUFFERING_TIME, StringUtils.stringForTimeMs(bufferTimeMs - seekTimeMs, false, true));
                    // Closes the interval so the next Buffering or Preparing state starts a fresh
                    // one.
                    bufferStart = -1;

                    if (qoESamples.size() >= 1) {
                        QoESample lastSample = qoESamples.get(qoESamples.size() - 1);
                        // Switches the current sample back to playing, crediting the elapsed time
                        // to buffering.
                        lastSample.playing();
                    }
                } else {
                    if (qoESamples.size() >= 1) {
                        QoESample lastSample = qoESamples.get(qoESamples.size() - 1);
                        // A non-buffering state with no open interval just accrues time in the
                        // sample's current mode.
                        lastSample.update();
                    }
                }

            }

            updateQoEScore();

        }

        @Override
        public void onSeekTo(long newPosition) {
            super.onSeekTo(newPosition);
            // Read by the next onStateChanged to charge the following buffering to seeking rather
            // than to rebuffering.
            isSeeking = true;
        }

        @Override
        public void onPlaybackPositionChanged(long playbackPositionMs) {
            // Keeps the last sample's durations current between state changes, so the scores keep
            // moving during steady playback.
            if (qoESamples.size() >= 1) {
                QoESample lastSample = qoESamples.get(qoESamples.size() - 1);
                lastSample.update();
            }
            updateQoEScore();
        }
    };
    private Handler handler;
    /**
     * Polls buffer levels every 500 ms and reschedules itself only while started, so clearing the
     * flag and removing callbacks ends the loop.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (playerView != null) {
                PlayerController pc = playerView.getPlayerController();
                // Buffered duration comes in microseconds and is converted with us2ms before
                // formatting.
                long bufferSizeUs = pc.getBufferSizeTime();
                long bufferSizeBytes = pc.getBufferSizeBytes();

                // These literals are the same strings as BUFFER_TIME and BUFFER_SIZE, so they hit
                // the same rows.
                setValue("Current Buffer (Time)", StringUtils.stringForTimeMs(TimeUtils.us2ms(bufferSizeUs), false, true));
                setValue("Current Buffer (Size)", StringUtils.stringForComputerSize(bufferSizeBytes));
            }

            if (started) {
                handler.postDelayed(this, 500);
            }
        }
    };
    private boolean started;
    private int abrSelections;
    private int upSwitches;
    private int downSwitches;
    private int underruns = -1;
    private Format currentSelection;
    private long seekTimeMs;
    private long bufferTimeMs;
    /**
     * Number of ABR quality decisions, the denominator of the switch score.
     */
    private long selectionCounter = 0;
    private final Map<String, Metric> metrics = new HashMap<>();
    private TrackSelectionListener trackSelectionListener = new TrackSelectionListener() {
        @Override
        public void onVideoQualitySelectionChanged(@NonNull VideoTrackQuality videoTrackQuality, int reason, @Nullable String switchDescription, long bufferedDurationUs, long bitrateEstimate) {
            selectionCounter++;
        }

        @Override
        public void onVideoTrackChanged(@Nullable VideoTrack videoTrack) {

        }

        @Override
        public void onAudioTrackChanged(@Nullable AudioTrack audioTrack) {

        }

        @Override
        public void onSubtitleTrackChanged(@Nullable SubtitleTrack subtitleTrack) {

        }
    };

    @Override
    String getTitle() {
        return "Stats";
    }

    @NonNull
    @Override
    AbstractSingleListFragment.DataViewHolder<Metric> createHolder(ViewGroup viewGroup, int viewType) {
        // Rows use cl_stats_list_item; MetricViewHolder reads its format and time views.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cl_stats_list_item, viewGroup, false);
        return new MetricViewHolder(view);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilds the rows on every start without resetting counters, so values reappear as
        // listeners fire again.
        createMetrics();
        FragmentActivity activity = this.getActivity();
        // The host must implement ExtendedPlayerViewProvider; otherwise starting the fragment
        // throws.
        if (activity instanceof ExtendedPlayerViewProvider) {
            ExtendedPlayerViewProvider playerViewActivity = (ExtendedPlayerViewProvider) activity;
            this.playerView = playerViewActivity.getPlayerView();
            this.playerView.getPlayerController().addVideoRendererListener(this.abrSelectionListener);
            this.playerView.getPlayerController().addPlayerListener(playerListener);
            this.playerView.getPlayerController().addTrackSelectionListener(trackSelectionListener);
            continueUpdating();
        } else {
            throw new RuntimeException("Hosting activity must implement PlayerViewActivity!");
        }
    }

    private void continueUpdating() {
        this.started = true;
        // A new main-looper handler each start, so updater runs on the UI thread; the first poll
        // comes after 500 ms.
        this.handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(updater, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the three registrations made in onStart and relies on playerView having been set
        // there.
        playerView.getPlayerController().removeVideoRendererListener(this.abrSelectionListener);
        playerView.getPlayerController().removePlayerListener(playerListener);
        playerView.getPlayerController().removeTrackSelectionListener(trackSelectionListener);
        stopUpdating();
    }

    private void stopUpdating() {
        this.started = false;
        handler.removeCallbacks(updater);
    }

    /**
     * Resets every accumulated counter and the sample list, then rebuilds the rows with "-"
     * placeholders.
     */
    @Override
    protected void clearData() {
        super.clearData();
        this.currentSelection = null;
        this.abrSelections = 0;
        this.upSwitches = 0;
        this.downSwitches = 0;
        this.underruns = -1;
        this.seekTimeMs = 0;
        this.bufferTimeMs = 0;
        this.qoESamples.clear();
        this.lastBufferingTimeMs = 0;
        this.sampleBufferingTime = 0;
        this.videStartTimeMs = 0;
        this.sessionStartTimeMs = 0;
        this.selectionCounter = 0;
        this.startTimeMs = 0;
        this.bufferTimeMs = 0;
        createMetrics();
    }

    private void createMetrics() {
        // Insertion order is display order, with scores first, then timing and codec rows.
        data.clear();
        data.add(new Metric(ABR_SWITCHES, "-"));
        data.add(new Metric(QOE_SCORE, "-"));
        data.add(new Metric(UNDERRUNS, "-"));
        data.add(new Metric(REBUFFER_PERCENTAGE, "-"));
        data.add(new Metric(AVG_BITRATE, "-"));
        data.add(new Metric(AVG_BITRATE_SWITCH_MAGNITUDE, "-"));
        data.add(new Metric(SCORE_BITRATE, "-"));
        data.add(new Metric(SCORE_REBUFFER, "-"));
        data.add(new Metric(SCORE_SWITCH, "-"));
        data.add(new Metric(SCORE_MAGNITUDE, "-"));

        data.add(new Metric(START_TIME, "-"));
        data.add(new Metric(BUFFER_TIME, "-"));
        data.add(new Metric(BUFFER_SIZE, "-"));
        data.add(new Metric(BUFFERING_TIME, "-"));
        data.add(new Metric(SEEKING_TIME, "-"));
        data.add(new Metric(LAST_BUFFER_TIME, "-"));
        data.add(new Metric(STATE, "-"));
        data.add(new Metric(VIDEO_CODEC, "-"));
        data.add(new Metric(VIDEO_CODEC_INIT, "-"));


        metrics.clear();
        // build metrics cache
        for (Metric datum : data) {
            // metrics.size() equals the number of rows already cached, so index matches the row's
            // position in data: ABR_SWITCHES gets 0, QOE_SCORE 1.
            datum.index = metrics.size();
            this.metrics.put(datum.name, datum);
        }

        // Every row object is replaced, so the whole adapter must rebind.
        recyclerViewAdapter.notifyDataSetChanged();
    }

    private Metric get(String name) {
        Metric metric = this.metrics.get(name);
        // Fails loudly with the metric name instead of returning null, so a misspelled key shows
        // up at once.
        if (metric == null) {
            throw new NullPointerException("Metric " + name + " not found!");
        }
        return metric;
    }

    private void setValue(String name, String value) {
        Metric metric = get(name);
        metric.value = value;
        // Uses the cached index to rebind only this row.
        recyclerViewAdapter.notifyItemChanged(metric.index);
    }

    class MetricViewHolder extends AbstractSingleListFragment.DataViewHolder<Metric> {
        private final TextView name;
        private final TextView value;

        MetricViewHolder(@NonNull View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.format);
            this.value = itemView.findViewById(R.id.time);
        }

        @Override
        void bind(Metric metric) {
            this.name.setText(metric.name);
            this.value.setText(metric.value);
        }
    }

    class Metric {
        final String name;
        String value;
        int index;

        Metric(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Time spent at one rendition, split into playback and buffering. Each buffering or playing
     * call credits the time since timestampMs to the mode held before the call, then sets the new
     * mode and moves timestampMs to now.
     */
    class QoESample {
        long bitrate;
        private final long sessionStartTimeMs;
        long playbackDuration;
        long bufferingDuration;
        private boolean buffering = false;
        long timestampMs;

        QoESample(long bitrate, long sessionStartTimeMs) {
            this.bitrate = bitrate;
            this.sessionStartTimeMs = sessionStartTimeMs;
            // Accounting starts when the sample is created, i.e. when its format arrived.
            this.timestampMs = clock.elapsedRealtime();
        }

        void buffering() {
            long nowMs = clock.elapsedRealtime();
            if (!buffering) {
                playbackDuration += nowMs - timestampMs;
                this.buffering = true;
            } else {
                bufferingDuration += nowMs - timestampMs;
            }
            this.timestampMs = nowMs;
        }

        void playing() {
            long nowMs = clock.elapsedRealtime();
            if (buffering) {
                bufferingDuration += nowMs - timestampMs;
                this.buffering = false;
            } else {
                playbackDuration += nowMs - timestampMs;
            }
            this.timestampMs = nowMs;
        }

        /**
         * Credits elapsed time to the current mode without changing it.
         */
        void update() {
            if (buffering) {
                buffering();
            } else {
                playing();
            }
        }

        /**
         * Bitrate in Mbit/s weighted by this sample's share of the session spent playing;
         * 4,000,000 bps played 30,000 ms of a 60,000 ms session gives 4 × 0.5 = 2.0.
         */
        double videoQualityScore() {
            double mbit = (double) bitrate / 1_000_000;
            double sessionDurationMs = clock.elapsedRealtime() - sessionStartTimeMs;
            double durationRatio = (double) playbackDuration / sessionDurationMs;
            return mbit * durationRatio;
        }

        /**
         * Negative share of the session spent buffering, or exactly 0 when this sample never
         * buffered.
         */
        double rebufferScore() {
            if (bufferingDuration == 0) {
                return 0.0;

            }

            double sessionDurationMs = clock.elapsedRealtime() - sessionStartTimeMs;
            double durationRatio = (double) bufferingDuration / sessionDurationMs;
            return -durationRatio;
        }
    }

    /**
     * Sums the per-sample quality scores; qoeScore uses it with the variation and rebuffering
     * terms.
     */
    static double videoQualityScore(List<QoESample> sample) {
        double sum = 0;
        for (QoESample qoESample : sample) {
            sum += qoESample.videoQualityScore();
        }
        return sum;
    }

    static double qualityVariation(double weight, List<QoESample> samples) {
        double sum = 0.0;
        // With an empty list, size() - 1 is -1 and the loop does not run; with one sample there
        // are no pairs either.
        for (int i = 0; i < samples.size() - 1; i++) {
            double sampleScore = samples.get(i).videoQualityScore();
            double nextSampleScore = samples.get(i + 1).videoQualityScore();
            sum += Math.abs(sampleScore - nextSampleScore);
        }
        // Penalizes quality changes between consecutive samples in proportion to their total
        // absolute difference.
        return -weight * sum;
    }

    static double rebufferingScore(double weight, List<QoESample> samples) {
        double sum = 0;
        for (QoESample sample : samples) {
            sum += sample.rebufferScore();
        }
        return weight * sum;
    }

    /**
     * Quality sum minus the weighted variation, plus the already-negative weighted rebuffer term.
     */
    static double qoeScore(List<PlayerStatsFragment.QoESample> samples, double variationWeight, double rebufferingWeight) {
        double videoQualityScore = videoQualityScore(samples);
        double variation = qualityVariation(variationWeight, samples);
        double rebuffering = rebufferingScore(rebufferingWeight, samples);
        return videoQualityScore + variation + rebuffering;
    }

    private void addQoESample(QoESample qoESample) {
        if (qoESamples.size() > 0) {
            // Closes the outgoing sample by crediting its time up to now before the new one takes
            // over.
            qoESamples.get(qoESamples.size() - 1).update();
        }
        qoESamples.add(qoESample);

        // The first sample keeps its default non-buffering mode; later ones take their mode from
        // the player's state, crediting roughly zero time since they were just created.
        if (qoESamples.size() > 1) {
            if (playerView.getPlayerController().getPlayerState() == PlayerController.State.Buffering) {
                qoESample.buffering();
            } else {
                qoESample.playing();
            }
        }

        updateQoEScore();
    }

    /**
     * Recomputes every derived row from the samples, using the current time so open intervals are
     * included.
     */
    private void updateQoEScore() {
        long nowMs = clock.elapsedRealtime();
        long sessionTimeMs = nowMs - sessionStartTimeMs;
        long bufferingTimeMs = 0;
        long weightedBitrateSum = 0;
        long playbackDuration = 0;
        long sumSwitchMagnituds = 0;
        int i = 0;
        for (QoESample qoESample : qoESamples) {
            bufferingTimeMs += qoESample.bufferingDuration;
            // Bitrate weighted by playback time; 2 Mbps for 10 s and 4 Mbps for 30 s average to
            // (2·10 + 4·30) / 40 = 3.5 Mbps.
            weightedBitrateSum += qoESample.bitrate * qoESample.playbackDuration;
            playbackDuration += qoESample.playbackDuration;
            if (i >= 1) {
                // Absolute bitrate jump from the previous sample, whether up or down.
                long magnitude = Math.abs(qoESample.bitrate - qoESamples.get(i - 1).bitrate);
                sumSwitchMagnituds += magnitude;
            }
            i++;
        }

        String text = StringUtils.format(Locale.ENGLISH, "%.2f%%", 100.0 * ((double) bufferingTimeMs / sessionTimeMs));
        // Each formatted value is applied only when formatting returned text, and the row is
        // otherwise left unchanged.
        if (text != null) {
            setValue(REBUFFER_PERCENTAGE, text);
        }

        long avgBitrate = (long) ((double) weightedBitrateSum / (double) playbackDuration);
        text = StringUtils.format(Locale.ENGLISH, "%s", StringUtils.stringForBitrate(avgBitrate));
        if (text != null) {
            setValue(AVG_BITRATE, text);
        }
        long avgSwitchMagnitude = 0;
        // With fewer than two samples there is no switch, so the magnitude stays 0 and its row
        // keeps its previous text.
        if (qoESamples.size() >= 2) {
            avgSwitchMagnitude = sumSwitchMagnituds / (qoESamples.size() - 1);
            text = StringUtils.format(Locale.ENGLISH, "%s", StringUtils.stringForBitrate(avgSwitchMagnitude));
            if (text != null) {
                setValue(AVG_BITRATE_SWITCH_MAGNITUDE, text);
            }

        }

        long maxBitrate = Long.MIN_VALUE;
        long minBitrate = Long.MAX_VALUE;
        // The span between the lowest and highest available qualities is the largest possible
        // switch.
        for (VideoTrackQuality videoQuality : playerView.getPlayerController().getVideoQualities()) {
            maxBitrate = Math.max(videoQuality.getBitrate(), maxBitrate);
            minBitrate = Math.min(videoQuality.getBitrate(), minBitrate);
        }

        long maxSwitchMagnitude = maxBitrate - minBitrate;

        // Average bitrate as a fraction of the top available quality.
        double bitrateScore = avgBitrate / (double) maxBitrate;
        // Buffering for half the session scores 0 and more goes negative; 6 s of buffering in a 60
        // s session gives 1 - 6/30 = 0.8.
        double rebufferScore = 1.0 - (double) bufferingTimeMs / ((double) sessionTimeMs / 2.0);
        // Share of ABR decisions that did not change the rendition; 3 samples (2 changes) over 10
        // decisions give 1 - 2/10 = 0.8.
        double switchScore = 1 - (double) (qoESamples.size() - 1) / selectionCounter;
        // A single available quality scores 1; otherwise an average switch of 1 Mbps over a 4 Mbps
        // span gives 0.75.
        double magnitudeScore = maxSwitchMagnitude == 0 ? 1.0 : 1.0 - (double) avgSwitchMagnitude / maxSwitchMagnitude;

        text = StringUtils.format(Locale.ENGLISH, "%.3f", bitrateScore);
        if (text != null) {
            setValue(SCORE_BITRATE, text);
        }
        text = StringUtils.format(Locale.ENGLISH, "%.3f", rebufferScore);
        if (text != null) {
            setValue(SCORE_REBUFFER, text);
        }
        text = StringUtils.format(Locale.ENGLISH, "%.3f", switchScore);
        if (text != null) {
            setValue(SCORE_SWITCH, text);
        }
        text = StringUtils.format(Locale.ENGLISH, "%.3f", magnitudeScore);
        if (text != null) {
            setValue(SCORE_MAGNITUDE, text);
        }

        // The displayed QoE score is the unweighted mean of the four sub-scores.
        double qoeScore = (bitrateScore + rebufferScore + switchScore + magnitudeScore) / 4.0;
        text = StringUtils.format(Locale.ENGLISH, "%.2f", qoeScore);
        if (text != null) {
            setValue(QOE_SCORE, text);
        }
    }
}
