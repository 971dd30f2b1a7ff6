/*
 * Plots, about every 100 ms, how far the playback position lies beyond the back-buffer time,
 * divided by 1,000,000. The Handler is bound to the looper of the thread that creates the metric,
 * so polls run there. register starts the loop, each run reschedules itself, and unregister
 * removes the pending run to stop it.
 */
package com.branovex.sdk.debug.metric;

import android.os.Handler;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.branovex.android.player.PlayerController;
import com.github.mikephil.charting.components.YAxis;

public class BufferBehindMetric extends Metric {

    private Handler handler = new Handler();
    private long pollInterval = 100;

    public BufferBehindMetric(@ColorInt int color, YAxis.AxisDependency axisDependency) {
        super(color, axisDependency);
    }

    @Override
    protected void register(@NonNull PlayerController playerController) {
        if (pollInterval != -1) {
            handler.postDelayed(pollRunnable, pollInterval);
        }
    }

    @Override
    protected void unregister(@NonNull PlayerController playerController) {
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    protected String getLabel() {
        return "Buffer behind";
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // E.g. a position of 9,000,000 and a back-buffer time of 6,000,000 plot as 3.0.
            addTimedDataPoint((float) (playerController.getPosition() - playerController.getBackBufferTime()) / 1000000);

            // Schedule a new poll
            handler.postDelayed(pollRunnable, pollInterval);
        }
    };


}
