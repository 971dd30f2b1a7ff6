/*
 * Plots player debug metrics as lines on a translucent chart driven by a player controller.
 * enableMetrics stores a bit mask, and setPlayerController turns each set bit into a Metric with
 * its own color and axis. It then attaches every entry of metricList to this chart and the
 * controller, installs fresh LineData and starts a handler loop. Each tick of that loop adds the
 * data sets of metrics that have gained entries, drops empty data sets, and redraws. When
 * qualities are shown, a nested listener draws one horizontal limit line per video quality bitrate
 * on the chosen axis, and unsetPlayerController stops the loop and detaches and clears everything.
 */
package com.branovex.sdk.debug.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.sdk.debug.metric.BandwidthMetric;
import com.branovex.sdk.debug.metric.BufferAheadMetric;
import com.branovex.sdk.debug.metric.BufferBehindMetric;
import com.branovex.sdk.debug.metric.ChunkDownloadTimeMetric;
import com.branovex.sdk.debug.metric.Metric;
import com.branovex.sdk.debug.metric.PlayingQualityMetric;
import com.branovex.sdk.debug.metric.RateLimitMetric;
import com.branovex.sdk.debug.metric.SelectedQualityMetric;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * A chart  with several types of metrics.
 */
public class PlayerMetricChart extends LineChart implements PlayerChart, Metric.Plotter {

    /**
     * Plots the number of seconds in the buffer ahead.
     */
    public static final int METRIC_BUFFER_AHEAD = 0b0000_0000_0000_0000_0000_0000_0000_0001;

    /**
     * Plots the number of seconds in the buffer behind.
     */
    public static final int METRIC_BUFFER_BEHIND = 0b0000_0000_0000_0000_0000_0000_0000_0010;

    /**
     * Plots the download time for a video chunks.
     */
    public static final int METRIC_CHUNK_VIDEO_DOWNLOAD_TIME = 0b0000_0000_0000_0000_0000_0000_0000_0100;

    /**
     * Plots the download time for a audio chunks.
     */
    public static final int METRIC_CHUNK_AUDIO_DOWNLOAD_TIME = 0b0000_0000_0000_0000_0000_0000_0000_1000;

    /**
     * Plots the ABR bandwidth estimation.
     */
    public static final int METRIC_ABR_BANDWIDTH_ESTIMATION = 0b0000_0000_0000_0000_0000_0000_0001_0000;

    /**
     * Plots the ABR playing quality.
     */
    public static final int METRIC_ABR_PLAYING_QUALITY = 0b0000_0000_0000_0000_0000_0000_0010_0000;

    /**
     * Plots the ABR selected quality.
     */
    public static final int METRIC_ABR_SELECTED_QUALITY = 0b0000_0000_0000_0000_0000_0000_0100_0000;

    /**
     * Plots rate limits applied to ABR.
     */
    public static final int METRIC_RATE_LIMIT = 0b0000_0000_0000_0000_0000_0000_1000_0000;

    /**
     * Default maximum age for metric data (30 seconds).
     */
    public static final long DEFAULT_MAXIMUM_DATA_AGE_MS = 30_000;

    /**
     * Default interval to update the UI (30 times per second).
     */
    public static final long DEFAULT_RENDER_UPDATE_INTERVAL_MS = 1000 / 30;

    /**
     * Returned to metrics through getMaximumDataAgeMs; the chart itself never trims entries by
     * age.
     */
    private long maximumDataAgeMs = DEFAULT_MAXIMUM_DATA_AGE_MS;
    /**
     * Read again on every tick of renderUpdate, so a change takes effect from the next scheduled
     * redraw. The default is 33 ms, because 1000 / 30 is integer division.
     */
    private long renderUpdateInterval = DEFAULT_RENDER_UPDATE_INTERVAL_MS;

