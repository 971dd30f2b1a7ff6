/*
 * Lets a user pick a bandwidth trace from the app's "traces" assets, shows its duration and
 * bitrate range, and plays it through a rate limiter. The constructor wraps the given limiter so
 * that every limit change also moves a time marker on an optional runtime chart. Spinner selection
 * drives updateSelectedTrace, which rebuilds the tracer and both charts; start, stop and restart
 * toggle playback. The running flag and runtimeChart are the shared state: a new selection
 * restarts playback only when running is set, and the marker is drawn only while runtimeChart is
 * non-null.
 */
package com.branovex.sdk.debug.view;

import android.content.res.AssetManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.branovex.sdk.debug.R;
import com.branovex.sdk.debug.RateLimitTracer;
import com.branovex.sdk.debug.RateLimiter;
import com.branovex.utils.StringUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Both charts plot the same stepped series built by createLineData, with X in milliseconds and Y
 * in kilobits per second.
 */
public class RateLimitTraces {
    private static final String TAG = "RateLimitTraces";
    private final View parent;
    private LineChart plot;
    private RateLimiter rateLimiter;
    private RateLimitTracer rateTracer;
    private LineChart runtimeChart;
    private String[] traceAssets;
    private Spinner tracesSpinner;
    private TextView durationField;
    private TextView bitrateField;
    private boolean running;


    public RateLimitTraces(View parent, final RateLimiter rateLimiter) {
        this.parent = parent;
        // Every limit set through this wrapper goes to the caller's limiter, then moves the
        // position marker on the runtime chart.
        this.rateLimiter = new RateLimiter() {
            @Override
            public void setLimit(long limitBps) {
                rateLimiter.setLimit(limitBps);
                updateRuntimeChartPositionIndicator();
            }

            @Override
            public long getLimit() {
                return rateLimiter.getLimit();
            }
        };
        init();
    }


