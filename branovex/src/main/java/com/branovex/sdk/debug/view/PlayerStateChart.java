/*
 * Draws the last 30 seconds of player state changes as one stacked horizontal bar, with one
 * colored segment per state. setPlayerController registers this view as a listener and starts a
 * handler loop. onStateChanged appends each state with its wall-clock start time and prunes
 * history that has left the window. Each loop tick, through updateData, turns that shared states
 * list into segment lengths and colors. Touch is disabled and the legend is fixed to the six known
 * states.
 */
package com.branovex.sdk.debug.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This view displays a 30s chart of the player controller state changes.
 */
public class PlayerStateChart extends HorizontalBarChart implements PlayerListener, PlayerChart {
    /**
     * One color per controller state, matched in updateData and repeated in the hand-built legend.
     */
    private static final int COLOR_IDLE = Color.parseColor("#bae1ff");
    private static final int COLOR_PREPARING = Color.parseColor("#ffb3ba");
    private static final int COLOR_BUFFERING = Color.parseColor("#ffdfba");
    private static final int COLOR_PAUSING = Color.parseColor("#ffffba");
    private static final int COLOR_PLAYING = Color.parseColor("#baffc9");
    private static final int COLOR_FINISHED = Color.parseColor("#dbe0c9");

    /**
     * Width of the visible window, and the age beyond which onStateChanged drops history.
     */
    private static final long MAX_LENGTH_MS = 30 * 1000;

    private final Handler handler = new Handler();
    private PlayerController playerController;
    /**
     * Ordered oldest first, since onStateChanged appends; null until a controller is set.
     */
    private List<StateChange> states;
    /**
     * 33 ms by integer division; -1 would skip scheduling in setPlayerController.
     */
    private long updateIntervalMs = 1000 / 30;
    /**
     * The single stacked entry whose values updateData replaces in place; the same object goes
     * into each new data set.
     */
    private BarEntry barEntry;
    private BarData barData;
    /**
     * Scratch lists that updateData clears and refills, newest state first, on every tick.
     */
    private ArrayList<Float> timeList;
    private ArrayList<Integer> colorList;
    /**
     * Rebuilds the segments, refreshes the axes and redraws, then reposts itself until
     * removeCallbacks cancels it.
     */
    private final Runnable periodicUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateData();

            notifyDataSetChanged();

            invalidate();