    /**
     * Bit mask of METRIC_* flags, consulted only when setPlayerController builds the metric list,
     * so a later change has no effect until a controller is set again.
     */
    @MetricType
    private int enabledMetrics = 0;
    /**
     * Axis that carries the quality limit lines, or null for none; like the mask, it is read only
     * in setPlayerController.
     */
    private YAxis.AxisDependency showQualities = null;
    private QualitiesAxisSetter qualitiesSetter;
    /**
     * Holds both built-in metrics and those passed to addMetric; unsetPlayerController detaches
     * and empties all of them together.
     */
    private List<Metric> metricList = new ArrayList<>();
    /**
     * Null until setPlayerController assigns it; renderUpdate dereferences it, and the loop is
     * first posted only after that assignment.
     */
    private LineData lineData;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so every tick runs
     * on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Self-rescheduling redraw loop: a metric's data set joins the chart only once it has at least
     * one entry, and leaves it again when it becomes empty.
     */
    private final Runnable renderUpdate = new Runnable() {
        @Override
        public void run() {
            List<ILineDataSet> dataSets = lineData.getDataSets();
            for (Metric m : metricList) {
                LineDataSet dataSet = m.getDataSet();
                // The contains check keeps a data set from being added a second time on later
                // ticks.
                if (!dataSets.contains(dataSet) && dataSet.getEntryCount() > 0) {
                    lineData.addDataSet(dataSet);
                }
            }

            // Walks backwards so that removing index i does not shift the positions of data sets
            // still to be checked.
            for (int i = lineData.getDataSets().size() - 1; i >= 0; i--) {
                if (dataSets.get(i).getEntryCount() == 0) {
                    lineData.removeDataSet(i);
                }
            }

            // Recomputes the data bounds first, then the chart's axes from them, then schedules a
            // draw.
            lineData.notifyDataChanged();
            notifyDataSetChanged();
            invalidate();
            // Reposts itself; only removeCallbacks in unsetPlayerController ends the loop.
            handler.postDelayed(this, renderUpdateInterval);
        }
    };

    public PlayerMetricChart(Context context) {
        super(context);
        setup();
    }

    public PlayerMetricChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PlayerMetricChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Shared by all three constructors: translucent background, grey axis labels, white legend
     * text and no description label.
     */
    private void setup() {
        setBackgroundColor(Color.parseColor("#88000000"));
        getAxisLeft().setTextColor(Color.GRAY);
        getAxisRight().setTextColor(Color.GRAY);
        getXAxis().setTextColor(Color.GRAY);
        getLegend().setTextColor(Color.WHITE);
        setDescription(null);
    }

    /**
     * Enables the metrics.
     *
     * @param metrics a mask of metrics
     * @see PlayerMetricChart#METRIC_BUFFER_AHEAD
     * @see PlayerMetricChart#METRIC_BUFFER_BEHIND
     * @see PlayerMetricChart#METRIC_CHUNK_AUDIO_DOWNLOAD_TIME
     * @see PlayerMetricChart#METRIC_CHUNK_VIDEO_DOWNLOAD_TIME
     * @see PlayerMetricChart#METRIC_ABR_BANDWIDTH_ESTIMATION
     * @see PlayerMetricChart#METRIC_ABR_PLAYING_QUALITY
     * @see PlayerMetricChart#METRIC_ABR_SELECTED_QUALITY
     * @see PlayerMetricChart#METRIC_RATE_LIMIT
     */
    public void enableMetrics(@MetricType int metrics) {
        // Replaces the whole mask rather than OR-ing into it; enableMetrics(METRIC_BUFFER_AHEAD |
        // METRIC_RATE_LIMIT) stores 0b1000_0001.
        this.enabledMetrics = metrics;
    }

    /**
     * Checks whether the metric is enabled
     * @param metric a single metric
     * @return  {@code true} if is enabled, {@code false} otherwise
     */
    public boolean isMetricEnabled(int metric) {
        // True only when every bit of metric is set: with mask 0b0101, passing 0b0001 gives true,
        // but 0b0011 yields 0b0001, which differs from 0b0011, so false. Passing 0 always returns
        // true.
        return (enabledMetrics & metric) == metric;
    }