    /**
     * Builds the spinner from the asset list, styles the trace chart and wires the buttons. It
     * ends by loading whatever the spinner reports as selected; with no assets that position is
     * out of range and nothing loads.
     */
    private void init() {
        traceAssets = loadTracesFromAssets();
        tracesSpinner = parent.findViewById(R.id.tracesSpinner);
        tracesSpinner.setAdapter(new ArrayAdapter<>(parent.getContext(), android.R.layout.simple_spinner_item, traceAssets));

        durationField = parent.findViewById(R.id.traceDuration);
        bitrateField = parent.findViewById(R.id.bitrates);

        plot = parent.findViewById(R.id.traceChart);
        plot.getAxisRight().setEnabled(false);
        plot.getAxisLeft().setAxisMinimum(0);
        // Points hold bitrate divided by 1000, so the label multiplies back: a value of 2500
        // formats as stringForBitrate(2500000).
        plot.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axisBase) {
                return StringUtils.stringForBitrate((long) (v * 1000));
            }
        });
        plot.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axisBase) {
                return StringUtils.stringForTimeMs((long) v, false, false);
            }
        });
        plot.getLegend().setEnabled(false);
        plot.getDescription().setEnabled(false);

        // Next wraps past the end: with 3 traces, index 2 goes to 0. Changing the selection fires
        // the item listener, which reloads.
        parent.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = tracesSpinner.getSelectedItemPosition();
                if (i < traceAssets.length - 1) {
                    tracesSpinner.setSelection(i + 1);
                } else {
                    tracesSpinner.setSelection(0);
                }
            }
        });
        // Previous wraps the other way: with 3 traces, index 0 goes to 2.
        parent.findViewById(R.id.prevBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = tracesSpinner.getSelectedItemPosition();
                if (i >= 1) {
                    tracesSpinner.setSelection(i - 1);
                } else {
                    tracesSpinner.setSelection(traceAssets.length - 1);
                }
            }
        });
        tracesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSelectedTrace();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateSelectedTrace();
    }

    /**
     * Swaps in the selected trace. The old tracer is stopped only while running, a new one is
     * created from the asset stream, and the labels and trace chart are refreshed. It is then
     * started if playback was running, and the runtime chart is rebuilt if one is attached. An
     * IOException is logged and leaves the labels and charts unchanged.
     */
    private void updateSelectedTrace() {
        final int selectedTraceIndex = tracesSpinner.getSelectedItemPosition();
        if (selectedTraceIndex < 0 || selectedTraceIndex >= traceAssets.length) {
            return;
        }
        final AssetManager assets = parent.getResources().getAssets();
        try {
            if (rateTracer != null && running) {
                rateTracer.stop();
            }
            rateTracer = RateLimitTracer.create(rateLimiter, assets.open("traces/" + traceAssets[selectedTraceIndex]));
            durationField.setText(StringUtils.stringForTimeMs(rateTracer.getTraceDurationMs(), false, true));
            final long minBitrate = rateTracer.getMinBitrate();
            final long maxBitrate = rateTracer.getMaxBitrate();
            final long avgBitrate = rateTracer.getAvgBitrate();
            // The summary string is set only when format returns non-null.
            final String s = StringUtils.format(Locale.ENGLISH, "Min %s | Max %s | Avg %s",
                    StringUtils.stringForBitrate(minBitrate),
                    StringUtils.stringForBitrate(maxBitrate),
                    StringUtils.stringForBitrate(avgBitrate)
            );
            if (s != null) {
                bitrateField.setText(s);
            }

            final LineData lineData = createLineData();
            plot.setData(lineData);
            plot.notifyDataSetChanged();
            plot.invalidate();

            // Keeps playback going across trace switches; when stopped, a new trace waits for
            // start.
            if (running) {
                rateTracer.start();
            }
            if (runtimeChart != null) {
                updateRuntimeChart(runtimeChart);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while loading trace: " + e.getMessage(), e);
        }
    }

    /**
     * Adds one point per trace at its start time, then a closing point at the last trace's end
     * time with the same bitrate. Without it the stepped line would stop at the last change.
     * Example: traces at 0 ms (1 Mbps) and 5000 ms (2 Mbps) ending at 8000 ms give (0,1000),
     * (5000,2000), (8000,2000). With no traces the dataset is empty.
     */
    @NonNull
    private LineData createLineData() {
        List<Entry> entries = new ArrayList<>();
        final List<RateLimitTracer.Trace> traces = rateTracer.getTraces();
        for (final RateLimitTracer.Trace trace : traces) {
            final Entry entry = new Entry(rateTracer.getTraceStartTime(trace),
                    trace.bitrate / 1000f);
            entries.add(entry);
        }
        if (traces.size() > 0) {
            final RateLimitTracer.Trace trace = traces.get(traces.size() - 1);
            final long traceEndTime = rateTracer.getTraceEndTime(trace);
            entries.add(new Entry(traceEndTime, trace.bitrate / 1000f));
        }
        final LineDataSet dataset = new LineDataSet(entries, "Traces");
        dataset.setDrawCircles(false);
        dataset.setDrawValues(false);
        dataset.setMode(LineDataSet.Mode.STEPPED);
        dataset.setDrawFilled(true);
        dataset.setFillAlpha(128);

        final LineData lineData = new LineData(new ILineDataSet[]{dataset});
        lineData.setHighlightEnabled(false);
        return lineData;
    }


    /**
     * Returns just the file names in the "traces" asset folder; updateSelectedTrace prepends the
     * folder when opening one. On IOException it logs and returns an empty array.
     */
    private String[] loadTracesFromAssets() {
        try {
            final AssetManager assets = parent.getResources().getAssets();
            return assets.list("traces");
        } catch (IOException e) {
            Log.e(TAG, "Unable to load traces from assets!", e);
        }
        return new String[0];
    }

    /**
     * Does nothing until a trace has loaded. A non-null chart becomes the runtime chart that later
     * limit changes mark.
     */
    public void start(@Nullable LineChart lineChart) {
        if (rateTracer != null) {
            rateTracer.start();
            running = true;
            if (lineChart != null) {
                updateRuntimeChart(lineChart);
            }
        }
    }

    /**
     * Remembers the chart so trace switches and limit changes can redraw it. It hides axes, labels
     * and legend, loads the current trace series and draws the marker.
     */
    private void updateRuntimeChart(LineChart lineChart) {
        runtimeChart = lineChart;
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getAxisLeft().setEnabled(false);
        lineChart.getXAxis().setDrawLabels(false);
        lineChart.getXAxis().setDrawAxisLine(false);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getXAxis().setEnabled(true);
        lineChart.getLegend().setEnabled(false);
        lineChart.getDescription().setEnabled(false);

        final LineData lineData = createLineData();
        lineChart.setData(lineData);
        lineChart.notifyDataSetChanged();
        lineChart.invalidate();

        updateRuntimeChartPositionIndicator();
    }

    /**
     * Removing all limit lines first keeps exactly one marker, placed at the tracer's current time
     * in the trace.
     */
    private void updateRuntimeChartPositionIndicator() {
        if (runtimeChart != null && rateTracer != null) {
            final LimitLine limitLine = new LimitLine((float) rateTracer.getTimeInTrace());
            runtimeChart.getXAxis().removeAllLimitLines();
            runtimeChart.getXAxis().addLimitLine(limitLine);
            runtimeChart.invalidate();
        }
    }

    /**
     * Clearing runtimeChart stops later limit changes from drawing markers on a chart that is no
     * longer in use.
     */
    public void stop() {
        if (rateTracer != null) {
            runtimeChart = null;
            rateTracer.stop();
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The chart reference is saved first because stop clears runtimeChart; without the copy, start
     * would get null and the runtime chart would no longer update.
     */
    public void restart() {
        if (running) {
            final LineChart keepChart = runtimeChart;
            stop();
            start(keepChart);
        }
    }
}