            handler.postDelayed(this, updateIntervalMs);
        }
    };

    public PlayerStateChart(Context context) {
        super(context);
        setup();
    }

    public PlayerStateChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PlayerStateChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setBackgroundColor(Color.parseColor("#88000000"));

        List<LegendEntry> legendEntries = new ArrayList<>();
        legendEntries.add(new LegendEntry("Idle", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, COLOR_IDLE));
        legendEntries.add(new LegendEntry("Preparing", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, COLOR_PREPARING));
        legendEntries.add(new LegendEntry("Buffering", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, COLOR_BUFFERING));
        legendEntries.add(new LegendEntry("Playing", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, COLOR_PLAYING));
        legendEntries.add(new LegendEntry("Pausing", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, COLOR_PAUSING));
        legendEntries.add(new LegendEntry("Finished", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, COLOR_FINISHED));

        // Set by hand, one entry per state color, since the only data set has no label and its
        // colors vary by segment.
        getLegend().setCustom(legendEntries);
        getLegend().setTextColor(Color.WHITE);
        setDrawGridBackground(false);
        setDrawValueAboveBar(true);
        setDescription(null);
        setDrawBorders(false);
        getAxisRight().setDrawGridLines(false);
        getAxisRight().setDrawLabels(false);
        getAxisRight().setDrawAxisLine(false);
        getAxisLeft().setTextColor(Color.WHITE);
        getAxisLeft().setDrawGridLines(true);
        getAxisLeft().setDrawLabels(true);
        getAxisLeft().setDrawAxisLine(false);
        getXAxis().setDrawGridLines(false);
        getXAxis().setDrawLabels(false);
        getXAxis().setDrawAxisLine(false);

        setTouchEnabled(false);

        // Starts as an empty stack so the chart has data before any controller is set.
        barEntry = new BarEntry(0, new float[]{});
        BarDataSet barDataSet = new BarDataSet(Collections.singletonList(barEntry), null);
        barDataSet.setDrawValues(false);

        barData = new BarData(new IBarDataSet[]{barDataSet});
        setData(barData);

        timeList = new ArrayList<>();
        colorList = new ArrayList<>();
    }

    @Override
    public void setPlayerController(@NonNull PlayerController playerController) {
        // Switching controllers unhooks the old one and cancels its loop first.
        if (this.playerController != null) {
            this.playerController.removePlayerListener(this);
            handler.removeCallbacks(periodicUpdateRunnable);
        }

        this.playerController = playerController;
        // A fresh list discards any history from an earlier controller.
        this.states = new ArrayList<>();

        this.playerController.addPlayerListener(this);
        if (updateIntervalMs != -1) {
            handler.postDelayed(periodicUpdateRunnable, updateIntervalMs);
        }

        invalidate();
    }

    @Override
    public void unsetPlayerController() {
        // Stops the loop and the listener but keeps states, so the last drawn bar stays as it was.
        handler.removeCallbacks(periodicUpdateRunnable);
        if (this.playerController != null) {
            this.playerController.removePlayerListener(this);
        }
        this.playerController =  null;
    }

    /**
     * Each state gets the time from its start up to the start of the next newer state, clipped at
     * the window edge, and any part of the window not covered is padded with a transparent
     * segment. For example, Buffering 10 s ago then Playing 4 s ago gives -4 and -6, then padding
     * of -20; after reversing, the values are [-20, -6, -4] with colors transparent, Buffering,
     * Playing, adding up to the 30 s window.
     */
    private void updateData() {
        if (states == null) {
            // No controller has been set yet.
            return;
        }

        long now = System.currentTimeMillis();

        timeList.clear();
        colorList.clear();

        long accTime = 0;

        for (int i = states.size() - 1; i >= 0; i--) {
            StateChange s = states.get(i);

            int color;
            PlayerController.State state = s.state;
            if (state == PlayerController.State.Idle) {
                color = COLOR_IDLE;
            } else if (state == PlayerController.State.Preparing) {
                color = COLOR_PREPARING;
            } else if (state == PlayerController.State.Buffering) {
                color = COLOR_BUFFERING;
            } else if (state == PlayerController.State.Pausing) {
                color = COLOR_PAUSING;
            } else if (state == PlayerController.State.Playing) {
                color = COLOR_PLAYING;
            } else if (state == PlayerController.State.Finished) {
                color = COLOR_FINISHED;
            } else {
                // Any state not listed above is drawn white.
                color = Color.WHITE;
            }

            colorList.add(color);


            long diff = now - s.timestamp;

            // inc is this state's own span: its capped elapsed time minus what the newer states
            // already claimed.
            long inc = Math.min(MAX_LENGTH_MS, diff) - accTime;
            accTime += inc;

            // Stored negated, so the stacked values sum to -30 and the bar spans -30 to 0 on the
            // value axis.
            timeList.add(-(inc / 1000.0f));

            // This state began before the window and was clipped above; anything older lies
            // outside the chart.
            if (diff > MAX_LENGTH_MS) {
                break;
            }
        }

        // Pad the remainder of the time window with a transparent segment
        if (accTime < MAX_LENGTH_MS) {
            long increment = MAX_LENGTH_MS - accTime;
            accTime += increment;
            timeList.add(-(increment / 1000.0f));
            colorList.add(Color.TRANSPARENT);
        }

        // Both lists were built newest first; reversing both makes them oldest first and keeps
        // each color aligned with its value.
        Collections.reverse(colorList);

        float[] timesArray = new float[timeList.size()];
        int arrayIndex = 0;
        for (int i = timeList.size() - 1; i >= 0; i--) {
            timesArray[arrayIndex] = timeList.get(i);
            arrayIndex++;
        }
        barEntry.setVals(timesArray);

        // A new data set carrying the new color list is built each time and swapped in at index 0,
        // the only data set.
        BarDataSet barDataSet = new BarDataSet(Collections.singletonList(barEntry), null);
        barDataSet.setColors(colorList);
        barDataSet.setDrawValues(false);

        barData.removeDataSet(0);
        barData.addDataSet(barDataSet);
    }

    @Override
    public void onStateChanged(@NonNull PlayerController.State state) {
        // Wall-clock time, the same clock updateData measures against.
        long now = System.currentTimeMillis();

        states.add(new StateChange(state, now));

        List<StateChange> statesToRemove = null;
        long oldestTimestampAllowed = now - MAX_LENGTH_MS;

        // Drops leading states only while the next one also began before the window; the last such
        // state still covers the window's start and is kept. With states at -50 s, -40 s and -20
        // s, only -50 s is removed.
        for (int i = 0; i < states.size(); i++) {
            StateChange sc = states.get(i);
            if (sc.timestamp >= oldestTimestampAllowed) {
                break;
            }

            if (i + 1 >= states.size()) {
                break;
            }

            if (states.get(i + 1).timestamp >= oldestTimestampAllowed) {
                break;
            }

            if (statesToRemove == null) {
                statesToRemove = new LinkedList<>();
            }

            statesToRemove.add(sc);
        }

        if (statesToRemove != null) {
            states.removeAll(statesToRemove);
        }

        // Redraws now; segment lengths themselves are recomputed on the next loop tick.
        invalidate();
    }

    /**
     * Only state changes feed the chart; this and the remaining callbacks below are empty.
     */
    @Override
    public void onFatalErrorOccurred(@NonNull BranovexPlayerException error) {

    }

    @Override
    public void onError(@NonNull BranovexPlayerException error) {

    }

    @Override
    public void onSeekTo(long newPosition) {

    }

    public void onSeekCompleted() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {

    }

    @Override
    public void onSeekRangeChanged(long startTimeMs, long endTimeMs) {

    }

    @Override
    public void onPlaybackPositionChanged(long playbackPositionMs) {

    }

    @Override
    public void onDisplayChanged(DisplayInfo displayInfo, boolean canPlay) {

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
    public void onVideoKeyStatusChanged(List<VideoTrackQuality> trackList) {

    }

    @Override
    public void onFullyBuffered() {

    }

    /**
     * Immutable pair of a state and the millisecond wall-clock time it began.
     */
    private static class StateChange {
        @NonNull
        final PlayerController.State state;
        final long timestamp;

        StateChange(@NonNull PlayerController.State state, long timestamp) {
            this.state = state;
            this.timestamp = timestamp;
        }
    }


}