    /**
     * Sets how often the chart should be rendered/updated.
     *
     * @param renderUpdateInterval the interval in milliseconds
     */
    public void setRenderUpdateInterval(int renderUpdateInterval) {
        // Widened to long; a value of 0 makes each tick repost without delay.
        this.renderUpdateInterval = renderUpdateInterval;
    }

    /**
     * Enables or disables the quality list in the chart.
     */
    public void showQualities() {
        // Uses the left axis, the side that setPlayerController gives to the bandwidth, rate limit
        // and quality metrics.
        showQualitiesAxis(YAxis.AxisDependency.LEFT);
    }

    /**
     * Enables or disables the quality list in the chart.
     * @param axisDependency the chart axis
     */
    public void showQualitiesAxis(@Nullable YAxis.AxisDependency axisDependency) {
        // Passing null turns the limit lines off from the next setPlayerController call; lines
        // already drawn stay until that controller is unset.
        showQualities = axisDependency;
    }

    /**
     * Register a new metric, it will be cleared by the {@link PlayerMetricChart} when the player controller
     * changes.
     * @param metric the metric to register
     */
    public void addMetric(Metric metric) {
        // Null is ignored; nothing is attached here, the metric is only appended to metricList.
        if(metric != null) {
            metricList.add(metric);
        }
    }

    @Override
    public void setPlayerController(@NonNull PlayerController playerController) {
        // Stops the old loop and detaches the old quality listener and metrics before building new
        // ones.
        unsetPlayerController();

        if (showQualities != null) {
            // Any value other than LEFT selects the right axis.
            qualitiesSetter = new QualitiesAxisSetter(showQualities == YAxis.AxisDependency.LEFT ? getAxisLeft() : getAxisRight());
            qualitiesSetter.attach(playerController);
        }

        // Each enabled flag adds one metric: buffer and chunk timings go on the right axis, and
        // bandwidth, rate limit and quality values go on the left.
        if (isMetricEnabled(METRIC_BUFFER_AHEAD)) {
            metricList.add(new BufferAheadMetric(Color.BLUE, YAxis.AxisDependency.RIGHT));
        }

        if (isMetricEnabled(METRIC_BUFFER_BEHIND)) {
            metricList.add(new BufferBehindMetric(Color.RED, YAxis.AxisDependency.RIGHT));
        }

        if (isMetricEnabled(METRIC_CHUNK_VIDEO_DOWNLOAD_TIME)) {
            metricList.add(new ChunkDownloadTimeMetric(Color.GREEN, YAxis.AxisDependency.RIGHT, 1));
        }

        if (isMetricEnabled(METRIC_CHUNK_AUDIO_DOWNLOAD_TIME)) {
            metricList.add(new ChunkDownloadTimeMetric(Color.MAGENTA, YAxis.AxisDependency.RIGHT, 2));
        }

        if (isMetricEnabled(METRIC_ABR_BANDWIDTH_ESTIMATION)) {
            metricList.add(new BandwidthMetric(Color.YELLOW, YAxis.AxisDependency.LEFT));
        }

        if (isMetricEnabled(METRIC_RATE_LIMIT)) {
            metricList.add(new RateLimitMetric(Color.RED, YAxis.AxisDependency.LEFT));
        }

        if (isMetricEnabled(METRIC_ABR_PLAYING_QUALITY)) {
            metricList.add(new PlayingQualityMetric(Color.CYAN, YAxis.AxisDependency.LEFT));
        }

        if (isMetricEnabled(METRIC_ABR_SELECTED_QUALITY)) {
            metricList.add(new SelectedQualityMetric(Color.parseColor("#ffb347"), YAxis.AxisDependency.LEFT));
        }

        // Attached only once the list is complete, each receiving this chart as its
        // Metric.Plotter.
        for (Metric m : metricList) {
            m.attach(this, playerController);
        }

        // Starts empty; renderUpdate adds data sets as metrics produce entries.
        lineData = new LineData();
        setData(lineData);

        // The first tick comes one interval later, not immediately.
        handler.postDelayed(renderUpdate, renderUpdateInterval);
    }

