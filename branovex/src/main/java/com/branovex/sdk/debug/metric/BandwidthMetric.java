/*
 * Charts the player's bitrate estimate, divided by a million, as a timed series. Points come from
 * two sources that run side by side after register. A Handler loop samples the estimate every
 * pollInterval milliseconds, and a streaming listener samples it again whenever a load completes.
 * unregister detaches the listener and cancels the pending loop, so each register must be paired
 * with one unregister.
 */
package com.branovex.sdk.debug.metric;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.PlayerController;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.datasource.DataSpec;
import com.github.mikephil.charting.components.YAxis;

import java.util.List;
import java.util.Map;

/**
 * This metric is recorded based on the bandwidth estimation of the player
 */
public class BandwidthMetric extends Metric {

    public BandwidthMetric(int color,
                           @NonNull YAxis.AxisDependency axisDependency) {
        super(color, axisDependency);
    }

    private StreamingEventListener streaminEventListener;

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * the metric, and the poll loop runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Poll period in milliseconds; register skips starting the loop when this is -1.
     */
    private long pollInterval = 100;
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Dividing by 1_000_000f turns an estimate of 2,500,000 into a point of 2.5.
            addTimedDataPoint(playerController.getBitrateEstimate() / 1_000_000f);
            // Each run re-posts itself, so sampling continues until unregister removes the pending
            // callback.
            handler.postDelayed(this, pollInterval);
        }
    };

    @Override
    protected void register(@NonNull PlayerController playerController) {
        streaminEventListener = new StreamingEventListener();
        playerController.addStreamingEventListener(streaminEventListener);
        if (pollInterval != -1) {
            // The first sample waits one full interval, so nothing is recorded at the moment of
            // registration.
            handler.postDelayed(pollRunnable, pollInterval);
        }
    }

    @Override
    protected void unregister(@NonNull PlayerController playerController) {
        playerController.removeStreamingEventListener(streaminEventListener);
        streaminEventListener = null;
        // Removing the one pending runnable ends the loop, since a run only schedules the next run
        // after it samples.
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    protected String getLabel() {
        return "Bandwidth est.";
    }

    @Override
    protected boolean extendToRightEdge() {
        return true;
    }

    @Override
    protected boolean keepLastDroppedValue() {
        return true;
    }

    @Override
    protected boolean replicateLastValue() {
        return true;
    }

    private class StreamingEventListener extends AbstractStreamingEventListener {
        @OptIn(markerClass = UnstableApi.class)
        @Override
        public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType,
                                    int trackType, int trackSelectionReason, @Nullable Format trackFormat,
                                    long mediaStartTimeMs, long mediaEndTimeMs,
                                    long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs,
                                    int currentAttempt, int maxAttempts,
                                    Map<String, List<String>> responseHeaders) {
            // Adds an extra point after each completed load, between poll ticks; the null check
            // skips the sample when no controller is set.
            if (playerController != null) {
                addTimedDataPoint(playerController.getBitrateEstimate() / 1_000_000f);
            }
        }
    }
}