    @Override
    public void unsetPlayerController() {
        // Pending ticks are cancelled before the metrics are detached, so no queued tick runs
        // during teardown.
        handler.removeCallbacks(renderUpdate);
        if (qualitiesSetter != null)
            qualitiesSetter.detach();

        for (Metric m : metricList) {
            m.detach();
        }
        // Built-in and added metrics are cleared alike; lineData keeps its data sets until the
        // next setPlayerController replaces it.
        metricList.clear();
    }

    @Override
    public void requestPlot(Metric metric) {
        // Only schedules a redraw; adding or removing the metric's data set waits for the next
        // renderUpdate tick.
        invalidate();
    }

    @Override
    public long getMaximumDataAgeMs() {
        return maximumDataAgeMs;
    }

    /**
     * Sets the maximum age for a metric.
     *
     * @param maximumDataAgeMs the maximum age in milliseconds
     */
    public void setMaximumDataAgeMs(long maximumDataAgeMs) {
        this.maximumDataAgeMs = maximumDataAgeMs;
    }

    /**
     * Player listener that mirrors the controller's video qualities as horizontal limit lines on
     * one Y axis, tracking the lines it added so it removes only those.
     */
    private class QualitiesAxisSetter extends AbstractPlayerListener {
        private final int LINE_COLOR = Color.parseColor("#ff6961");
        private final YAxis yAxis;
        private PlayerController playerController;
        private List<LimitLine> limitLines;

        QualitiesAxisSetter(YAxis yAxis) {
            this.yAxis = yAxis;
            this.limitLines = new LinkedList<>();
        }

        void attach(@NonNull PlayerController playerController) {
            // Reattaching first unhooks the previous controller and removes its lines.
            if (this.playerController != null) {
                detach();
            }

            this.playerController = playerController;
            this.limitLines.clear();
            // No lines are drawn until the controller reports a model change.
            playerController.addPlayerListener(this);
        }

        void detach() {
            // Assumes attach has run, since playerController is dereferenced without a null check.
            playerController.removePlayerListener(this);
            for (LimitLine ll : limitLines) {
                yAxis.removeLimitLine(ll);
            }
            limitLines.clear();
        }

        @Override
        public void onPlayerModelChanged() {
            // Old lines are removed first so a new model's lines never stack on the previous
            // model's.
            for (LimitLine ll : limitLines) {
                yAxis.removeLimitLine(ll);
            }
            limitLines.clear();

            List<VideoTrackQuality> videoQualities = playerController.getVideoQualities();
            float maxQuality = 0;
            for (VideoTrackQuality quality : videoQualities) {
                // The bitrate is divided into megabits, e.g. 2,500,000 gives 2.5 and the label
                // 2.50Mbps; Locale.US keeps the decimal separator a dot.
                float bitrateMbps = quality.getBitrate() / (1000.0f * 1000.0f);
                maxQuality = Math.max(maxQuality, bitrateMbps);
                LimitLine ll = new LimitLine(bitrateMbps, String.format(Locale.US, "%.2fMbps", bitrateMbps));
                ll.setTextColor(Color.WHITE);
                ll.setLineColor(LINE_COLOR);
                ll.setLineWidth(0.4f);
                limitLines.add(ll);
                yAxis.addLimitLine(ll);
            }
        }
    }

    /**
     * flag = true lets lint accept OR-combined values of these constants, as enableMetrics takes.
     */
    @IntDef(flag = true, value = {
            METRIC_BUFFER_AHEAD,
            METRIC_BUFFER_BEHIND,
            METRIC_CHUNK_VIDEO_DOWNLOAD_TIME,
            METRIC_CHUNK_AUDIO_DOWNLOAD_TIME,
            METRIC_ABR_BANDWIDTH_ESTIMATION,
            METRIC_ABR_PLAYING_QUALITY,
            METRIC_ABR_SELECTED_QUALITY,
            METRIC_RATE_LIMIT
    })
    public @interface MetricType {

    }
}
